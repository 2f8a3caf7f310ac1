package com.evtavo.hdmobile

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import uk.co.o2.android.mynetwork.R

/**
 * The coverage layer picker of the home map: one icon a layer, showing that layer's coverage category
 * at the map's centre (0 to 5).
 */
class LayerSelectorView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /** Told the position of the layer the user picked. */
    interface CoverageChange {
        fun onCoverageSelected(newIndex: Int)
    }

    private val strengthIcons = arrayOf(
        intArrayOf(R.drawable.layer_1_strength_0, R.drawable.layer_1_strength_1, R.drawable.layer_1_strength_2,
            R.drawable.layer_1_strength_3, R.drawable.layer_1_strength_4, R.drawable.layer_1_strength_5),
        intArrayOf(R.drawable.layer_2_strength_0, R.drawable.layer_2_strength_1, R.drawable.layer_2_strength_2,
            R.drawable.layer_2_strength_3, R.drawable.layer_2_strength_4, R.drawable.layer_2_strength_5),
        intArrayOf(R.drawable.layer_3_strength_0, R.drawable.layer_3_strength_1, R.drawable.layer_3_strength_2,
            R.drawable.layer_3_strength_3, R.drawable.layer_3_strength_4, R.drawable.layer_3_strength_5))
    private val icons = strengthIcons.indices.map { index ->
        ImageView(context).apply {
            setOnClickListener { select(index) }
            addView(this, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
    }
    private var listener: CoverageChange? = null
    private var selected = 0
    private val strengths = IntArray(strengthIcons.size)

    fun setCoverageChangeListener(listener: CoverageChange) {
        this.listener = listener
    }

    fun setSelected(index: Int) {
        selected = index
        refresh()
    }

    /** Shows only the first [count] layers. */
    fun setVisibleCount(count: Int) {
        icons.forEachIndexed { index, icon -> icon.visibility = if (index < count) View.VISIBLE else View.GONE }
    }

    /** Called once a layer with the layer's position and its coverage category. */
    fun updateStrength(layer: Int, category: Int) {
        if (layer !in strengths.indices) return
        strengths[layer] = category.coerceIn(0, 5)
        refresh()
    }

    private fun select(index: Int) {
        setSelected(index)
        listener?.onCoverageSelected(index)
    }

    private fun refresh() {
        icons.forEachIndexed { index, icon ->
            icon.setImageResource(strengthIcons[index][strengths[index]])
            icon.isActivated = index == selected
        }
    }
}
