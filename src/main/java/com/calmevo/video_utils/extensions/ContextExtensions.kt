package com.calmevo.video_utils.extensions

import android.content.Context
import android.content.pm.PackageManager
import android.os.Process

/**
 * Check if a specific permission is granted.
 *
 * @return `true` if the permission is granted, `false` otherwise
 */
fun Context.hasPermission(permission: String) = checkPermission(
    permission,
    Process.myPid(),
    Process.myUid()
) == PackageManager.PERMISSION_GRANTED
