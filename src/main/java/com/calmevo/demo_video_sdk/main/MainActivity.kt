package com.calmevo.demo_video_sdk.main

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.calmevo.app_utilities.networking.models.CalmevoVideoUser
import com.calmevo.demo_video_sdk.DemoApplication
import com.calmevo.demo_video_sdk.R
import com.calmevo.demo_video_sdk.UsersActivity
import com.calmevo.demo_video_sdk.databinding.ActivityMainBinding
import com.calmevo.demo_video_sdk.login.UsersAdapter
import com.calmevo.video.conference.Call
import com.calmevo.video.conference.Input
import com.calmevo.video_sdk.call.CallActivity
import com.calmevo.video_sdk.chat.ChatActivity
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.take

/**
 * The logged-in user's screen: the other users as contacts, picked by tapping (several at once);
 * the picked ones show as chips (a chip's close icon drops it), and the call button opens the
 * call options for them; with one user picked, the chat button opens the sdk's chat with them.
 * While a call is on, the ongoing call label opens its call screen.
 */
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
class MainActivity : UsersActivity() {

    lateinit var main: ActivityMainBinding
        private set

    private val userId get() = intent.getStringExtra(USER_ID)
    private val selected = linkedSetOf<CalmevoVideoUser>()
    private val contacts = UsersAdapter(::toggle) { it in selected }
    private val chips = SelectedUsersAdapter(::toggle)
    private val collaboration get() = (application as DemoApplication).collaboration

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
        showOngoingCall()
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
     * options, then `call.connect()`, and the SDK's call screen.
     */
    private fun startCall(users: List<CalmevoVideoUser>, options: CallOptions) {
        collaboration.conference.create(users.map { it.id }) {
            preferredType = when (options.type) {
                CallType.AudioOnly -> Call.PreferredType.audioOnly()
                CallType.AudioUpgradable -> Call.PreferredType.audioUpgradable()
                CallType.AudioVideo -> Call.PreferredType.audioVideo()
            }
            recordingType = if (options.recording) Call.Recording.automatic() else Call.Recording.disabled()
        }.onSuccess { call ->
            feedback = options.feedback
            // The call screen starts the camera on its front lens; with back camera picked, the rear one replaces it.
            if (options.backCamera) call.inputs.availableInputs.mapNotNull { it.filterIsInstance<Input.Video.Camera.Internal>().firstOrNull() }.take(1)
                .onEach { camera -> camera.lenses.firstOrNull { it.isRear }?.let(camera::setLens) }.launchIn(lifecycleScope)
            call.connect()
            openCall()
        }.onFailure {
            Toast.makeText(this, it.message ?: it.toString(), Toast.LENGTH_LONG).show()
        }
    }

    /** The feedback option of the call started last, for its call screen. */
    private var feedback = false

    private fun openCall() = startActivity(Intent(this, CallActivity::class.java).putExtra(CallActivity.FEEDBACK, feedback))

    /**
     * Shows the ongoing call label while the latest call is active or rings for me; a call that rings
     * for me (someone else's, not connected yet) opens the call screen, where it is answered or declined.
     */
    private fun showOngoingCall() {
        main.ongoingCallLabel.setOnClickListener { openCall() }
        collaboration.conference.call.flatMapLatest { call -> call.state.map { call to it } }
            .onEach { (call, state) ->
                val participants = call.participants.value
                val ringing = state == Call.State.Disconnected && participants.creator().let { it != null && it != participants.me }
                main.ongoingCallLabel.visibility = if (state is Call.State.Disconnected && !ringing) View.GONE else View.VISIBLE
                if (ringing) openCall()
            }
            .launchIn(lifecycleScope)
    }

    companion object {
        /** Intent extra: the id of the user logged in. */
        const val USER_ID = "user_id"
    }
}
