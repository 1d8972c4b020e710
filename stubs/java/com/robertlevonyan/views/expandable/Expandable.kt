// Stand-in for Robert Levonyan's Expandable view (not served): a vertical layout whose first child is the header and second the content, shown or hidden by a tap on the header.
package com.robertlevonyan.views.expandable

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

class Expandable @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private var expanded = false

    init {
        orientation = VERTICAL
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        getChildAt(1)?.visibility = View.GONE
        getChildAt(0)?.setOnClickListener {
            expanded = !expanded
            getChildAt(1)?.visibility = if (expanded) View.VISIBLE else View.GONE
        }
    }
}
