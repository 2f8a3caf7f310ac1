package rshaw

import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.sin

/**
 * A map tile's quad key: one digit (0-3) per zoom level, naming the quadrant at each level, so a
 * key's prefix is the key of the tile that holds it at a lower level.
 */
class QuadKey private constructor(private val key: String) {

    override fun toString(): String = key

    companion object {
        /** The key of the tile that holds the point {latitude, longitude} at the given level. */
        @JvmStatic
        fun from_geo(latLon: DoubleArray, level: Int): QuadKey {
            val latitude = latLon[0].coerceIn(-85.05112878, 85.05112878)
            val longitude = latLon[1].coerceIn(-180.0, 180.0)
            val sinLatitude = sin(latitude * PI / 180)
            val x = (longitude + 180) / 360
            val y = 0.5 - ln((1 + sinLatitude) / (1 - sinLatitude)) / (4 * PI)
            val tiles = 1L shl level
            val tileX = (x * tiles).toLong().coerceIn(0, tiles - 1)
            val tileY = (y * tiles).toLong().coerceIn(0, tiles - 1)
            val key = StringBuilder()
            for (i in level downTo 1) {
                val mask = 1L shl (i - 1)
                var digit = 0
                if (tileX and mask != 0L) digit += 1
                if (tileY and mask != 0L) digit += 2
                key.append(digit)
            }
            return QuadKey(key.toString())
        }
    }
}
