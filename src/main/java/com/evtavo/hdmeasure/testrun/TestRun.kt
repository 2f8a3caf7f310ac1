/*
 * Base for the measurement tests: each subclass implements run and appends its Measurement results
 * to the list it is given. A test counts as cancelled either by its own flag or by the shutdown
 * state of an executor attached through setAsyncParent. checkNetwork throws NoNetworkError
 * carrying the caller's measurement id when no usable network is active. The companion exposes the
 * fixed list of test names.
 */
package com.evtavo.hdmeasure.testrun

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.annotation.Keep
import com.evtavo.hdmeasure.exceptions.TestRunException
import com.evtavo.hdmeasure.interfaces.ITestRunCallback
import com.evtavo.hdmeasure.models.Measurement
import com.evtavo.hdmeasure.settings.BaseSettings
import com.evtavo.shared.entity.meas.NoNetworkError
import java.util.concurrent.ExecutorService

abstract class TestRun(private var testName: String, val callback: ITestRunCallback?) {
    lateinit var context: Context
    var cancelled: Boolean = false
    var task: ExecutorService? = null
        private set

    fun isCancelled(): Boolean {
        // Once a task is attached, only its shutdown state counts and the flag is ignored:
        // cancel() on a test whose executor is still running still returns false.
        return task?.isShutdown ?: cancelled
    }

    open fun cancel() {
        cancelled = true
    }

    fun setAsyncParent(task: ExecutorService?) {
        this.task = task
    }

    @Throws(TestRunException::class, InterruptedException::class)
    abstract fun run(runTestScripts: RunTestScripts, settings: BaseSettings, measurements_results: MutableList<Measurement>)

    fun checkNetwork(measID: Int) {
        // context is lateinit and must be assigned before this call, or Kotlin throws
        // UninitializedPropertyAccessException.
        val connectivityManager = this.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: throw NoNetworkError(code = measID)
        val networkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: throw NoNetworkError(code = measID)
        // Passes if any one of the four transports is present; only a network with none of them
        // throws.
        if (!networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
            && !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            && !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            && !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
            throw NoNetworkError(code = measID)
        }
    }

    @Keep
    companion object {
        private val testAll = arrayOf(
            "httpsizeget",
            "httpsizeput",
            "httptimeget",
            "httptimeput",
            "ping",
            "ping_twamp",
            "signal",
            "device_stats",
            "connectivity"
        )

        fun getTEST_ALL(): Array<String> {
            return testAll
        }
    }
}
