/*
 * Runs an interactive network speed test and shows its progress and results. A start-button click
 * checks connectivity and permissions, waits for the shared RunTestScripts lock, and picks a best
 * server on a background task. It then runs httptimeget, httptimeput and ping_twamp one after
 * another, each in a TestTask, with testComplete starting the next test. Progress callbacks drive
 * the gauge, progress bar and large result text while the screen is interactive, and a telephony
 * listener keeps the signal, bearer and operator labels current. After the ping test, SaveResults
 * stores the gathered measurements and may trigger an upload. onStart creates the scripts object
 * and starts taking the lock, onStop cleans up and releases it, and onPause stops listening and
 * cancels any running test.
 */
package com.evtavo.hdmeasure.fragments

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.telephony.PhoneStateListener
import android.telephony.ServiceState
import android.telephony.SignalStrength
import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.evtavo.hdmeasure.HDMeasure
import com.evtavo.hdmeasure.R
import com.evtavo.hdmeasure.compat.SignalStrengthCompat
import com.evtavo.hdmeasure.exceptions.NoTestServerException
import com.evtavo.hdmeasure.exceptions.TestRunException
import com.evtavo.hdmeasure.helpers.BearerHelper
import com.evtavo.hdmeasure.helpers.ConfigHelper
import com.evtavo.hdmeasure.helpers.GaugeDriver
import com.evtavo.hdmeasure.helpers.SpeedTestHelper
import com.evtavo.hdmeasure.interfaces.IRunTestScriptsCallback
import com.evtavo.hdmeasure.interfaces.ITestRunCallback
import com.evtavo.hdmeasure.models.Config
import com.evtavo.hdmeasure.models.MeasPingTwampTestResult
import com.evtavo.hdmeasure.models.MeasTimeDownloadTestResult
import com.evtavo.hdmeasure.models.MeasTimeUploadTestResult
import com.evtavo.hdmeasure.models.Measurement
import com.evtavo.hdmeasure.receivers.ConfigUpdateReceiver
import com.evtavo.hdmeasure.testrun.RunTestScripts
import com.evtavo.hdmeasure.twamp.Stats

import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.simple.JSONObject

class SpeedTestFragment : HDMeasureFragment(), ITestRunCallback, IRunTestScriptsCallback {

    /**
     * Created anew in every onStart; server selection, each test, saving and upload all go through
     * it, and it is cleaned up on cancel, on stop and after saving.
     */
    private var testScripts: RunTestScripts? = null
    /**
     * The AsyncTask of the test now in flight. Progress callbacks treat null as cancelled and drop
     * their updates; it is cleared by cancelTests and after the ping test completes.
     */
    private var runningTask: AsyncTask<*, *, *>? = null
    /**
     * Set when the upload TestTask is started, so that cancelTests can call shutdownNow on that
     * task's executor.
     */
    private var testTaskRunner: TestTask? = null
    /**
     * Replaced with an empty list by each startTest; TestTask appends every non-null measurement,
     * and the same list object is handed to SaveResults.
     */
    private var measurements: MutableList<Measurement>? = null
    private var telephonyManager: TelephonyManager? = null
    private var phoneStateListener: PhoneStateListener? = null
    /**
     * Set only when onViewCreated finds test servers in the config; onStart then resets the UI.
     */
    private var configLoaded = false
    /**
     * Set by cancelTests and cleared by startTest; while set, runTest (unless forced) and
     * testComplete return without doing anything.
     */
    private var cancelled = false

    /**
     * True from onStop until the next onStart; acquireLock stops retrying and SaveResults skips
     * the database insert while it is set.
     */
    private var stopped = false
    private var testServers: List<Config.TestServer>? = null
    /**
     * Written by the server-selection background task, read by TestTask for every test, and
     * cleared once the ping test finishes.
     */
    private var bestServer: Config.TestServer? = null
    /**
     * True once tryLock on RunTestScripts.lock succeeds; runTest keeps polling until it is true.
     */
    private var lockAcquired = false
    /**
     * Taken in onStart just after the first lock attempt; runTest measures its 30 s lock timeout
     * from here.
     */
    private var lockWaitStart: Long = 0
    /**
     * The activity saved in onCreate; most methods force-unwrap it, so they assume onCreate has
     * run.
     */
    private var context: Context? = null

    /**
     * Latest values from the telephony listener; updateOperatorName and updateSignal read them.
     */
    private var serviceState: ServiceState? = null
    private var signalStrength: SignalStrength? = null

    private var progressBar: ProgressBar? = null
    private var progressText: TextView? = null
    private var downloadText: TextView? = null
    private var uploadText: TextView? = null
    private var pingText: TextView? = null

    private var resultText: TextView? = null
    private var signalText: TextView? = null
    private var bearerText: TextView? = null
    private var networkText: TextView? = null
    private var startButton: Button? = null
    /**
     * Looked up in setupGauge; SpeedTestHelper.updateGauge draws speeds on it, with 0.0 used to
     * reset it.
     */
    private var gauge: GaugeDriver? = null
    private var powerManager: PowerManager? = null

