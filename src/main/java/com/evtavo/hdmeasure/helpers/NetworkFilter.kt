package com.evtavo.hdmeasure.helpers

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import com.evtavo.hdauthenticate.IHDAuthenticate
import com.evtavo.hdmeasure.HDMeasure
import com.evtavo.hdmeasure.models.Config

/**
 * Checks the network the device is on against the config's filters: upload_filters for uploads,
 * visual_test_filters for the visual tests, and each test server's network and Wi-Fi filters.
 * A filter names a mobile network by its MCC+MNC (network_id) or a Wi-Fi network by its SSID;
 * "*" matches any. No filters means every network passes.
 *
 * @param dev whether filters marked dev_only apply (they also apply in a debug HDMeasure)
 * @param force whether to pass every network regardless of the filters
 */
class NetworkFilter @JvmOverloads constructor(
    context: Context?,
    hdAuthenticate: IHDAuthenticate,
    private val dev: Boolean,
    private val force: Boolean = false
) {
    private val context: Context = (context ?: hdAuthenticate.applicationContext).applicationContext

    private val devMode: Boolean
        get() = dev || HDMeasure.debug

    /** True when the active network is Wi-Fi. */
    val isWifi: Boolean
        get() {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return false
            val capabilities = cm.getNetworkCapabilities(cm.activeNetwork ?: return false) ?: return false
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        }

    /** MCC+MNC of the mobile network, or null when unknown. */
    val networkId: String?
        get() {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager? ?: return null
            return tm.networkOperator?.takeIf { it.isNotEmpty() }
        }

    /** SSID of the Wi-Fi network without its quotes, or null when not on Wi-Fi or unknown. */
    val wifiSsid: String?
        get() {
            if (!isWifi) return null
            val wm = context.getSystemService(Context.WIFI_SERVICE) as WifiManager? ?: return null
            return try {
                wm.connectionInfo?.ssid
                    ?.replace("\"", "")
                    ?.takeIf { it.isNotEmpty() && it != WifiManager.UNKNOWN_SSID.replace("\"", "") }
            } catch (e: SecurityException) {
                null
            }
        }

    /**
     * Whether results may be uploaded from this network.
     */
    fun uploadFilter(): Boolean {
        val config = config() ?: return false
        if (config.isUploadsStopped) return false
        if (force) return true
        val filters = config.uploadFilters?.filter { !it.isDevOnly || devMode } ?: return true
        if (filters.isEmpty()) return true
        return filters.any { matches(it.networkId, it.wifiSsid) }
    }

    /**
     * Whether the visual (video and web page) tests may run on this network.
     */
    fun visualTestFilter(): Boolean {
        if (force) return true
        val filters = config()?.visualTestFilter ?: return true
        if (filters.isEmpty()) return true
        return filters.any { matches(it.networkId, it.wifiSsid) }
    }

    /**
     * Whether the visual tests may run here and at least one test server serves this network.
     */
    fun checkFilters(): Boolean {
        if (!visualTestFilter()) return false
        val servers = config()?.testServers ?: return false
        return servers.any { serverPasses(it) }
    }

    /**
     * Whether a test server may be used from this network. Development servers are used only in
     * dev mode. On Wi-Fi the server's Wi-Fi filters apply, otherwise its network filters.
     */
    fun serverPasses(server: Config.TestServer): Boolean {
        if (server.isDevOnly && !devMode) return false
        if (force) return true
        return if (isWifi) {
            val filters = server.wifiFilter
            filters.isEmpty() || filters.any { matches(null, it.wifiSsid) }
        } else {
            val filters = server.networkFilter
            filters.isEmpty() || filters.any { matches(it.networkId, null) }
        }
    }

    /** The config, or null before HDMeasure has one. */
    private fun config(): Config? = try {
        HDMeasure.getConfig()
    } catch (e: IllegalStateException) {
        null
    }

    private fun matches(filterNetworkId: String?, filterSsid: String?): Boolean {
        if (isWifi) {
            if (filterSsid == null) return false
            return filterSsid == "*" || filterSsid == wifiSsid
        }
        if (filterNetworkId == null) return false
        return filterNetworkId == "*" || filterNetworkId == networkId
    }
}
