package com.evtavo.hdmeasure.helpers

object VersionHelper {
    /**
     * True when the dotted version current is at least required, compared number by number
     * ("1.10" is above "1.9"); a missing required version is always satisfied. A part that is not a
     * number, such as "0-SNAPSHOT", counts by its leading digits.
     */
    @JvmStatic
    fun isVersionSatisfied(current: String, required: String?): Boolean {
        if (required == null) return true
        val have = parts(current)
        val need = parts(required)
        for (i in 0 until maxOf(have.size, need.size)) {
            val a = have.getOrElse(i) { 0 }
            val b = need.getOrElse(i) { 0 }
            if (a != b) return a > b
        }
        return true
    }

    private fun parts(version: String) =
        version.split(".").map { part -> part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
}
