package com.calmevo.app_configuration.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.calmevo.app_configuration.R
import com.calmevo.app_configuration.databinding.ConfigurationCategoryTitleBinding

/** A titled group of configuration rows: its title first, then the rows its layout puts in it. */
class ConfigurationCategoryPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    init {
        orientation = VERTICAL
        val title = ConfigurationCategoryTitleBinding.inflate(LayoutInflater.from(context), this, true)
        val a = context.obtainStyledAttributes(attrs, R.styleable.ConfigurationPreference)
        title.root.text = a.getText(R.styleable.ConfigurationPreference_android_title)
        a.recycle()
    }
}
