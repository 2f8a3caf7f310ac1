/*
 * Turns an ICell into a Gson JSON object, adds the simple class names of the cell and its
 * connection status, and rewrites any timestamp field from elapsed-realtime milliseconds to
 * wall-clock milliseconds, storing the difference as "age".
 */
package com.evtavo.hdmeasure.testrun

import android.os.SystemClock
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import cz.mroczis.netmonster.core.model.cell.ICell
import java.lang.reflect.Type

class CellSerializer : JsonSerializer<ICell> {
    private val gson = Gson()

    override fun serialize(
        cells: ICell,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement {
        // A plain Gson with no adapters registered serializes the fields, so this serializer is
        // not called again for the same cell.
        val cellObj = gson.toJsonTree(cells) as JsonObject
        cellObj.addProperty("connectionStatus", cells.connectionStatus::class.java.simpleName)
        cellObj.addProperty("className", cells::class.java.simpleName)
        if (cellObj.has("timestamp")) {
            val primitive = cellObj.getAsJsonPrimitive("timestamp")
            // Convert elapsed real time to wall clock time
            val elapsedTime = primitive.asNumber as Long
            // Example: elapsedRealtime 50000 and timestamp 48000 give age 2000, so timestamp
            // becomes the current wall-clock time minus 2000.
            val deltaAge = SystemClock.elapsedRealtime() - elapsedTime
            cellObj.addProperty("age", deltaAge)
            val timestamp = System.currentTimeMillis() - deltaAge
            cellObj.addProperty("timestamp", timestamp)
        }
        return cellObj
    }
}
