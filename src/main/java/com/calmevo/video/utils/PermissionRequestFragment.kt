/*
 * Fragment with no visible dialog that asks for a runtime permission, or for screen capture when
 * given the "screen" value, and lets a suspending caller await the outcome. show attaches it with
 * a random request key. That key maps in a shared companion map to a CompletableDeferred, so an
 * instance recreated after a configuration change awaits the same deferred. Result callbacks store
 * the outcome and dismiss. onDetach then completes the deferred with an ActivityResult and drops
 * the key, except while the activity is changing configuration.
 */
package com.calmevo.video.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

/**
 * Helper class that asks for permissions
 */
internal class PermissionRequestFragment : DialogFragment(), SuspendFunction {

    private lateinit var permission: String

    /**
     * Created on first access by whichever instance touches it first. A recreated instance finds
     * the existing entry under the same key.
     */
    private val completionJob by lazy { pending.getOrPut(requireArguments().getString(REQUEST_KEY)!!) { kotlinx.coroutines.CompletableDeferred<Any>() } }

    /**
     * These defaults mean a detach without any result reports not granted with an empty Intent.
     */
    private var resultData = Intent()

    private var granted = false

    /**
     * Suspends until onDetach completes the deferred. Later completions are ignored, so only the
     * first detach outside a configuration change counts.
     */
    override suspend fun invoke(): Any = completionJob.await()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCancelable = false
        showsDialog = false
        val permissionArgs = requireArguments().getString(PERMISSION_KEY)
        requireNotNull(permissionArgs) { "permission not defined" }
        permission = permissionArgs
        // The screen value takes the capture-intent path. Any other value is treated as a runtime
        // permission name.
        permission.takeIf { it == SCREEN_PERMISSION }?.let {
            // Launchers must be registered during onCreate, before the fragment is started.
            val permissionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { handleActivityResult(it) }
            val mediaProjectionManager = requireContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            // The request is launched only on first creation. After recreation the registered
            // launcher receives the pending result instead.
            if (savedInstanceState == null) permissionLauncher.launch(mediaProjectionManager.createScreenCaptureIntent())
        } ?: run {
            when {
                // An already granted permission finishes at once, with no prompt.
                ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED -> finishWithResult(true)
                else -> {
                    val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { handlePermissionResult(it) }
                    if (savedInstanceState == null) permissionLauncher.launch(permission)
                }
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Completion is skipped during rotation so the recreated fragment can deliver the real
        // result.
        if (activity?.isChangingConfigurations == true) return
        // complete has no effect if the deferred is already completed.
        completionJob.complete(ActivityResult(granted, resultData))
        pending.remove(requireArguments().getString(REQUEST_KEY))
    }

    private fun handleActivityResult(result: androidx.activity.result.ActivityResult) {
        // A cancelled capture, or one that returns no data, counts as denied.
        if (result.resultCode != Activity.RESULT_OK) return finishWithResult(false)
        result.data
            ?: return finishWithResult(false)
        finishWithResult(true, result.data!!)
    }

    private fun handlePermissionResult(granted: Boolean) {
        finishWithResult(granted)
    }

    override fun dismissSafely() {
        // Exceptions from dismiss, such as a commit after the state is saved, are swallowed.
        runCatching { dismiss() }
    }

    private fun finishWithResult(granted: Boolean, data: Intent = Intent()) {
        this.granted = granted
        this.resultData = data
        dismissSafely()
    }

    companion object {

        private const val PERMISSION_KEY = "permission"

        private const val REQUEST_KEY = "request"

        /**
         * Shared by all instances and keyed by request key. Entries are removed on the final
         * detach.
         */
        private val pending = java.util.concurrent.ConcurrentHashMap<String, kotlinx.coroutines.CompletableDeferred<Any>>()

        const val SCREEN_PERMISSION = "screen"

        /**
         * Shows the request fragment, as [show] does, and gives the call that awaits its result.
         */
        fun request(context: FragmentActivity, tag: String, permission: String): suspend () -> ActivityResult {
            val function = show(context, tag, permission)
            return { function.invoke() as ActivityResult }
        }

        fun show(context: FragmentActivity, tag: String, permission: String): SuspendFunction {
            // An existing fragment with the same tag is removed in the same transaction that adds
            // the new one.
            val fragment = context.supportFragmentManager.findFragmentByTag(tag)
            val fragmentTransaction = context.supportFragmentManager.beginTransaction()
            if (fragment != null) fragmentTransaction.remove(fragment)
            fragmentTransaction.addToBackStack(null)

            return PermissionRequestFragment()
                .apply {
                    arguments = Bundle().also { extras ->
                        extras.putString(PERMISSION_KEY, permission)
                        // A fresh key per call gives each request its own deferred.
                        extras.putString(REQUEST_KEY, java.util.UUID.randomUUID().toString())
                    }
                }.also {
                    it.show(fragmentTransaction, tag)
                }
        }
    }

    class ActivityResult(val granted: Boolean, val data: Intent)
}
