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
import com.calmevo.demo_video_sdk.DemoApplication
import com.calmevo.demo_video_sdk.R
import com.calmevo.demo_video_sdk.UsersActivity
import com.calmevo.demo_video_sdk.databinding.ActivityLoginBinding
import com.calmevo.demo_video_sdk.main.MainActivity
import com.calmevo.video.State
import com.calmevo.video_sdk.termsandconditions.TermsAndConditionsActivity
import kotlinx.coroutines.flow.first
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
     * The one place where the app logs in to the SDK: the app's Collaboration connects as the user
     * (the SDK calls tokenProvider whenever it needs a token); once it is Connected the main screen
     * opens (after the terms screen, if the user must agree terms first), and a refused login stays
     * here with the error state shown.
     */
    private fun connect(userId: String, tokenProvider: suspend (Date) -> Result<String>) {
        val collaboration = (application as DemoApplication).collaboration
        val user = collaboration.connect(userId, tokenProvider)
        lifecycleScope.launch {
            // A user who has not agreed the terms yet answers them on the sdk's terms screen.
            val terms = launch {
                collaboration.state.first { it is State.Connecting.TermsAgreementRequired }
                startActivity(Intent(this@LoginActivity, TermsAndConditionsActivity::class.java))
            }
            // The returned user comes (or is cancelled) first, so a state left by an earlier login is not taken for this one's.
            val connected = runCatching { user.await() }.isSuccess
            terms.cancel()
            if (connected) {
                collaboration.state.first { it is State.Connected }
                startActivity(Intent(this@LoginActivity, MainActivity::class.java).putExtra(MainActivity.USER_ID, userId))
            } else {
                val error = collaboration.state.first { it is State.Disconnected.Error }
                Toast.makeText(this@LoginActivity, getString(R.string.login_error, error.toString()), Toast.LENGTH_LONG).show()
            }
        }
    }
}
