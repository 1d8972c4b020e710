/*
 * Bundles a user's id, name and image Uri into one immutable value, with equality by value.
 */
package com.calmevo.video_common_ui.model

import android.net.Uri

data class UserDetails(val userId: String, val name: String, val image: Uri)
