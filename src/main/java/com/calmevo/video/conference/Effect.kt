/*
 * Describes video effects as a closed hierarchy: no effect, a background image or a background
 * blur by a factor.
 */
package com.calmevo.video.conference

import android.net.Uri
import java.util.UUID

interface Effect {

    val id: String

    sealed class Video private constructor() : Effect {

        object None : Video() {

            override val id: String = "no_effect"

        }

        sealed class Background : Video() {

            /**
             * Id defaults to a fresh random UUID, so two instances with the same image compare
             * unequal unless the same id is passed.
             */
            data class Image(
                override val id: String = UUID.randomUUID().toString(),
                val image: Uri,
            ) : Background()

            data class Blur(
                override val id: String = UUID.randomUUID().toString(),
                val factor: Float,
            ) : Background()
        }
    }
}
