package com.calmevo.video

import android.net.Uri
import yg.z_2

interface Company {

    /**
     * Each theme keeps a separate logo for its day and night styles.
     */
    interface Theme {

        interface Style {
            val logo: Uri
        }

        val day: Style

        val night: Style
    }

    val id: z_2

    val name: z_2

    val theme: z_2
}
