package com.calmevo.app_configuration.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.calmevo.app_configuration.R
import com.calmevo.app_configuration.databinding.ConfigurationEdittextBinding

/**
 * A configuration row that shows a title, an optional subtitle (android:summary) and its current
 * value in the summary card; what a tap does is up to its screen.
 */
open class ConfigurationTextViewPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    protected val binding = ConfigurationEdittextBinding.inflate(LayoutInflater.from(context), this)

    var summary: CharSequence
        get() = binding.configurationEdittextSummary.text
        set(value) {
            binding.configurationEdittextSummary.text = value
        }

    init {
        orientation = VERTICAL
        val a = context.obtainStyledAttributes(attrs, R.styleable.ConfigurationPreference)
        binding.configurationEdittextTitle.text = a.getText(R.styleable.ConfigurationPreference_android_title)
        val subtitle = a.getText(R.styleable.ConfigurationPreference_android_summary)
        a.recycle()
        binding.configurationEdittextSubtitle.text = subtitle
        binding.configurationEdittextSubtitle.visibility = if (subtitle == null) View.GONE else View.VISIBLE
    }
}
