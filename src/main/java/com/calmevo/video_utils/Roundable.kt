package com.calmevo.video_utils

/**
 * Marker with no members; bounds the extension functions of RoundedView.
 */
interface Roundable
