/*
 * Describes a contact as a user id plus observable display name, image and restrictions.
 * Contact.Me adds a suspending call that updates the user's own name or image.
 */
package com.privator.communication_center.call_client

import android.net.Uri
import kotlinx.coroutines.flow.StateFlow

interface Contact {

    interface Me : Contact {
        suspend fun updateDisplayDetails(
            name: String? = null,
            image: Uri? = null
        ): Any?
    }

    val userId: String

    val displayName: StateFlow<String?>

    val displayImage: StateFlow<Uri?>

    val restrictions: Restrictions

    interface Restrictions {

        sealed interface Restriction {

            interface Camera : Restriction {

                val usage: Boolean
            }
        }

        /**
         * Held as a StateFlow, so collectors receive the current camera restriction and every
         * later change.
         */
        val camera: StateFlow<Restriction.Camera>
    }
}
