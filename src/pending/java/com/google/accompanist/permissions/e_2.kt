package com.google.accompanist.permissions

import android.app.Activity
import android.content.Context
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.mutableStateOf

/**
 * A implementation of [PermissionState] for a single permission.
 *
 * Uses the [context] to check whether the permission is granted and the [activity] to
 * tell whether a rationale should be shown.
 */
@ExperimentalPermissionsApi
internal class e_2(
    override val permission: String,
    private val context: Context,
    private val activity: Activity,
) : PermissionState {

    /**
     * The status is computed once at construction and only changes through d() or f().
     */
    private val state = mutableStateOf(computeStatus())
    private var launcher: ActivityResultLauncher<String>? = null
    override val status: PermissionStatus
        get() = state.value

    private fun computeStatus(): PermissionStatus = when {
        // A granted permission skips the rationale check, which only runs when the permission is
        // denied.
        context.checkPermission(permission) -> PermissionStatus.Granted
        else -> PermissionStatus.Denied(
            activity.shouldShowRationale(permission)
        )
    }

    override fun launchPermissionRequest() {
        // Calling this before e() supplies a launcher, or after e(null), throws
        // IllegalStateException.
        launcher?.launch(permission) ?: throw IllegalStateException("ActivityResultLauncher cannot be null")
    }

    /**
     * Checks the current permission status again.
     */
    fun d() {
        f(computeStatus())
    }

    fun e(launcher: ActivityResultLauncher<String>?) {
        this.launcher = launcher
    }

    fun f(status: PermissionStatus) {
        state.value = status
    }
}
