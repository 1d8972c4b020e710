package com.calmevo.demo_video_sdk

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.calmevo.app_configuration.AppConfiguration
import com.calmevo.app_utilities.networking.DemoBackendClient
import com.calmevo.app_utilities.networking.models.CalmevoVideoUser
import com.calmevo.demo_video_sdk.databinding.ActivityCollapsingToolbarBinding
import kotlinx.coroutines.launch

/**
 * The collapsing-toolbar frame the login and main screens merge their content into. It loads
 * the demo backend's users (from the saved configuration) when asked, on pull-to-refresh and on
 * coming back to the screen, and shows loading, the list, no results, or the error.
 */
abstract class UsersActivity : AppCompatActivity() {

    lateinit var frame: ActivityCollapsingToolbarBinding
        private set

    protected abstract val loadingView: ProgressBar
    protected abstract val noResultsView: TextView

    protected abstract fun onUsers(users: List<CalmevoVideoUser>)

    protected fun backend() = AppConfiguration.load(this).let { DemoBackendClient(it.demoBackendUrl, it.apiKey) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        frame = ActivityCollapsingToolbarBinding.inflate(layoutInflater)
        setContentView(frame.root)
        setSupportActionBar(frame.toolbar)
        frame.refreshUsersView.setOnRefreshListener { loadUsers() }
    }

    override fun onRestart() {
        super.onRestart()
        loadUsers()
    }

    protected fun loadUsers() {
        loadingView.visibility = View.VISIBLE
        noResultsView.visibility = View.GONE
        val backend = backend()
        lifecycleScope.launch {
            val users = backend.users()
            frame.refreshUsersView.isRefreshing = false
            loadingView.visibility = View.GONE
            val list = users.getOrDefault(emptyList())
            onUsers(list)
            noResultsView.text = users.exceptionOrNull()?.let { getString(R.string.users_error, it.message) }
                ?: getString(R.string.no_users)
            noResultsView.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        }
    }
}
