/*
 * A text row that keeps its value in a field and mirrors it in the inherited summary. The value
 * changes only through its setter, called either by the screen or by the edit dialog's OK button.
 * An empty value shows the "not set" string, while value itself stays empty.
 */
package com.calmevo.app_configuration.views

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.calmevo.app_configuration.R

/** A text setting: a tap opens a dialog to edit it; the summary card shows it. */
class ConfigurationEditTextPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ConfigurationTextViewPreference(context, attrs) {

    var value: String = ""
        set(value) {
            field = value
            summary = value.ifEmpty { context.getString(R.string.configuration_not_set) }
        }

    init {
        // Runs the setter once so an unset row shows "not set" instead of a blank summary; the
        // property initializer alone does not call the setter.
        value = ""
        setOnClickListener { edit() }
    }

    private fun edit() {
        val input = EditText(context).apply { setText(value) }
        // Cancel or dismissing leaves value unchanged. Only OK assigns it, with the text taken as
        // typed and untrimmed.
        AlertDialog.Builder(context)
            .setTitle(binding.configurationEdittextTitle.text)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ -> value = input.text.toString() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
