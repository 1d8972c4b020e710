package com.calmevo.video_core_av.utils.base64

import android.util.Base64

/**
 * Decodes base64 input; [flags] are those of [android.util.Base64].
 */
internal object Base64Decoder {
    fun decode(input: ByteArray, flags: Int): ByteArray = Base64.decode(input, flags)
}
