package com.evtavo.hdmeasure.testrun

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import com.evtavo.hdmeasure.interfaces.ITestRunDownloadCallback
import com.evtavo.hdmeasure.settings.DownloadSettings
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.runBlocking

/**
 * Runs one download stream for one thread id. Other threads read ready and errorMsg, and stop the
 * stream through cancel() or by shutting down the executor.
 */
class TestRunDownloadThread(
    private val context: Context,
    private val task: ExecutorService?,
    private val runTestScripts: RunTestScripts,
    settings: DownloadSettings,
    private val mThreadId: Int,
    private val callback: ITestRunDownloadCallback
) : Thread() {
	@Volatile private var cancelRequested: Boolean = false
	private val url: String = settings.url
	private  var bufferSize = 8000
	private var totalBytes = 0
	@Volatile var ready = false
		private set

	var errorMsg: String? = null
		private set

	override fun run() {
        return runBlocking { runTest() }
	}

	fun cancel() {
		cancelRequested = true
	}

	fun runTest() {
        val timeout = 10000
		var url: URL? = null
		var connection: HttpURLConnection? = null
		var inputStream: InputStream? = null

		try {
			// check that we have connectivity, and if not return
			val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
			val info = cm.activeNetworkInfo
			if (info == null || !info.isConnected || !info.isAvailable) {
				errorMsg = "No network"
				Log.i("dl", "No network, exiting")
				return
			}

			// The thread id is added as the query string, so each thread requests a distinct URL.
			val urlStr = "${this.url}?$mThreadId"

			url = URL(urlStr)
			connection = url.openConnection() as HttpURLConnection
			connection.useCaches = false
			connection.setRequestProperty("User-Agent", runTestScripts.hdAuthenticate.getUserAgentString());
			connection.connectTimeout = timeout
			connection.readTimeout = timeout
			connection.setRequestProperty("Connection", "close")
			connection.connect()
			inputStream = connection.inputStream
            // Reports ready only after the connection and response stream are open, so the
            // coordinator's interrupt finds a live stream.
            callback.ready()

			var interrupted = false
			try {
				// ready must be set before the sleep, or the interrupt could arrive before this
				// thread is waiting for it.
				ready = true
				sleep(READY_DELAY_MS) // traffic only starts once this wait is interrupted
			} catch (ie: InterruptedException) {
				interrupted = true
			}

			// If the 15000 ms wait ends without an interrupt, nothing is read and the method ends
			// without setting an error.
			if (interrupted) {
				val startTime = System.currentTimeMillis()
				var sendTime = System.currentTimeMillis()
				var buffer = ByteArray(bufferSize)
				var count: Int
                while (true) {
					// check for a buffer size update request, if so then
					// reallocate the buffer
					if (bufferSize != buffer.size) {
						Log.d("test", "New buffer size: $bufferSize")
						buffer = ByteArray(bufferSize)
					}

					count = inputStream.read(buffer, 0, bufferSize)

					// stop at the end of the stream or when cancelled
					if (count == -1 || cancelRequested) break

					// check that the executor hasn't been shutdown from elsewhere
					if (task != null) {
						if (task.isShutdown) {
							break
						}
					}

					// increment the total bytes count
					totalBytes += count

					// grab the current time and see if we need to send an update
					val currentTime = System.currentTimeMillis()
					val timediff = currentTime - sendTime

					// Elapsed time is measured from the first read after the interrupt, in ms. The
					// count sent is the size of the latest read only.
					if (timediff > 100) {
						// send an update at most every 100 millis
						callback.infoUpdate(
							mThreadId,
							(currentTime - startTime).toInt(),
                            totalBytes.toLong(), count.toLong()
						)

						sendTime = currentTime
					}

					if (count == bufferSize && count < 1000000) {
						bufferSize *= 1
					}
				}
			}
		} catch (e: IOException) {
			e.printStackTrace()
			// On cancel, the failure caused by closing the stream is not reported as an error.
			if (!cancelRequested) {
				errorMsg = "Timed out"
			}
		} catch (e: Exception) {
			e.printStackTrace()
			if (!cancelRequested) {
				errorMsg = e.message
			}
		} finally {
			connection?.disconnect()
			if (inputStream != null) {
				try {
					inputStream.close()
				} catch (e: Exception) {
					e.printStackTrace()
				}
			}
			// Runs on every exit path, including the no-network return. The error is reported at
			// most once.
			errorMsg?.let { callback.error(mThreadId, it) }
		}
	}

	companion object {
        // thread timeouts
        val TIMEOUT_THREAD_CREATE = 10000
        /**
         * 1.5 × 10000 = 15000 ms.
         */
        private val READY_DELAY_MS = (1.5 * TIMEOUT_THREAD_CREATE).toLong()
	}
}
