/*
 * Shows a horizontal row of dots, one per slide, with one dot highlighted. initialize adds the
 * dots and selects the first one. selectPosition sets each dot's drawable and tint. The colour
 * setters call selectPosition again so a change shows at once. newInstance only sets layout
 * params, orientation and gravity on this same view and returns it.
 */
package com.evtavo.hdmobile.slider

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.evtavo.framework_android_o2.R

class DotIndicator(context: Context) : LinearLayout(context) {
    private var slideCount = 0
    private var selectedPosition = 0

    /**
     * -1 means no tint, so selectPosition clears the filter. A colour whose int is -1 (opaque
     * white) is therefore treated as no tint.
     */
    private var selectedColor = -1
    var selectedIndicatorColor: Int
        get() = this.selectedColor
        set(color) {
            this.selectedColor = color
            this.selectPosition(this.selectedPosition)
        }

    private var unselectedColor = -1
    var unselectedIndicatorColor: Int
        get() = this.unselectedColor
        set(value) {
            this.unselectedColor = value
            this.selectPosition(this.selectedPosition)
        }

    /**
     * A count of 0 adds no dots, and the following selectPosition loops zero times.
     */
    fun initialize(count: Int) {
        this.slideCount = count

        for (i in 0 until count) {
            val dotView = ImageView(this.context)
            dotView.setImageDrawable(
                    ContextCompat.getDrawable(
                            this.context,
                            R.drawable.indicator_dot_unselected)
            )
            this.addView(dotView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }

        this.selectPosition(0)
    }

    fun newInstance(context: Context): View {
        this.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT).apply {
            gravity = Gravity.CENTER_VERTICAL
        }

        this.orientation = HORIZONTAL

        this.gravity = Gravity.CENTER

        return this
    }

    /**
     * Assumes the first slideCount children are the dot ImageViews. An index outside 0 until
     * slideCount highlights nothing: with three dots and index 5, all three get the unselected
     * drawable and colour.
     */
    fun selectPosition(index: Int) {
        this.selectedPosition = index

        for (i in 0 until this.slideCount) {

            val drawable = ContextCompat.getDrawable(
                    this.context,
                    if (i == index) R.drawable.indicator_dot_selected else R.drawable.indicator_dot_unselected
            )

            val imgView = getChildAt(i) as ImageView

            imgView.setImageDrawable(drawable)
            val color = if (i == index) this.selectedColor else this.unselectedColor
            if (color != -1) imgView.setColorFilter(color) else imgView.clearColorFilter()
        }
    }
}
