/*
 * Sets its alpha from its enabled and pressed states, recomputed whenever the drawable state
 * changes.
 */
package com.xh.common.widget.alpha

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * 按下或不可用时变半透明的 TextView
 */
class AlphaTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        // The disabled check comes first, so a disabled view stays at 0.3 even while it is
        // touched.
        alpha = when {
            !isEnabled -> 0.3f
            isPressed -> 0.5f
            else -> 1f
        }
    }
}
