/*
 * Runs a web page load test that loads each configured URL in a WebView one at a time, records a
 * load event for each page and saves the results as measurements. onCreateView sets up the test
 * scripts and inflates the layout. onActivityCreated checks the network filters and reads the
 * default "web" survey test, fetching its survey first when one is set, and then calls start.
 * start wires the action button, starts a 50 ms display timer and, after an optional info dialog,
 * calls setupWebView, which begins loading. Each page ends when progress reaches 100, when
 * onPageFinished fires or when the user presses Skip, and the next URL loads on a button press or
 * after 10 seconds. After the last URL, the measurements are inserted on an IO coroutine, a survey
 * broadcast is sent and the activity finishes.
 */
package com.evtavo.hdmeasure.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.afollestad.materialdialogs.MaterialDialog
import com.evtavo.hdauthenticate.HDAuthenticate
import com.evtavo.hdmeasure.HDMeasure
import com.evtavo.hdmeasure.databinding.VisualWebBinding
import com.evtavo.hdmeasure.exceptions.TestRunException
import com.evtavo.hdmeasure.helpers.NetworkFilter
import com.evtavo.hdmeasure.helpers.PreferenceHelper
import com.evtavo.hdmeasure.models.Measurement
import com.evtavo.hdmeasure.models.survey.SurveyEntry
import com.evtavo.hdmeasure.receivers.SurveyReceiver
import com.evtavo.hdmeasure.survey.ISurveyCallback
import com.evtavo.hdmeasure.survey.Survey
import com.evtavo.hdmeasure.testrun.RunTestScripts
import com.evtavo.hdmeasure.usage.AppUsageManager
import com.evtavo.hdmeasure.visualtest.LoadEvent
import com.evtavo.hdmeasure.visualtest.VisualTestWebPage
import com.evtavo.hdmeasure.visualtest.WebTestPage
import com.evtavo.hdmeasure.R
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WebPageTestFragment : HDMeasureFragment() {

    /**
     * Web URLs of the default web survey test; if this is still null when loading starts,
     * loadNextUrl shows a dialog and finishes the activity.
     */
    private var urls: Array<String>? = null
    private var timer: Timer? = null
    /**
     * Schedules the automatic move to the next page; set to null when the user taps the page or
     * uses the action button.
     */
    private var advanceTimer: Timer? = null
    private var timerTask: TimerTask? = null
    private var advanceTask: TimerTask? = null
    private var currentPage: WebTestPage? = null

    private var scripts: RunTestScripts? = null

    /**
     * Filled from IO coroutines in logLoadEvent and drained in saveMeasurements, so every access
     * holds the list's own lock.
     */
    private val measurements: MutableList<Measurement> = ArrayList()

    private var appContext: Context? = null
    private var usageManager: AppUsageManager? = null

    /**
     * True only once scripts.init has succeeded and until the view is destroyed; loadNextUrl
     * checks it so that a posted advance arriving after destruction does nothing.
     */
    private var active = false

    private var binding: VisualWebBinding? = null
    /**
     * Throws if used before onCreateView has inflated the binding.
     */
    private val b get() = binding!!
    /**
     * Index of the next URL to load, not of the page on screen: after the first page loads it is
     * 1.
     */
    private var urlIndex = 0

    private var surveyId: String? = null
    /**
     * Stays 0 unless a non-personal survey supplies a submission value; it is passed into every
     * VisualTestWebPage.
     */
    private var submission = 0

    private fun showFilterFailedDialog() {
        MaterialDialog.Builder(requireActivity())
            .title(R.string.networkFilterFailedTitle)
            .content(R.string.networkFilterFailedContent)
            .positiveText(android.R.string.ok)
            .onPositive { _, _ ->
                requireActivity().finish()
            }
            .cancelable(false)
            .show()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val nf = NetworkFilter(
            context,
            HDAuthenticate.getInstance(requireContext()),
            false,
            false
        )

        val isValidNetwork = nf.checkFilters()

        // A failed filter check only shows a dialog that finishes the activity, so no test is
        // started.
        if (!isValidNetwork) {
            showFilterFailedDialog()
            return
        }

        val config = HDMeasure.getConfig()!!
        val surveyTests = config.surveyTests
        if (surveyTests != null) {
            for (surveyTest in surveyTests) {
                // Only a test with type "web" that is marked as the default is used; without a
                // survey id it starts at once, otherwise it starts after the survey has been
                // fetched.
                if (surveyTest.testType == "web" && surveyTest.isDefault) {
                    urls = surveyTest.webUrls
                    val sId = surveyTest.survey
                    surveyId = sId
                    if (sId == null) {
                        start()
                        return
                    } else {
                        val survey = Survey(sId)
                        survey.getSurvey(requireActivity(), object : ISurveyCallback {
                            override fun gotSurvey(survey: SurveyEntry) {
                                if (!survey.personal) {
                                    submission = survey.submission
                                }
                                // Posting to the main looper makes start, which touches views, run
                                // on the UI thread whichever thread delivers the callback.
                                val handler = Handler(Looper.getMainLooper())
                                handler.post {
                                    start()
                                }
                            }

                            override fun failedToGetSurvey() {
                                val handler = Handler(Looper.getMainLooper())
                                handler.post {
                                    MaterialDialog.Builder(activity!!)
                                        .title(R.string.surveyFailedTitle)
                                        .content(R.string.surveyFailedContent)
                                        .positiveText(android.R.string.ok)
                                        .onPositive { _, _ ->
                                            requireActivity().finish()
                                        }
                                        .show()
                                }
                            }

                            override fun invalidSurvey() {
                                val handler = Handler(Looper.getMainLooper())
                                handler.post {
                                    MaterialDialog.Builder(activity!!)
                                        .title(R.string.invalidSurveyTitle)
                                        .content(R.string.invalidSurveyContent)
                                        .positiveText(android.R.string.ok)
                                        .onAny { _, _ ->
                                            requireActivity().finish()
                                        }
                                        .show()
                                }
                            }
                        })
                    }
                }
            }
        } else {
            // Reached only when the config has no survey tests at all.
            MaterialDialog.Builder(requireActivity())
                .title("Could not start test")
                .content("Configuration for this test is missing")
                .positiveText("Close")
                .onPositive { _, _ ->
                    requireActivity().finish()
                }
                .show()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The application context is kept because the IO coroutine and the final broadcast use it
        // after the view may be gone.
        appContext = requireContext().applicationContext
        usageManager = AppUsageManager(appContext!!)

        active = true
        scripts = RunTestScripts(appContext!!, "WebPageSpeedTest")
        // If init throws, active stays false, so the trigger and location start are skipped and
        // loadNextUrl later returns at once.
        try {
            scripts!!.init(
                HDAuthenticate.getInstance(requireActivity()),
                null,
                HDMeasure.getConfig()!!.testServers,
                false
            )
        } catch (te: TestRunException) {
            te.printStackTrace()
            active = false
            MaterialDialog.Builder(requireActivity())
                .title("Could not start tests")
                .content("An internal error has occurred, please try again alter")
                .positiveText(android.R.string.ok)
                .cancelable(false)
                .onPositive { _, _ ->
                    requireActivity().finish()
                }
                .show()
        }

        if (active) {
            scripts!!.setTrigger(10)
            scripts!!.manualLocationStart()
        }

        binding = VisualWebBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared first so that any loadNextUrl already posted to the main thread returns without
        // touching the destroyed view.
        active = false

        timer?.cancel()
        advanceTimer?.cancel()

        // saveMeasurements cleans up the scripts after the insert and upload have finished.
        saveMeasurements { }
    }

    override fun onBackPressed() {
        // do nothing
    }

    @SuppressLint("SetTextI18n")
    private fun onPageComplete() {
        // Progress reaching 100 and onPageFinished can both call this for one page; after stop,
        // isRunning is false, so the second call returns here.
        if (currentPage == null) return
        if (!currentPage!!.isRunning()) return

        currentPage!!.stop()
        val loadEvent = currentPage!!.getLoadEvent()
        logLoadEvent(loadEvent)
        // isAdded guards the binding access when the WebView reports completion after the fragment
        // has been removed.
        if (isAdded) {
            b.actionButton.setText("Next")
        }

        // The previous advance timer is cancelled so that two pending advances cannot skip a page.
        advanceTimer?.cancel()
        advanceTimer = Timer()
        advanceTask = object : TimerTask() {
            override fun run() {
                // TimerTask runs on the timer's own thread, so loadNextUrl is posted to the main
                // thread because it touches views.
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    loadNextUrl()
                }
            }
        }

        // move on to the next page after 10 seconds
        advanceTimer!!.schedule(advanceTask, 10000)
    }

    @SuppressLint("SetTextI18n")
    private fun loadNextUrl() {
        if (!active) return // view has been destroyed

        if (urls == null) {
            MaterialDialog.Builder(requireActivity())
                .title(R.string.missingUrlsTitle)
                .content(R.string.missingUrlsContent)
                .positiveText(android.R.string.ok)
                .onPositive { _, _ ->
                    requireActivity().finish()
                }
                .show()
            return
        }

        // With three URLs, the first call loads urls[0] and sets urlIndex to 1, showing urls[1] as
        // next and "2" as remaining. The third call shows "" and "0", and a fourth call goes to
        // the else branch.
        if (urlIndex < urls!!.size) {
            val nextUrl = urls!![urlIndex++]
            b.firstText.text = nextUrl
            currentPage = WebTestPage(
                nextUrl,
                b.webView,
                usageManager!!
            )

            if (urlIndex < urls!!.size) {
                b.secondText.text = urls!![urlIndex]
                b.thirdText.text = "" + (urls!!.size - urlIndex)
            } else {
                b.secondText.text = ""
                b.thirdText.text = "0"
            }

            b.actionButton.setText("Skip")
        } else {
            // The callback runs immediately, so the activity finishes while the insert and upload
            // go on in the background; cancelling timerTask stops the display updates first.
            saveMeasurements {
                timerTask!!.cancel()
                val messageIntent = Intent(appContext, SurveyReceiver::class.java)
                messageIntent.putExtra("extra_survey", surveyId)
                appContext!!.sendBroadcast(messageIntent)

                requireActivity().finish()
            }
        }
    }

    private fun logLoadEvent(loadEvent: LoadEvent) {
        // The Wi-Fi state is read when the event is logged, not when the page loaded, and the !!
        // throws if no Wi-Fi network info is returned.
        GlobalScope.launch(Dispatchers.IO) {
            val connManager = appContext!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val isWiFi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)!!.isConnected
            val test = VisualTestWebPage(loadEvent, submission, isWiFi)
            val measurement = scripts!!.logVisualTest(test.toJSON())
            synchronized(measurements) {
                measurements.add(measurement)
            }
        }
    }

    private fun saveMeasurements(callback: () -> Unit) {
        // The callback runs synchronously on the caller's thread, before any saving starts.
        callback()

        GlobalScope.launch(Dispatchers.IO) {
            try {
                // The insert and the clear happen under one lock, so a measurement added by
                // logLoadEvent cannot slip in between them and be cleared unsaved.
                synchronized(measurements) {
                    scripts!!.insertVisualTests(measurements)
                    measurements.clear()
                }
            } catch (te: TestRunException) {
                // Prints the wrapped cause when one is present, otherwise the exception itself;
                // the list is then left uncleared, but the upload and cleanup below still run.
                te.actualException?.printStackTrace() ?: te.printStackTrace()
            }

            val config = HDMeasure.getConfig()
            if (config!!.immediateInteractiveTestUpload) {
                scripts?.uploadPending()
            }

            // Cleanup is switched to the main thread after the insert and the optional upload have
            // finished.
            withContext(Dispatchers.Main) {
                scripts?.cleanup()
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        b.webView.settings.javaScriptEnabled = true
        // Progress updates drive the progress bar, and reaching 100 counts as page completion even
        // if onPageFinished comes later.
        b.webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                if (isAdded) {
                    b.progressBar.progress = newProgress
                    if (newProgress == 100) {
                        onPageComplete()
                    }
                }
            }
        }
        b.webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                onPageComplete()
            }

            // Marks the current page as having an error but does not end it, so completion still
            // comes from progress or onPageFinished.
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                currentPage?.setError()
            }
        }
        // Tapping the page after it has stopped cancels the automatic advance so the user can stay
        // on it; the action button still moves on.
        b.webView.setOnClickListener {
            if (advanceTimer != null && currentPage != null) {
                if (!currentPage!!.isRunning()) {
                    advanceTimer?.cancel()
                    advanceTimer = null
                }
            }

            currentPage?.isRunning()
        }
        // The first URL loads only after both clients are installed, so its events are captured.
        loadNextUrl()
    }

    fun start() {
        // While a page is running the button acts as Skip, logging the skipped page's load event
        // before advancing; once the page has stopped it acts as Next and only cancels the pending
        // advance.
        b.actionButton.setOnClickListener {
            if (currentPage == null) return@setOnClickListener

            if (currentPage!!.isRunning()) {
                currentPage!!.skip()
                val loadEvent = currentPage!!.getLoadEvent()
                logLoadEvent(loadEvent)
            }

            if (advanceTimer != null) {
                advanceTimer!!.cancel()
                advanceTimer = null
            }

            loadNextUrl()
        }
        // Started before the info dialog, but it shows nothing until currentPage has been set.
        startDisplayTimer()

        val prefs = PreferenceHelper.getPreferences(requireContext())
        // Once this preference is set, the info dialog is skipped and loading starts at once.
        val skip = prefs.getBoolean("com.evtavo.PREF_NO_ASK_AGAIN_WEB", false)

        if (!skip) {
            MaterialDialog.Builder(requireContext())
                .title(R.string.webInfoTitle)
                .content(R.string.webInfoContent)
                .positiveText("OK")
                .checkBoxPromptRes(R.string.dontAskAgain, false, null)
                .onPositive { materialDialog, _ ->
                    if (materialDialog.isPromptCheckBoxChecked) {
                        prefs.edit().putBoolean("com.evtavo.PREF_NO_ASK_AGAIN_WEB", true).apply()
                    }

                    setupWebView()
                }
                .cancelable(false)
                .show()
        } else {
            setupWebView()
        }
    }

    private fun startDisplayTimer() {
        timerTask = object : TimerTask() {
            @SuppressLint("SetTextI18n")
            override fun run() {
                // Runs every 50 ms on the Timer thread, so the text update is handed to the UI
                // thread.
                if (currentPage == null) return
                if (activity == null) return

                activity?.runOnUiThread {
                    val time = currentPage!!.getTimeRunning()

                    if (isAdded) {
                        // Shows milliseconds as seconds with one truncated decimal, for example
                        // 12345 ms gives 12 and 345/100 = 3, so "12.3s".
                        b.fourthText.text = "${time / 1000}.${(time % 1000)/100}s"
                    }
                }
            }
        }
        timer = Timer()
        timer!!.scheduleAtFixedRate(timerTask, 0, 50)
    }

    companion object
}
