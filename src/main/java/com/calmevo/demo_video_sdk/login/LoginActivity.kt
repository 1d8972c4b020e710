package com.calmevo.demo_video_sdk.login

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.calmevo.app_utilities.networking.models.CalmevoVideoUser
import com.calmevo.demo_video_sdk.R
import com.calmevo.demo_video_sdk.databinding.ActivityCollapsingToolbarBinding
import com.calmevo.demo_video_sdk.databinding.ActivityLoginBinding

/**
 * The demo app's launcher: the collapsing-toolbar frame with the login list merged into it.
 * Picking a user logs in as that user.
 */
class LoginActivity : AppCompatActivity() {

    lateinit var frame: ActivityCollapsingToolbarBinding
        private set
    lateinit var login: ActivityLoginBinding
        private set
    private val adapter = UsersAdapter(::onUserPicked)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        frame = ActivityCollapsingToolbarBinding.inflate(layoutInflater)
        login = ActivityLoginBinding.inflate(layoutInflater, frame.mainView)
        setContentView(frame.root)
        setSupportActionBar(frame.toolbar)
        frame.info.setText(R.string.login_title)
        login.listUsers.layoutManager = LinearLayoutManager(this)
        login.listUsers.adapter = adapter
        frame.refreshUsersView.setOnRefreshListener { loadUsers() }
        loadUsers()
    }

    private fun loadUsers() {
        frame.refreshUsersView.isRefreshing = false
        showUsers(emptyList())
    }

    private fun showUsers(users: List<CalmevoVideoUser>) {
        login.loading.visibility = View.GONE
        adapter.users = users
        login.noResults.visibility = if (users.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun onUserPicked(user: CalmevoVideoUser) {
        frame.info.text = user.id
    }
}
