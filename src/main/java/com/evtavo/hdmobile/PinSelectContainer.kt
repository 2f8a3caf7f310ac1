package com.evtavo.hdmobile

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.evtavo.hdmobile.databinding.PinSelectContainerBinding
import res.Drawables

/**
 * Row of four pin-layer toggles. A tap reports that layer's index to the registered callback and
 * leaves only the tapped entry highlighted.
 */
class PinSelectContainer(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    private var binding: PinSelectContainerBinding? = null
    private var callback: PinSelectCallback? = null

    init {
        initViews(attrs)
    }

    private fun initViews(attrs: AttributeSet?) {
        // Passing true attaches the layout as this view's children. Binding is set here, before
        // any click listener can run.
        binding = PinSelectContainerBinding.inflate(LayoutInflater.from(context), this, true)
        binding!!.pinNone.setOnClickListener { onNoneClicked(it) }
        binding!!.pinStores.setOnClickListener { onStoresClicked(it) }
        binding!!.pinWifi.setOnClickListener { onWifiClicked(it) }
        binding!!.pinMasts.setOnClickListener { onMastsClicked(it) }
    }

    private fun onNoneClicked(view: View) {
        // Layer indices are 0 none, 1 stores, 2 wifi and 3 masts. Without a registered callback,
        // only the highlight changes.
        callback?.switchPinLayer(0)
        // The reset must come before the highlight below, or it would clear the tapped entry too.
        resetHighlights()
        binding!!.pinNone.setBackgroundResource(Drawables.selectedBackground)
        binding!!.pinNoneText.setTextColor(ContextCompat.getColor(context, android.R.color.white))
    }

    private fun onStoresClicked(view: View) {
        callback?.switchPinLayer(1)
        resetHighlights()
        binding!!.pinStores.setBackgroundResource(Drawables.selectedBackground)
        binding!!.pinStoresText.setTextColor(ContextCompat.getColor(context, android.R.color.white))
    }

    private fun onWifiClicked(view: View) {
        callback?.switchPinLayer(2)
        resetHighlights()
        binding!!.pinWifi.setBackgroundResource(Drawables.selectedBackground)
        binding!!.pinWifiText.setTextColor(ContextCompat.getColor(context, android.R.color.white))
    }

    private fun onMastsClicked(view: View) {
        callback?.switchPinLayer(3)
        resetHighlights()
        binding!!.pinMasts.setBackgroundResource(Drawables.selectedBackground)
        binding!!.pinMastsText.setTextColor(ContextCompat.getColor(context, android.R.color.white))
    }

    /**
     * Puts all four entries back to a transparent background and black text.
     */
    private fun resetHighlights() {
        binding!!.pinNone.setBackgroundResource(android.R.color.transparent)
        binding!!.pinStores.setBackgroundResource(android.R.color.transparent)
        binding!!.pinWifi.setBackgroundResource(android.R.color.transparent)
        binding!!.pinMasts.setBackgroundResource(android.R.color.transparent)
        binding!!.pinNoneText.setTextColor(ContextCompat.getColor(context, android.R.color.black))
        binding!!.pinStoresText.setTextColor(ContextCompat.getColor(context, android.R.color.black))
        binding!!.pinWifiText.setTextColor(ContextCompat.getColor(context, android.R.color.black))
        binding!!.pinMastsText.setTextColor(ContextCompat.getColor(context, android.R.color.black))
    }

    /**
     * Only one callback is held, so this replaces any earlier one.
     */
    fun registerCallback(callback: PinSelectCallback) {
        this.callback = callback
    }
}
