/*
 * Carries an NV21 byte buffer together with its width, height and rotation, and compares instances
 * by content.
 */
package com.calmevo.video_core_av.capturer.internal.video.processor

data class Nv21Image(
    val byteArray: ByteArray,
    val width: Int,
    val height: Int,
    val rotation: Int,
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Nv21Image

        // A data class's generated equals and hashCode compare arrays by reference, so both are
        // overridden to use the array contents.
        if (!byteArray.contentEquals(other.byteArray)) return false
        if (width != other.width) return false
        if (height != other.height) return false
        return rotation == other.rotation
    }

    override fun hashCode(): Int {
        var result = byteArray.contentHashCode()
        result = 31 * result + width
        result = 31 * result + height
        result = 31 * result + rotation
        return result
    }
}
