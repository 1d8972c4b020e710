/*
 * Holds immutable company branding: alias, name, effects and a day/night theme. Every field has a
 * default, so CompanyDetails() with no arguments is a valid value.
 */
package com.privator.communication_center.call_client

import android.graphics.Color
import android.net.Uri
import com.privator.communication_center.call.Effects

data class CompanyDetails(
        val alias: String = "",
        val name: String = "",
        val effects: Effects = Effects(),
        val theme: Theme = Theme()
) {

    /**
     * Day and night styles are separate, so a default Theme holds two equal default Styles.
     */
    data class Theme(
            val day: Style = Style(),
            val night: Style = Style()
    ) {

        data class Style(
                val logo: Uri = Uri.EMPTY,
                val secondaryColor: Int = Color.MAGENTA
        )
    }
}
