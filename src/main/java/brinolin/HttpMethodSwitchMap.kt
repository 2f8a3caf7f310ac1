package brinolin

import com.github.kittinunf.fuel.core.Method

/**
 * Switch indices for Fuel's request methods; methods not listed map to 0.
 */
object HttpMethodSwitchMap {

    /**
     * Exposed to Java as a static field with no getter.
     */
    @JvmField
    val methodSwitchMap: IntArray = IntArray(Method.values().size).also {
        // Keyed by ordinal at load time, so reordering Method still maps, e.g. PUT to 3.
        it[Method.POST.ordinal] = 1
        it[Method.PATCH.ordinal] = 2
        it[Method.PUT.ordinal] = 3
    }
}
