package com.calmevo.video.utils.extensions

import androidx.fragment.app.FragmentActivity
import com.calmevo.video.utils.PermissionRequestFragment

/**
 * Await a permission request
 *
 * @param permission the permission
 * @return whether the permission has been granted
 */
suspend fun FragmentActivity.awaitEnabled(permission: String): Boolean =
    requestEnabled(permission).granted

/**
 * Request the permission and awaits for the result
 *
 * @param permission the permission to request
 * @return the result of the permission request
 */
internal suspend fun FragmentActivity.requestEnabled(permission: String)
        : PermissionRequestFragment.ActivityResult =
    PermissionRequestFragment.request(this, permission, permission).invoke()
