package com.evtavo.hdmobile

/** Told which pin layer the user picked in [PinSelectContainer]: none 0, stores 1, Wi-Fi 2, masts 3. */
interface PinSelectCallback {
    fun switchPinLayer(newLayer: Int)
}
