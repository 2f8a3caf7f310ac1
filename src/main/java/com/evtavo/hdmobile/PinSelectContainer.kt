/*
 * Shows a row of four tappable layouts that act as a single-choice selector. A tap reports an
 * index from 0 to 3 to the registered callback, then clears every highlight and marks only the
 * tapped layout with the selected background and white text. Until registerCallback is called,
 * taps still move the highlight but report nothing, because the callback is null-checked. No item
 * is marked when the view is first built; a highlight appears only after the first tap.
 */
package com.evtavo.hdmobile

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.evtavo.hdmobile.databinding.PinSelectContainerBinding

class PinSelectContainer(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    /**
     * Set in initViews during construction and never cleared, so the non-null assertions in the
     * click handlers rely on construction having finished.
     */
    private var binding: PinSelectContainerBinding? = null
    private var callback: PinSelectCallback? = null

    init {
        initViews(attrs)
    }

    private fun initViews(attrs: AttributeSet?) {
        // Passing true attaches the inflated rows to this container directly, so no addView call
        // is needed.
        binding = PinSelectContainerBinding.inflate(LayoutInflater.from(context), this, true)
        binding!!.firstLayout.setOnClickListener { onNoneClicked(it) }
        binding!!.secondLayout.setOnClickListener { onStoresClicked(it) }
        binding!!.thirdLayout.setOnClickListener { onWifiClicked(it) }
        binding!!.fourthLayout.setOnClickListener { onMastsClicked(it) }
    }

    private fun onNoneClicked(view: View) {
        // Index 0 stands for the first layout; the other handlers pass 1, 2 and 3 in layout order.
        // The callback runs before the highlight is redrawn.
        callback?.switchPinLayer(0)
        resetHighlights()
        binding!!.firstLayout.setBackgroundResource(R.drawable.pin_selected_background)
        binding!!.firstText.setTextColor(ContextCompat.getColor(context, android.R.color.white))
    }

    private fun onStoresClicked(view: View) {
        callback?.switchPinLayer(1)
        resetHighlights()
        binding!!.secondLayout.setBackgroundResource(R.drawable.pin_selected_background)
        binding!!.secondText.setTextColor(ContextCompat.getColor(context, android.R.color.white))
    }

    private fun onWifiClicked(view: View) {
        callback?.switchPinLayer(2)
        resetHighlights()
        binding!!.thirdLayout.setBackgroundResource(R.drawable.pin_selected_background)
        binding!!.thirdText.setTextColor(ContextCompat.getColor(context, android.R.color.white))
    }

    private fun onMastsClicked(view: View) {
        callback?.switchPinLayer(3)
        resetHighlights()
        binding!!.fourthLayout.setBackgroundResource(R.drawable.pin_selected_background)
        binding!!.fourthText.setTextColor(ContextCompat.getColor(context, android.R.color.white))
    }

    /**
     * Returns all four items to the unselected look of transparent background and black text. Each
     * click handler calls this before marking its own item, so only one item stays highlighted.
     */
    private fun resetHighlights() {
        binding!!.firstLayout.setBackgroundResource(android.R.color.transparent)
        binding!!.secondLayout.setBackgroundResource(android.R.color.transparent)
        binding!!.thirdLayout.setBackgroundResource(android.R.color.transparent)
        binding!!.fourthLayout.setBackgroundResource(android.R.color.transparent)
        binding!!.firstText.setTextColor(ContextCompat.getColor(context, android.R.color.black))
        binding!!.secondText.setTextColor(ContextCompat.getColor(context, android.R.color.black))
        binding!!.thirdText.setTextColor(ContextCompat.getColor(context, android.R.color.black))
        binding!!.fourthText.setTextColor(ContextCompat.getColor(context, android.R.color.black))
    }

    /**
     * Replaces any earlier callback; only the most recent one receives indices.
     */
    fun registerCallback(callback: PinSelectCallback) {
        this.callback = callback
    }
}
