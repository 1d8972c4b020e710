package com.calmevo.video

import android.net.Uri
import yg.j0_2

interface Contact : User {

    interface Restrictions {

        interface Restriction {

            interface Camera : Restriction {

                val usage: Boolean

            }
        }

        val camera: j0_2

    }

    /**
     * Only Me exposes editing of its own display details.
     */
    interface Me : Contact {

        /**
         * Suspends, and takes name and image together in one update.
         */
        suspend fun updateDisplayDetails(name: String, image: Uri)

    }

    override val userId: String

    val displayName: j0_2

    val displayImage: j0_2

    val restrictions: Restrictions

}
