package com.calmevo.video_core_av.utils.base64

import android.util.Base64

/**
 * Decodes base64 text with android.util.Base64 semantics ([flags] as in Base64.DEFAULT, NO_WRAP...).
 */
internal object Base64Decoder {
    fun decode(input: ByteArray, flags: Int): ByteArray = Base64.decode(input, flags)
}