    /**
     * Flipped by tapping the signal text. updateSignal shows the signal level while it is true and
     * the dBm value while it is false.
     */
    private var showDbm = true

    private val startButtonClickListener = View.OnClickListener { view -> onStartButtonClick(view) }

    /**
     * Builds the listener but does not register it; listenForPhoneState does that. Service-state
     * changes refresh the operator label, signal changes refresh the signal and bearer labels, and
     * display-info changes are received but ignored.
     */
    private fun initPhoneListener() {
        phoneStateListener = object : PhoneStateListener() {

            override fun onServiceStateChanged(serviceState: ServiceState) {
                this@SpeedTestFragment.serviceState = serviceState
                updateOperatorName()
            }

            override fun onSignalStrengthsChanged(signalStrength: SignalStrength) {
                super.onSignalStrengthsChanged(signalStrength)
                this@SpeedTestFragment.signalStrength = signalStrength
                updateSignal()
            }

            override fun onDisplayInfoChanged(telephonyDisplayInfo: TelephonyDisplayInfo) {
            }
        }
    }

    /**
     * Shows a fixed error dialog, then aborts so that running work stops and unfinished result
     * texts read as cancelled.
     */
    private fun showError() {
        MaterialDialog.Builder(context!!)
            .title("An error occurred!")
            .content("Something went wrong, the error has been reported.\n\nPlease try again.")
            .show()
        abortTests()
    }

    /**
     * Picks the events to listen for by API level. From 31 up, display-info events are requested
     * whatever the permission state. On 30 they are requested only when READ_PHONE_STATE is
     * granted. Below 30 only service state and signal strengths are requested.
     */
    private fun listenForPhoneState() {
        val permissionResult =
            ContextCompat.checkSelfPermission(context!!, Manifest.permission.READ_PHONE_STATE)
        val granted = permissionResult == PackageManager.PERMISSION_GRANTED
        //noinspection deprecation
        if (Build.VERSION.SDK_INT >= 31) {
            telephonyManager!!.listen(
                phoneStateListener,
                PhoneStateListener.LISTEN_SERVICE_STATE
                        or PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                        or PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED
            )
        } else if (Build.VERSION.SDK_INT >= 30) {
            if (granted) {
                telephonyManager!!.listen(
                    phoneStateListener,
                    PhoneStateListener.LISTEN_SERVICE_STATE or PhoneStateListener.LISTEN_SIGNAL_STRENGTHS or PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED
                )
            } else {
                telephonyManager!!.listen(
                    phoneStateListener,
                    PhoneStateListener.LISTEN_SERVICE_STATE or PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                )
            }
        } else {
            telephonyManager!!.listen(
                phoneStateListener,
                PhoneStateListener.LISTEN_SERVICE_STATE or PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
            )
        }
    }

    /**
     * Puts the UI into its running state and starts fresh JSON results and a fresh measurement
     * list before running. A TestRunException from script init is turned into the error dialog.
     */
    private fun startTest() {
        prepareTestUi()
        results = JSONObject()
        measurements = ArrayList()
        progressText!!.text = getString(R.string.testing_text)
        cancelled = false
        try {
            runTest(false)
        } catch (e: TestRunException) {
            showError()
        }
    }

    /**
     * Waits for the shared lock, initialises the scripts, then selects a server off the main
     * thread and starts the download test. Note that lockWaitStart is set in onStart and not by
     * startTest. If the user taps start 40 s after onStart and the lock is still not held,
     * elapsedMs is 40000 > 30000, so the failure dialog appears at once.
     */
    @Throws(TestRunException::class)
    private fun runTest(force: Boolean) {
        // Unless forced, a cancel made while the lock retries are pending ends the retry loop
        // here.
        if (cancelled && !force) {
            return
        }

        if (!lockAcquired) {
            val elapsedMs = System.currentTimeMillis() - lockWaitStart

            if (elapsedMs > 30000) { // 30s timeout
                Exception("Failed to acquire lock for test after ${elapsedMs / 1000} seconds")
                // Aborting first resets the texts and button. The dialog's OK only re-attempts the
                // lock, so the user must press start again.
                abortTests()
                MaterialDialog.Builder(context!!)
                    .title(R.string.speed_test_failed_title)
                    .content(R.string.speed_test_failed_message)
                    .positiveText(android.R.string.ok)
                    .onPositive { dialog, action -> retryFromDialog(dialog, action) }
                    .show()
            } else {
                // This runs on the main thread, so the no-argument Handler posts back to the main
                // looper. Every 100 ms the whole runTest is retried, timeout check included.
                Handler().postDelayed({ runTestDelayed(force) }, 100)
            }
            return
        }

        updateBearerText()
        // If init fails, cleanup runs before the exception is rethrown, so the scripts object is
        // released before showError runs.
        try {
            testScripts!!.init(this, testServers, false)
        } catch (e: TestRunException) {
            testScripts!!.cleanup()
            throw e
        }
        testScripts!!.setTestCompleteCallback(this)
        testScripts!!.setTrigger(10)
        testScripts!!.manualLocationStart()

        // acquireBestServer runs on the thread pool; onPostExecute is back on the main thread,
        // where it can touch the views. A NoTestServerException is only logged and leaves
        // bestServer null, which leads to the no-test-server dialog below.
        object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg voids: Void): Void? {
                try {
                    bestServer = testScripts!!.acquireBestServer(force, false)
                } catch (e: NoTestServerException) {
                    e.printStackTrace()
                }

