package com.evtavo.hdmeasure.helpers

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import com.evtavo.hdmeasure.HDMeasure
import com.evtavo.hdmeasure.data.DataUsage

object TestRunHelper {
    private const val BYTES_PER_MB = 1024L * 1024L

    /**
     * Whether today's test traffic leaves room for more transfer tests on the current network.
     * The config's data_quotas give the daily allowance in MB for mobile and for Wi-Fi; usage is
     * what the tests moved today (download plus upload) on that kind of network.
     */
    @JvmStatic
    fun canRunTests(context: Context, usage: DataUsage): Boolean {
        val quotas = try {
            HDMeasure.getConfig().dataQuotas
        } catch (e: IllegalStateException) {
            return true
        }
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val capabilities = cm?.activeNetwork?.let { cm.getNetworkCapabilities(it) }
        val onWifi = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true

        val used = if (onWifi) usage.wifiDl + usage.wifiUl else usage.mobileDl + usage.mobileUl
        val quotaMb = if (onWifi) quotas.getWifi() else quotas.getMobile()
        Log.d("TestRunHelper", "Data used today ${used / BYTES_PER_MB} MB of $quotaMb MB (wifi: $onWifi)")
        return used < quotaMb * BYTES_PER_MB
    }
}
