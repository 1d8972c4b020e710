/*
 * Exposes a company's id, optional name and day/night logo theme as shared flows that can emit
 * updates.
 */
package com.calmevo.video

import android.net.Uri
import kotlinx.coroutines.flow.SharedFlow

interface Company {

    interface Theme {

        interface Style {
            val logo: Uri
        }

        val day: Style

        val night: Style
    }

    val id: SharedFlow<String>

    val name: SharedFlow<String?>

    val theme: SharedFlow<Theme>
}
