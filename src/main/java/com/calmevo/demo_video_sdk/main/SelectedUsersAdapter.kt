/*
 * Shows each user as a closable chip, and assigning users rebinds all chips. A close-icon click
 * only reports the user to onRemove, so the chip stays until the caller assigns a list without
 * that user.
 */
package com.calmevo.demo_video_sdk.main

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.calmevo.app_utilities.networking.models.CalmevoVideoUser
import com.google.android.material.chip.Chip

/** The picked contacts as chips; a chip's close icon hands its user to [onRemove]. */
class SelectedUsersAdapter(private val onRemove: (CalmevoVideoUser) -> Unit) :
    RecyclerView.Adapter<SelectedUsersAdapter.Holder>() {

    var users: List<CalmevoVideoUser> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    class Holder(val chip: Chip) : RecyclerView.ViewHolder(chip)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(Chip(parent.context).apply { isCloseIconVisible = true })

    override fun getItemCount() = users.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val user = users[position]
        holder.chip.text = user.id
        // The listener is set anew on each bind, so a recycled chip reports the user it now shows.
        holder.chip.setOnCloseIconClickListener { onRemove(user) }
    }
}
