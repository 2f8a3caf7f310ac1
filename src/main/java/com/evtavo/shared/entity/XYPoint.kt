/*
 * Holds a serializable pair of double coordinates, read from JSON keys x and y.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.Serializable

@Serializable data class XYPoint(val x: Double, val y: Double)
