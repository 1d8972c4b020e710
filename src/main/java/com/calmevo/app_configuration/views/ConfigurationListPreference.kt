/*
 * A choice row that stores the selected android:entryValues item as value and shows the matching
 * android:entries label. Setting value, from code or from the picker dialog, updates the label and
 * calls onValueChanged, so a listener also hears the initial value a screen sets. Both arrays are
 * read once from styled attributes and matched by index.
 */
package com.calmevo.app_configuration.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.calmevo.app_configuration.R
import com.calmevo.app_configuration.databinding.ConfigurationListBinding

/**
 * A choice among android:entries, stored as the matching android:entryValues item; a tap opens
 * the list to pick from.
 */
class ConfigurationListPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    private val binding = ConfigurationListBinding.inflate(LayoutInflater.from(context), this, true)
    /**
     * Matched to entryValues by position: the label for entryValues[i] is entries[i].
     */
    private val entries: Array<CharSequence>
    private val entryValues: Array<CharSequence>

    var onValueChanged: ((String) -> Unit)? = null

    var value: String = ""
        set(value) {
            field = value
            // A value missing from entryValues is shown as itself. For example, with entryValues
            // [a, b], value b shows entries[1], while value x gives index -1, getOrNull returns
            // null and "x" is shown.
            binding.configurationListValue.text = entries.getOrNull(entryValues.indexOf(value)) ?: value
            // Fires on every assignment, even when the value has not changed.
            onValueChanged?.invoke(value)
        }

    init {
        orientation = VERTICAL
        val a = context.obtainStyledAttributes(attrs, R.styleable.ConfigurationPreference)
        binding.configurationListTitle.text = a.getText(R.styleable.ConfigurationPreference_android_title)
        val summary = a.getText(R.styleable.ConfigurationPreference_android_summary)
        entries = a.getTextArray(R.styleable.ConfigurationPreference_android_entries)
        entryValues = a.getTextArray(R.styleable.ConfigurationPreference_android_entryValues)
        a.recycle()
        binding.configurationListSummary.text = summary
        binding.configurationListSummaryCardView.visibility = if (summary == null) View.GONE else View.VISIBLE
        setOnClickListener { pick() }
    }

    /**
     * The current value is preselected; an unknown value gives index -1, which leaves no item
     * checked.
     */
    private fun pick() {
        AlertDialog.Builder(context)
            .setTitle(binding.configurationListTitle.text)
            .setSingleChoiceItems(entries, entryValues.indexOf(value)) { dialog, which ->
                value = entryValues[which].toString()
                // Closes on the first tap, so a single tap both picks and sets value.
                dialog.dismiss()
            }
            .show()
    }
}
