/*
 * Models a contact as a User with an observable display name, image and camera restriction. The Me
 * subtype adds a suspending call that changes one's own name and image.
 */
package com.calmevo.video

import android.net.Uri
import kotlinx.coroutines.flow.StateFlow

interface Contact : User {

    interface Restrictions {

        interface Restriction {

            interface Camera : Restriction {

                val usage: Boolean

            }
        }

        val camera: StateFlow<Restriction.Camera>

    }

    interface Me : Contact {

        suspend fun updateDisplayDetails(name: String, image: Uri)

    }

    override val userId: String

    val displayName: StateFlow<String?>

    val displayImage: StateFlow<Uri?>

    val restrictions: Restrictions

}
