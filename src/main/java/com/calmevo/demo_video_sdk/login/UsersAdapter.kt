/*
 * Shows users as rows. Assigning users replaces the list and rebinds every row. Each bind asks
 * isSelected for the activated state, so the adapter holds no selection of its own. A caller whose
 * isSelected answer changes must call notifyDataSetChanged to refresh the rows.
 */
package com.calmevo.demo_video_sdk.login

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.calmevo.app_utilities.networking.models.CalmevoVideoUser
import com.calmevo.demo_video_sdk.databinding.ItemUserLayoutBinding

/**
 * Rows of item_user_layout, one per user of the demo backend; a tap picks that user, and rows
 * that [isSelected] says are picked show activated.
 */
class UsersAdapter(
    private val onPick: (CalmevoVideoUser) -> Unit,
    private val isSelected: (CalmevoVideoUser) -> Boolean = { false },
) : RecyclerView.Adapter<UsersAdapter.Holder>() {

    var users: List<CalmevoVideoUser> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    class Holder(val binding: ItemUserLayoutBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemUserLayoutBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = users.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val user = users[position]
        holder.binding.userAlias.text = user.id
        holder.binding.root.isActivated = isSelected(user)
        // The listener captures the user bound here, so a recycled row always reports the user it
        // shows now, not the one it held before.
        holder.binding.root.setOnClickListener { onPick(user) }
    }
}
