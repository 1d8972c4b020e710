package com.calmevo.demo_video_sdk.login

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.calmevo.app_configuration.QRConfigurationActivity
import com.calmevo.app_utilities.networking.models.CalmevoVideoUser
import com.calmevo.demo_video_sdk.R
import com.calmevo.demo_video_sdk.UsersActivity
import com.calmevo.demo_video_sdk.databinding.ActivityLoginBinding
import com.calmevo.demo_video_sdk.main.MainActivity
import kotlinx.coroutines.launch
import java.util.Date

/**
 * The demo app's launcher: the collapsing-toolbar frame with the login list merged into it.
 * Picking a user logs in as that user; the menu opens the configuration.
 */
class LoginActivity : UsersActivity() {

    lateinit var login: ActivityLoginBinding
        private set
    private val adapter = UsersAdapter(::onUserPicked)

    override val loadingView get() = login.loading
    override val noResultsView get() = login.noResults

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        login = ActivityLoginBinding.inflate(layoutInflater, frame.mainView)
        frame.info.setText(R.string.login_title)
        login.listUsers.layoutManager = LinearLayoutManager(this)
        login.listUsers.adapter = adapter
        loadUsers()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.login, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.configuration) return super.onOptionsItemSelected(item)
        startActivity(Intent(this, QRConfigurationActivity::class.java))
        return true
    }

    override fun onUsers(users: List<CalmevoVideoUser>) {
        adapter.users = users
    }

    private fun onUserPicked(user: CalmevoVideoUser) {
        val backend = backend()
        val tokenProvider: suspend (Date) -> Result<String> = { backend.accessToken(user.id) }
        lifecycleScope.launch {
            tokenProvider(Date())
                .onSuccess { connect(user.id, tokenProvider) }
                .onFailure { Toast.makeText(this@LoginActivity, getString(R.string.token_error, it.message), Toast.LENGTH_LONG).show() }
        }
    }

    /**
     * The one place where the app logs in to the SDK: `Collaboration.connect(userId, tokenProvider)`
     * goes here once the SDK facade compiles (the SDK calls tokenProvider whenever it needs a
     * token). Until then the demo goes straight on to the main screen as that user.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun connect(userId: String, tokenProvider: suspend (Date) -> Result<String>) {
        startActivity(Intent(this, MainActivity::class.java).putExtra(MainActivity.USER_ID, userId))
    }
}
