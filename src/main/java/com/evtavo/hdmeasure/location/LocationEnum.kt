package com.evtavo.hdmeasure.location

import android.location.LocationManager

/**
 * How precise a fix is asked for, as the location provider that gives it.
 */
enum class LocationEnum(val provider: String) {
    HIGH_ACCURACY(LocationManager.GPS_PROVIDER),
    BALANCED(LocationManager.NETWORK_PROVIDER)
}
