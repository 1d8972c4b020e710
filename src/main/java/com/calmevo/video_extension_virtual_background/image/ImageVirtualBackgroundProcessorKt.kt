/*
 * Holds the process-wide cache of cropped backgrounds, keyed by image Uri.
 */
@file:JvmName("ImageVirtualBackgroundProcessorKt")

package com.calmevo.video_extension_virtual_background.image

import android.graphics.Bitmap
import android.net.Uri

val virtualBackgrounds: HashMap<Uri, Bitmap> = hashMapOf()
