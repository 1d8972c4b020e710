package com.calmevo.demo_video_sdk.main

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.calmevo.app_utilities.networking.models.CalmevoVideoUser
import com.calmevo.demo_video_sdk.R
import com.calmevo.demo_video_sdk.UsersActivity
import com.calmevo.demo_video_sdk.databinding.ActivityMainBinding
import com.calmevo.demo_video_sdk.login.UsersAdapter
import com.calmevo.video_sdk.chat.ChatActivity

/**
 * The logged-in user's screen: the other users as contacts, picked by tapping (several at once);
 * the picked ones show as chips (a chip's close icon drops it), and the call button opens the
 * call options for them; with one user picked, the chat button opens the sdk's chat with them.
 */
class MainActivity : UsersActivity() {

    lateinit var main: ActivityMainBinding
        private set

    private val userId get() = intent.getStringExtra(USER_ID)
    private val selected = linkedSetOf<CalmevoVideoUser>()
    private val contacts = UsersAdapter(::toggle) { it in selected }
    private val chips = SelectedUsersAdapter(::toggle)

    override val loadingView get() = main.loading
    override val noResultsView get() = main.noResults

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        main = ActivityMainBinding.inflate(layoutInflater, frame.mainView)
        frame.info.text = getString(R.string.main_title, userId)
        main.contactsList.layoutManager = LinearLayoutManager(this)
        main.contactsList.adapter = contacts
        main.selectedUsersChipgroup.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        main.selectedUsersChipgroup.adapter = chips
        main.chat.setOnClickListener { startActivity(Intent(this, ChatActivity::class.java).putExtra(ChatActivity.USER_ID, selected.single().id)) }
        main.call.setOnClickListener { CallOptionsDialog(this) { startCall(selected.toList(), it) }.show() }
        showSelection()
        loadUsers()
    }

    override fun onUsers(users: List<CalmevoVideoUser>) {
        contacts.users = users.filter { it.id != userId }
        selected.retainAll(contacts.users.toSet())
        showSelection()
    }

    private fun toggle(user: CalmevoVideoUser) {
        if (!selected.remove(user)) selected.add(user)
        contacts.notifyDataSetChanged()
        showSelection()
    }

    private fun showSelection() {
        chips.users = selected.toList()
        val visibility = if (selected.isEmpty()) View.GONE else View.VISIBLE
        main.selectedUsersTextview.visibility = visibility
        main.selectedUsersChipgroup.visibility = visibility
        main.call.visibility = visibility
        // A chat is with one user.
        main.chat.visibility = if (selected.size == 1) View.VISIBLE else View.GONE
    }

    /**
     * The one place where a call starts: `collaboration.conference.create(userIds)` with the
     * options, then `call.connect()`, once the SDK facade compiles.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun startCall(users: List<CalmevoVideoUser>, options: CallOptions) {
        Toast.makeText(this, R.string.calls_need_sdk, Toast.LENGTH_SHORT).show()
    }

    companion object {
        /** Intent extra: the id of the user logged in. */
        const val USER_ID = "user_id"
    }
}
