package com.evtavo.hdmeasure.helpers

/**
 * LatLng holds a Latitude and Longitude tuple.
 *
 * @param latitude -- the latitude of the record (Double)
 * @param longitude -- the longitude of the record (Double)
 * @constructor Creates a LatLng
 */
data class LatLng (val latitude: Double, val longitude: Double)