                return null
            }

            override fun onPostExecute(aVoid: Void?) {
                if (cancelled && !force) {
                    return
                }

                prepareTestUi()

                if (bestServer != null) {
                    // Starts the first test of the chain; its result arrives in testComplete,
                    // which starts the upload test.
                    runningTask = TestTask().execute("httptimeget")
                } else {
                    abortTests()
                    AlertDialog.Builder(context)
                        .setTitle(getString(R.string.no_test_server_title))
                        .setMessage(getString(R.string.no_test_server_message))
                        .setNegativeButton(android.R.string.ok, null)
                        .show()
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Only re-attempts the lock; it does not restart the test.
     */
    private fun retryFromDialog(materialDialog: MaterialDialog, dialogAction: DialogAction) {
        acquireLock()
    }

    /**
     * Posted retries come through here, so a TestRunException thrown during a delayed attempt is
     * reported through showError.
     */
    private fun runTestDelayed(force: Boolean) {
        try {
            runTest(force)
        } catch (e: TestRunException) {
            showError()
        }
    }

    /**
     * LISTEN_NONE unregisters the listener for all events.
     */
    private fun stopListening() {
        telephonyManager!!.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
    }

    /**
     * Never blocks: a failed tryLock is retried every 100 ms until it succeeds or the fragment is
     * stopped. These attempts and releaseLock all run on the main thread, which matters because
     * releaseLock unlocks only when the current thread holds the lock.
     */
    private fun acquireLock() {
        if (stopped) {
            return
        }
        
        if (RunTestScripts.lock.tryLock()) {
            lockAcquired = true
        } else {
            Handler().postDelayed({ retryAcquireLock() }, 100)
        }
    }

    private fun retryAcquireLock() {
        Log.i("SpeedTestActivity", "Attempting to acquire lock again")
        acquireLock()
    }

    /**
     * Runs uploadPending on the IO dispatcher in GlobalScope, so the upload is not tied to the
     * fragment's lifecycle. Any exception is printed and swallowed.
     */
    private fun tryUpload() {
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    Log.d("SpeedTestActivity", "Starting upload")
                    testScripts!!.uploadPending()
                    Log.d("SpeedTestActivity", "Finished upload")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun showConnectError() {
        Toast.makeText(context, "Could not connect to test server", Toast.LENGTH_LONG).show()
    }

    /**
     * With a phone bearer and a known service state, shows the operator name, but only if fine or
     * coarse location is granted; otherwise the label keeps its old text. In every other case,
     * including no scripts object yet, it shows the Wi-Fi SSID with all double quotes removed, so
     * "\"lab\"" becomes lab.
     */
    private fun updateOperatorName() {
        val phoneInfo = currentPhoneInfo
        // bearer 10 is Wi-Fi
        if (phoneInfo != null && phoneInfo.bearer != 10 && serviceState != null) {
            if (ContextCompat.checkSelfPermission(
                    context!!,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(
                    context!!,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
            networkText!!.text = serviceState!!.operatorAlphaLong
        } else {
            val networkManager =
                context!!.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val info = networkManager.connectionInfo
            val ssid = info.ssid
            if (ssid != null)
                networkText!!.text = ssid.replace("\"".toRegex(), "")
        }
    }

    /**
     * toInt truncates, so an average of 23.8 shows as "23ms".
     */
    private fun updatePing(pingAvg: Double) {
        if (!isAdded) {
            return
        }
        resultText!!.text = String.format(Locale.UK, "%dms", pingAvg.toInt())
    }

    /**
     * Phone info is read on the IO dispatcher and the labels are set on the main thread. If dBm
     * mode finds no dBm value, the signal text is left unchanged. A failed level lookup shows
     * "N/A".
     */
    private fun updateSignal() {
        if (signalStrength == null || !isAdded) {
            return
        }

        GlobalScope.launch(Dispatchers.Main) {
            val ctx = getContext() ?: return@launch

            val phoneInfo = withContext(Dispatchers.IO) { currentPhoneInfo }
            val dBm = currentDbm
            if (!showDbm) {
                if (dBm != null) {
                    signalText!!.text = getString(R.string.signal_dbm, dBm.toString())
                }
            } else {
                val level = SignalStrengthCompat.getLevel(signalStrength).getValueOrOnFailure(null)
                if (level != null) {
                    signalText!!.text = getString(R.string.signal_level, level.toString())
                }
                else {
                    signalText!!.text = "N/A"
                }
            }

            if (phoneInfo != null) {
                bearerText!!.text = getString(
                    R.string.bearer_format,
                    BearerHelper.getFriendlyBearer(ctx, phoneInfo.displayBearer)
                )
            }
        }
    }

    override fun uploadTestSuccess(obj: Measurement) {

    }

    override fun uploadTestFailed(err: String) {

    }

    override fun downloadTestFailed(err: String) {

    }

    override fun pingTwampTestFailed(err: String) {

    }

    override fun pingTwampTestSuccess(obj: Measurement) {

    }

    /**
     * The only failure callback here that does anything; it just logs the error.
     */
    override fun testFailed(error: String) {
        Log.i("SpeedTestFragment", "Error: $error")
    }

    override fun pingTestSuccess(obj: Measurement) {

    }

    override fun pingTestFailed(err: String) {

    }

    override fun testSuccess(obj: Measurement?) {

    }

    override fun downloadTestSuccess(obj: Measurement) {

    }

    override fun onTestsComplete(obj: Measurement) {

    }

    /**
     * Below 1000 kbps the value is shown as kbps. Above that it is shown as Mbps with digits
     * chosen by size, using the default locale. Worked values: 0 shows "0" in the Mbps string; 850
     * shows 850 kbps; 1234 becomes 1.234 and shows 1.23; 45600 shows 45.6; 150000 shows 150.
     */
    private fun updateSpeedText(kbps: Long) {
        if (!isAdded) {
            return
        }

        if (kbps == 0L) {
            val zeroStr = "0"
            resultText!!.text = getString(R.string.speed_mbps, zeroStr)
        } else if (kbps < 1000L) {
            resultText!!.text = getString(R.string.speed_kbps, kbps.toString())
        } else {
            val speed = kbps / 1000f
            val fmt = NumberFormat.getInstance()
            val digits: Int
            if (speed >= 100) {
                digits = 0
            } else if (speed >= 10) {
                digits = 1
            } else {
                digits = 2
            }
            fmt.maximumFractionDigits = digits
            fmt.minimumFractionDigits = digits

            resultText!!.text = getString(R.string.speed_mbps, fmt.format(speed.toDouble()))
        }
    }

    /**
     * Each update moves the gauge, the big speed text and the progress bar; toInt truncates the
     * progress, so 57.9 shows as 57.
     */
    override fun downloadProgressUpdate(kbps: Long, transferProgress: Double) {
        if (!isInteractive()) {
            // skip updating the text while the screen is off
            return
        }

        // runningTask is cleared when the tests are cancelled
        if (runningTask == null) {
            return
        }
        Log.d("SpeedTestActivity", "download kbps: $kbps progress: $transferProgress")

        SpeedTestHelper.updateGauge(gauge, kbps.toDouble())

        updateSpeedText(kbps)

        progressBar!!.progress = transferProgress.toInt()
    }

    /**
     * Same gating and display as the download update, applied to upload progress.
     */
    override fun uploadProgressUpdate(kbps: Long, transferProgress: Double) {

        if (!isInteractive()) {
            // skip updating the text while the screen is off
            return
        }

        // runningTask is cleared when the tests are cancelled
        if (runningTask == null) {
            return
        }
        Log.d("SpeedTestActivity", "upload kbps: $kbps progress: $transferProgress")

        SpeedTestHelper.updateGauge(gauge, kbps.toDouble())

        updateSpeedText(kbps)
        progressBar!!.progress = transferProgress.toInt()
    }

    /**
     * Reads PowerManager.isInteractive; the progress callbacks use it to skip view updates while
     * the screen is off.
     */
    fun isInteractive(): Boolean {
        return powerManager!!.isInteractive
    }

    /**
     * Looks only at the active network. It returns true if that network has Wi-Fi transport, and
     * false when there is no active network or no capabilities for it.
     */
    private fun isWifiConnected(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork
        val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
        if (networkCapabilities != null) {
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                Log.i("Internet", "NetworkCapabilities.TRANSPORT_WIFI")
                return true
            }

        }
        return false
    }

    /**
     * The button's label acts as the test state: the start label means idle and the cancel label
     * means running. With no active network while idle, a dialog and error texts are shown
     * instead. If permissions are missing, the test starts later from onRequestPermissionsResult.
     */
    private fun onStartButtonClick(view: View) {
        if (view.id != R.id.start_button) {
            return
        }

        Log.i("SpeedTestActivity", getString(R.string.start_test))
        Log.i("SpeedTestActivity", "" + startButton!!.text)
        val connManager =
            context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (connManager.activeNetworkInfo == null && startButton!!.text == getString(R.string.start_test)) {
            MaterialDialog.Builder(context!!)
                .title(R.string.no_internet)
                .content(R.string.no_internet_exception)
                .positiveText(android.R.string.ok)
                .onPositive { dialog, action -> onNoConfigDialog(dialog, action) }
                .show()
            showErrorTexts()
        } else {
            if (startButton!!.text == getString(R.string.start_test)) {
                if (checkPermissions()) {
                    startTest()
                }
            } else if (startButton!!.text == getString(R.string.cancel_test)) {
                abortTests()
            }
        }
    }

    /**
     * The no-internet dialog's OK needs no action beyond closing it.
     */
    private fun onNoConfigDialog(materialDialog: MaterialDialog, dialogAction: DialogAction) {}

    /**
     * shutdownNow interrupts the upload task's executor, and cancel(true) interrupts the current
     * AsyncTask. Clearing runningTask silences progress callbacks, and cancelled makes any late
     * testComplete return early. Each step is guarded, so this can be called when nothing is
     * running.
     */
    private fun cancelTests() {
        if (testTaskRunner != null) {
            Log.i("SpeedTestActivity", "Task shutdown")
            testTaskRunner!!.task.shutdownNow()
        }

        if (runningTask != null) {
            Log.i("SpeedTestActivity", "Cancelling")
            runningTask!!.cancel(true)
            runningTask = null
        }

        cancelled = true

        if (testScripts != null) {
            testScripts!!.cleanup()
        }
    }

    /**
     * Cancels the tests, then marks unfinished result texts as cancelled and returns the UI to
     * idle.
     */
    private fun abortTests() {
        cancelTests()
        resetResultTexts()
    }

    /**
     * Requires both fine location and phone state. If either is missing, it requests both with
     * request code 0, which onRequestPermissionsResult handles, and returns false. With no context
     * it returns false without requesting anything.
     */
    private fun checkPermissions(): Boolean {
        val ctx = context ?: return false
        val fineLocationPermissionResult = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
        val fineLocationAccess = fineLocationPermissionResult == PackageManager.PERMISSION_GRANTED

        val phoneStatePermissionResult = ContextCompat.checkSelfPermission(context!!, Manifest.permission.READ_PHONE_STATE)
        val phoneStateAccess = phoneStatePermissionResult == PackageManager.PERMISSION_GRANTED
        return if (fineLocationAccess && phoneStateAccess) {
            true
        } else {
            ActivityCompat.requestPermissions(
                requireActivity(),
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_PHONE_STATE
                ),
                0
            )
            false
        }
    }

    private val currentDbm: Int?
        get() {
            return testScripts!!.dbm
        }

    /**
     * Null until onStart has created the scripts object.
     */
    internal val currentPhoneInfo: RunTestScripts.PhoneInfo?
        get() {
            return testScripts?.currentPhoneInfo
        }

    /**
     * Flips the display mode and redraws the signal text at once.
     */
    private fun toggleDbm(view: View) {
        showDbm = !showDbm
        updateSignal()
    }

    /**
     * Broadcasts to ConfigUpdateReceiver; used as the action of the no-config warning.
     */
    private fun sendConfigUpdate(materialDialog: MaterialDialog, dialogAction: DialogAction) {
        val updateIntent = Intent(context, ConfigUpdateReceiver::class.java)
        context!!.sendBroadcast(updateIntent)
    }

    /**
     * Unlocks only if this thread holds the lock, and resets lockAcquired so the next runTest
     * waits for the lock again.
     */
    private fun releaseLock() {
        if (RunTestScripts.lock.isLocked && RunTestScripts.lock.isHeldByCurrentThread) {
            RunTestScripts.lock.unlock()
            lockAcquired = false
        }
    }

    /**
     * Chains the tests: a download result starts upload, an upload result starts ping, and a ping
     * result resets the UI and saves. A failed test still continues the chain, with "-1" stored
     * under its key in results. Calls arriving after a cancel are ignored, and any exception is
     * logged and ends the chain.
     */
    override fun testComplete(testDict: Measurement) {
        if (cancelled) {
            return
        }

        try {
            updateOperatorName()
            updateSignal()

            val fmt = NumberFormat.getInstance()
            // Only a maximum is set, so whole values print without a fractional part.
            fmt.maximumFractionDigits = 1

            progressBar!!.progress = 0
            updateBearerText()

            when {
                testDict.testType == "httptimeget" -> {
                    val downloadTestResult = testDict.testResult as MeasTimeDownloadTestResult

                    // A result counts as successful only when error is exactly 0; a null error is
                    // treated as a failure.
                    if (downloadTestResult.error == null || downloadTestResult.error != 0) {
                        downloadText!!.text = getString(R.string.result_error)
                        results!!.put("download_result", "-1")
                    } else {
                        // The label first shows kbps, and is replaced by the Mbps form from
                        // SpeedTestHelper.kbpsToMbps when the value is 1000 or more.
                        downloadText!!.text = getString(
                                R.string.speed_kbps,
                                downloadTestResult.testResult.toString()
                        )
                        val bps: Long? = downloadTestResult.testResult
                        if (bps != null && bps > 0) {
                            updateSpeedText(bps)
                            if (isInteractive()) {
                                SpeedTestHelper.updateGauge(gauge, bps.toDouble())
                            }
                            if (bps >= 1000) {
                                val mbps = SpeedTestHelper.kbpsToMbps(bps.toFloat())
                                downloadText!!.text =
                                        getString(R.string.speed_mbps, fmt.format(mbps.toDouble()))
                            }
                        }
                        results!!.put(
                                "download_result",
                                downloadTestResult.testResult.toString()
                        )
                    }

                    // The upload task is kept in testTaskRunner so cancelTests can shut down its
                    // executor.
                    testTaskRunner = TestTask()
                    runningTask = testTaskRunner!!.executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR,
                            "httptimeput"
                    )
                    uploadText!!.text = getString(R.string.result_running)
                }
                testDict.testType == "httptimeput" -> {
                    val uploadTestResult = testDict.testResult as MeasTimeUploadTestResult

                    if (uploadTestResult.error == null || uploadTestResult.error != 0) {
                        uploadText!!.text = getString(R.string.result_error)
                        results!!.put("upload_result", "-1")
                    } else {
                        uploadText!!.text = getString(
                                R.string.speed_kbps,
                                uploadTestResult.testResult.toString()
                        )
                        val bps: Long? = uploadTestResult.testResult
                        if (bps != null && bps > 0) {
                            updateSpeedText(bps)

                            if (isInteractive()) {
                                SpeedTestHelper.updateGauge(gauge, bps.toDouble())
                            }
                            if (bps >= 1000) {
                                val mbps = SpeedTestHelper.kbpsToMbps(bps.toFloat())
                                uploadText!!.text =
                                        getString(R.string.speed_mbps, fmt.format(mbps.toDouble()))
                            }
                        }

                        results!!.put("upload_result", uploadTestResult.testResult.toString())
                    }

                    runningTask = TestTask().executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR,
                            "ping_twamp"
                    )
                    pingText!!.text = getString(R.string.result_running)
                }
                testDict.testType == "ping_twamp" -> {
                    val pingTestResult = testDict.testResult as MeasPingTwampTestResult

                    if (pingTestResult.error == null || pingTestResult.error != 0) {
                        pingText!!.text = getString(R.string.result_error)
                        results!!.put("ping_result", "-1")
                    } else {
                        // A null average is shown as 0 in the label.
                        val pingMs: Int? = pingTestResult.averageTime
                        pingText!!.text = String.format(
                                Locale.UK,
                                "%d",
                                pingMs ?: 0
                        ) + " " + getString(R.string.ping_unit)
                        results!!.put("ping_result", pingTestResult.averageTime.toString())
                    }

                    // Clearing runningTask stops any late progress updates from touching the views
                    // after the run has finished.
                    runningTask = null
                    bestServer = null
                    resetUi()
                    // Passes the same list that TestTask filled during this run.
                    SaveResults(
                            context?.applicationContext,
                            measurements
                    ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }
            }
        } catch (e: Exception) {
            Log.e("SpeedTestActivity", "exception during test success: " + e.message)
        }

    }

    /**
     * Returns the controls to idle: gauge and speed at zero, progress hidden, start label
     * restored. The download, upload and ping texts are left as they are.
     */
    private fun resetUi() {
        if (!isAdded) {
            return
        }
        SpeedTestHelper.updateGauge(gauge, 0.0)
        updateSpeedText(0)
        progressBar!!.progress = 0
        progressBar!!.visibility = View.INVISIBLE
        progressText!!.visibility = View.INVISIBLE
        progressText!!.text = getString(R.string.result_text_none)
        updateBearerText()
        updateOperatorName()

        startButton!!.text = getString(R.string.start_test)
    }

    /**
     * A Wi-Fi connection overrides the phone bearer, and missing phone info counts as 0. The when
     * statement maps each listed code to a network-type string resource; any code not listed shows
     * the none text.
     */
    private fun updateBearerText() {
        if (!isAdded) {
            return
        }

        GlobalScope.launch(Dispatchers.Main) {
            val phoneInfo = withContext(Dispatchers.IO) {
                currentPhoneInfo
            }

            val ctx = getContext() ?: return@launch
            // bearer codes: 10 is Wi-Fi, 0 is no service
            val bearer = if (isWifiConnected(ctx)) {
                10
            } else {
                phoneInfo?.displayBearer ?: 0
            }

            when (bearer) {
                0 -> progressText!!.text = getString(R.string.result_text_none)
                10 -> progressText!!.text = getString(R.string.result_text_wifi)
                30, 40, 60 -> progressText!!.text =
                        getString(R.string.result_text_2g)
                50,
                70,
                80,
                90,
                100,
                110,
                120,
                130,
                140,
                160,
                170 -> progressText!!.text =
                        getString(R.string.result_text_3g)
                150 -> progressText!!.text = getString(R.string.result_text_lte)
                220 -> progressText!!.text = getString(R.string.result_text_5g)
                else -> progressText!!.text = getString(R.string.result_text_none)
            }
        }
    }

    /**
     * clearTexts ends in resetUi, which hides the progress views and restores the start label.
     * That is why the cancel label, the running text and the visible progress views must be set
     * after it.
     */
    private fun prepareTestUi() {
        clearTexts()
        startButton!!.text = getString(R.string.cancel_test)
        downloadText!!.text = getString(R.string.result_running)
        progressBar!!.progress = 0
        progressBar!!.visibility = View.VISIBLE
        progressText!!.visibility = View.VISIBLE
    }

    /**
     * Keeps any finished result, detected as text containing "bps" for download and upload or "ms"
     * for ping. Every other result text becomes the cancelled text.
     */
    private fun resetResultTexts() {
        if (!isAdded) {
            return
        }

        if (!downloadText!!.text.toString().contains("bps")) {
            downloadText!!.text = getString(R.string.result_cancelled)
        }
        if (!uploadText!!.text.toString().contains("bps")) {
            uploadText!!.text = getString(R.string.result_cancelled)
        }
        if (!pingText!!.text.toString().contains("ms")) {
            pingText!!.text = getString(R.string.result_cancelled)
        }
        resetUi()
    }

    /**
     * Same check as resetResultTexts, but unfinished results show the error text.
     */
    private fun showErrorTexts() {
        if (!isAdded) {
            return
        }

        if (!downloadText!!.text.toString().contains("bps")) {
            downloadText!!.text = getString(R.string.result_error)
        }
        if (!uploadText!!.text.toString().contains("bps")) {
            uploadText!!.text = getString(R.string.result_error)
        }
        if (!pingText!!.text.toString().contains("ms")) {
            pingText!!.text = getString(R.string.result_error)
        }
        resetUi()
    }

    /**
     * Blanks all three result texts and resets the gauge only while the screen is interactive,
     * since resetUi resets the gauge anyway.
     */
    private fun clearTexts() {
        if (!isAdded) {
            return
        }

        downloadText!!.text = getString(R.string.result_empty)
        uploadText!!.text = getString(R.string.result_empty)
        pingText!!.text = getString(R.string.result_empty)

        if (isInteractive()) {
            SpeedTestHelper.updateGauge(gauge, 0.0)
        }
        resetUi()
    }

    /**
     * Request code 0 comes from checkPermissions. The test starts if fine location was granted. It
     * also starts if the system says no rationale should be shown, so the test can run without
     * location. The phone-state result is not checked.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            0 -> {
                val fineLocationIndex = permissions.asList().indexOf(Manifest.permission.ACCESS_FINE_LOCATION)
                if (grantResults.size > 0 && grantResults[fineLocationIndex] == PackageManager.PERMISSION_GRANTED) {
                    startTest()
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        requireActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                ) {
                    startTest()
                }
            }
        }
    }

    /**
     * The resize is posted so that it runs after layout, when the gauge and parent have real
     * sizes.
     */
    private fun setupGauge() {
        if (view == null || !isAdded) {
            return
        }
        gauge = requireView().findViewById(R.id.gauge_view)
        gauge!!.post { adjustGaugeLayout() }
    }

    /**
     * Makes the gauge square. For a gauge 300 wide and 500 high, heightDiff is 200: the gauge
     * height becomes 300 and the parent grows by 200. For a gauge 500 wide and 300 high, the width
     * becomes 300 and the parent is unchanged.
     */
    private fun adjustGaugeLayout() {
        if (view == null) {
            return
        }
        // Compute sizes relative to layout
        val parentView = requireView().findViewById<LinearLayout>(R.id.gauge_layout)!!
        val parentHeight = parentView.height

        val gauge = gauge
        val gaugeHeight = gauge!!.height
        val gaugeWidth = gauge.width

        if (gaugeHeight > gaugeWidth) {
            val heightDiff = gaugeHeight - gaugeWidth
            var layoutParams = gauge.layoutParams
            layoutParams.height = gaugeHeight - heightDiff
            gauge.layoutParams = layoutParams

            layoutParams = parentView.layoutParams
            layoutParams.height = parentHeight + heightDiff
            parentView.layoutParams = layoutParams
        } else {
            val widthDiff = gaugeWidth - gaugeHeight
            val layoutParams = gauge.layoutParams
            layoutParams.width = gaugeWidth - widthDiff
            gauge.layoutParams = layoutParams
        }
    }

    /**
     * Going back cancels a running test but leaves the texts as they are.
     */
    override fun onBackPressed() {
        cancelTests()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Store a reference to the activity context for later use.
        context = activity
    }

    /**
     * The telephony manager and its listener must exist before onResume calls listenForPhoneState,
     * and powerManager before any progress callback uses isInteractive.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_speed_test, container, false)
        bearerText = view.findViewById(R.id.bearer_text)
        networkText = view.findViewById(R.id.network_text)
        telephonyManager = context!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        initPhoneListener()
        progressText = view.findViewById(R.id.progress_text)
        resultText = view.findViewById(R.id.result_text)
        downloadText = view.findViewById(R.id.download_text)
        uploadText = view.findViewById(R.id.upload_text)
        pingText = view.findViewById(R.id.ping_text)
        progressBar = view.findViewById(R.id.progress_bar)
        startButton = view.findViewById(R.id.start_button)
        startButton!!.setOnClickListener(startButtonClickListener)
        signalText = view.findViewById(R.id.signal_image)
        signalText!!.setOnClickListener {
            view -> toggleDbm(view)
        }
        powerManager = context!!.getSystemService(Context.POWER_SERVICE) as PowerManager
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.i("SpeedTestActivity", "onDestory")
    }

    /**
     * Leaving the screen stops telephony updates and cancels any running test.
     */
    override fun onPause() {
        super.onPause()
        stopListening()
        cancelTests()
    }

    override fun onResume() {
        super.onResume()
        updateOperatorName()
        listenForPhoneState()
    }

    /**
     * A new scripts object is made on every start. The first lock attempt runs before
     * lockWaitStart is set, and any retries are timed from that moment.
     */
    override fun onStart() {
        super.onStart()
        stopped = false
        if (configLoaded) {
            resetUi()
        }

        testScripts = RunTestScripts(context!!, "SpeedTestActivity")

        acquireLock()
        lockWaitStart = System.currentTimeMillis()

        stopped = false
    }

    /**
     * If a test was still running, as shown by the cancel label, its unfinished texts become
     * cancelled. The scripts are then cleaned up and the lock is released.
     */
    override fun onStop() {
        super.onStop()

        if (startButton!!.text == getString(R.string.cancel_test)) {
            resetResultTexts()
        }

        if (testScripts != null) {
            testScripts!!.cleanup()
        }
        stopped = true

        releaseLock()
    }

    /**
     * When the config has no test servers, a warning offers a config update, and an update
     * broadcast is also sent at once. With servers, the UI is reset, listening starts and
     * configLoaded is set. A null config throws and ends up in the catch, which shows the generic
     * toast.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupGauge()

        try {
            val config = HDMeasure.getConfig()
            testServers = config!!.testServers
            if (testServers == null) {
                ConfigHelper.noConfigWarning(context) { materialDialog, dialogAction ->
                    sendConfigUpdate(
                        materialDialog,
                        dialogAction
                    )
                }

                val updateIntent = Intent(context, ConfigUpdateReceiver::class.java)
                context!!.sendBroadcast(updateIntent)
            } else {
                clearTexts()

                resetUi()
                listenForPhoneState()
                configLoaded = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, "Something went wrong!", Toast.LENGTH_LONG).show()
        }
    }

    override fun pingProgressUpdate(transferProgress: Double) {

    }

    /**
     * Shows the running average as it arrives, under the same screen and cancel checks as the
     * other progress callbacks.
     */
    override fun pingTwampProgressUpdate(stats: Stats, transferProgress: Double) {
        if (!isInteractive()) {
            // skip updating the text while the screen is off
            return
        }

        if (runningTask == null) {
            // tests were cancelled
            return
        }

        updatePing(stats.avg)
        progressBar!!.progress = transferProgress.toInt()
    }

    /**
     * Runs one named test, tests[0], through the scripts object, passing it a dedicated
     * single-thread executor. task exposes that executor so cancelTests can interrupt it.
     */
    private inner class TestTask :
        AsyncTask<String, Int, Void>() {

        private val executor: ExecutorService = Executors.newSingleThreadExecutor()

        val task: ExecutorService
            get() = executor

        override fun doInBackground(vararg tests: String): Void? {
            if (testScripts == null) {
                return null
            }

            try {
                val measurement = testScripts!!.runTest(context, bestServer, executor, tests[0])

                if (measurement != null) {
                    measurements!!.add(measurement)
                }
            } catch (e: Exception) {
                // Any failure cancels the whole sequence. The error texts and the connect-error
                // toast are posted to the main thread, which alone may touch the views.
                e.printStackTrace()

                cancelTests()

                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    showErrorTexts()
                    showConnectError()
                }
            }

            return null
        }
    }

    /**
     * Its results parameter, the measurement list, shadows the companion's JSON results inside
     * this class.
     */
    private inner class SaveResults(private val context: Context?, private val results: MutableList<Measurement>?) :
        AsyncTask<Void, Void, Void>() {

        override fun doInBackground(vararg voids: Void): Void? {
            // The condition also holds for a null list, not only a non-empty one.
            if (testScripts != null && results?.isEmpty() != true) {
                // Once the fragment is stopped the insert is skipped, but the upload check below
                // still runs.
                if (!stopped) {
                    Log.d("SpeedTestActivity", "Starting checkAndUpdateLocation")
                    testScripts!!.checkAndUpdateLocation(results, false)
                    Log.d("SpeedTestActivity", "Finished checkAndUpdateLocation")

                    try {
                        val manager = testScripts!!.getResultManager(context)
                        manager.insert(results!!)
                        // Clearing after a successful insert keeps the same measurements from
                        // being inserted twice.
                        results?.clear()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        val handler = Handler(Looper.getMainLooper())
                        handler.post { showSaveError(e) }
                    }
                }

                // The upload is tried whenever the config flag is set, whether or not the insert
                // succeeded.
                val config = HDMeasure.getConfig()
                if (config!!.immediateInteractiveTestUpload) {
                    tryUpload()
                }
            }

            return null
        }

        private fun showSaveError(e: Exception) {
            Toast.makeText(
                context,
                "Error occurred saving test results: " + e.message,
                Toast.LENGTH_LONG
            ).show()
        }

        /**
         * Runs on the main thread once saving is done, releasing the scripts object's resources.
         */
        override fun onPostExecute(aVoid: Void?) {
            testScripts!!.cleanup()
        }

    }

    companion object {

        @JvmStatic
        fun newInstance(): SpeedTestFragment {
            return SpeedTestFragment()
        }

        /**
         * Shared by every instance because it lives in the companion. startTest replaces it, and
         * testComplete stores each result as a string, with "-1" marking a failed test.
         */
        private var results: JSONObject? = null
    }

}
