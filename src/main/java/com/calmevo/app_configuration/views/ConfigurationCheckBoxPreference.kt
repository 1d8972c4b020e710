/*
 * An on/off configuration row whose state lives only in its check box, which checked reads and
 * writes directly. The title and the optional summary come from the ConfigurationPreference styled
 * attributes, and the summary card is hidden when no summary is given. A tap anywhere on the row
 * toggles the box.
 */
package com.calmevo.app_configuration.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.calmevo.app_configuration.R
import com.calmevo.app_configuration.databinding.ConfigurationCheckboxBinding

/** An on/off setting: a title with a check box, and android:summary in the summary card. */
class ConfigurationCheckBoxPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    /**
     * The two-argument inflate attaches the layout's views directly to this row.
     */
    private val binding = ConfigurationCheckboxBinding.inflate(LayoutInflater.from(context), this)

    var checked: Boolean
        get() = binding.configurationCheckbox.isChecked
        set(value) {
            binding.configurationCheckbox.isChecked = value
        }

    init {
        orientation = VERTICAL
        val a = context.obtainStyledAttributes(attrs, R.styleable.ConfigurationPreference)
        binding.configurationCheckboxTitle.text = a.getText(R.styleable.ConfigurationPreference_android_title)
        val summary = a.getText(R.styleable.ConfigurationPreference_android_summary)
        a.recycle()
        binding.configurationCheckboxSummary.text = summary
        // getText returns null when android:summary is absent from the XML, so the card then takes
        // no space.
        binding.configurationCheckboxSummaryCardView.visibility = if (summary == null) View.GONE else View.VISIBLE
        setOnClickListener { binding.configurationCheckbox.toggle() }
    }
}
