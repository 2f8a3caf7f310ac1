/*
 * Runs a landscape-only YouTube playback measurement and records how long the video takes to
 * start, how often and how long it buffers, and how much data it uses. onStart sets up usage
 * tracking and RunTestScripts, checks the network, picks a random video id from the default video
 * survey test and may fetch a survey first. start() then shows an intro dialog, and
 * initYoutube/loadVideo poll until onViewCreated's player is ready before loading the video.
 * Player callbacks feed onBufferingChanged and the play position. Every exit path (end of video,
 * player error, skip button, back press, init timeout) goes through logAndSurvey, which stores one
 * VisualTestVideo result.
 */
package com.evtavo.hdmeasure.fragments

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.evtavo.hdauthenticate.HDAuthenticate
import com.evtavo.hdmeasure.HDMeasure
import com.evtavo.hdmeasure.R
import com.evtavo.hdmeasure.databinding.VisualYoutubeBinding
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
import com.evtavo.hdmeasure.usage.DataUsages
import com.evtavo.hdmeasure.visualtest.BufferEvent
import com.evtavo.hdmeasure.visualtest.VisualTestVideo
import java.util.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class VideoTestFragment : HDMeasureFragment() {

    /**
     * Captured in onCreateView; dialogs and callbacks finish this activity to leave the test.
     */
    private var hostActivity: FragmentActivity? = null
    private lateinit var appContext: Context

    /**
     * startUsage is taken when playback first leaves buffering and endUsage when logAndSurvey
     * runs; both go into the stored result.
     */
    private var startUsage: DataUsages? = null
    private var endUsage: DataUsages? = null
    /**
     * Created only on onStart's landscape path; logAndSurvey checks isInitialized before using it.
     */
    private lateinit var appUsageManager: AppUsageManager

    /**
     * Stays null until the player's onReady fires; loadVideo polls on it.
     */
    private var youTubePlayer: YouTubePlayer? = null
    private lateinit var binding: VisualYoutubeBinding
    /**
     * Zero means polling has not begun; the first loadVideo call stamps it and the 10 s timeout
     * counts from it.
     */
    private var loadStartTime: Long = 0

    private var runTestScripts: RunTestScripts? = null
    /**
     * Flips to true once, on the first non-buffering report, and from then on timeToStart and
     * startUsage are left alone.
     */
    private var playbackStarted = false
    /**
     * Makes logAndSurvey record a result at most once; later calls only finish the activity.
     */
    private var finished = false
    private var bufferStartTime: Long = 0
    private var timeToStart: Long = 0
    /**
     * Milliseconds summed from the duration of each closed BufferEvent.
     */
    private var totalBufferTime: Long = 0
    private var surveyName: String? = null
    private var videoId: String? = null
    private var youtubePrefix: String? = null
    /**
     * Both are in seconds as the player reports them; -1 means not reported yet.
     */
    private var videoDuration: Float = -1f
    private var playPosition: Float = -1f
    private var quality: String = "unknown"

    /**
     * An event whose end is -1 is still open; only the last event can be open.
     */
    private val bufferEvents: ArrayList<BufferEvent> = ArrayList();

    /**
     * Stays -1 unless a non-personal survey entry supplies its submission id.
     */
    private var surveyId = -1


    companion object {
        private val TAG = VideoTestFragment::class.java.simpleName
        /**
         * Once true, start() skips the intro dialog.
         */
        private const val PREF_NO_ASK_AGAIN_VIDEO = "com.evtavo.PREF_NO_ASK_AGAIN_VIDEO"
    }

    /**
     * Does nothing if no host activity was captured; OK finishes the activity.
     */
    private fun showMissingVideoDialog() {
        hostActivity?.let {
            MaterialDialog.Builder(it)
                    .title(R.string.video_error_title)
                    .content(R.string.video_no_videos_message)
                    .positiveText(android.R.string.ok)
                    .onPositive { _, _ -> hostActivity?.finish() }
                    .show()
        }
    }

    private fun showNetworkDialog() {
        hostActivity?.let {
            // The isAdded check keeps the dialog off a detached fragment; cancelable(false) leaves
            // OK, which finishes the activity, as the only way out.
            if (isAdded) {
                MaterialDialog.Builder(it)
                        .title(R.string.video_network_title)
                        .content(R.string.video_network_message)
                        .positiveText(android.R.string.ok)
                        .onPositive { _, _ -> hostActivity?.finish() }
                        .cancelable(false)
                        .show()
            }

        }
    }

    private fun initYoutube() {
        if (videoId == null) {
            MaterialDialog.Builder(requireActivity())
                    .title(R.string.video_no_id_title)
                    .content(R.string.video_no_id_message)
                    .positiveText(android.R.string.ok)
                    .onPositive { _, _ -> hostActivity?.finish() }
                    .show()
        } else {
            // Polling begins on an IO thread, so the caller's thread is never blocked.
            GlobalScope.launch(Dispatchers.IO) { loadVideo() }
        }
    }

    /**
     * Polls every 100 ms by relaunching itself until the player exists or 10 s pass. Example: if
     * loadStartTime is 5000 and the player is still null at 15100, the 10100 ms gap is over 10000,
     * so it logs a timeout and finishes.
     */
    private fun loadVideo() {
        if (!isAdded) return;
        if (loadStartTime == 0L) {
            loadStartTime = System.currentTimeMillis()
        }
        if (youTubePlayer != null) {
            // Player calls go to the main thread because the player is driven by a WebView.
            GlobalScope.launch(Dispatchers.Main) {
                youTubePlayer?.loadVideo(videoId!!, 0.0f)
                youTubePlayer?.play()
            }
        } else {
            if (System.currentTimeMillis() - loadStartTime > 10000) {
                GlobalScope.launch(Dispatchers.Main) {
                    // Passes survey = false, so no survey broadcast is sent; this branch finishes
                    // the activity itself.
                    logAndSurvey("Initialisation timed out", skipped = false, survey = false)
                    activity?.finish()
                }
            } else {
                GlobalScope.launch(Dispatchers.IO) {
                    delay(100)
                    loadVideo()
                }
            }
        }
    }

    /**
     * error is null for a normal or skipped run, and the player error name or a message otherwise;
     * skipped marks user-abandoned runs; survey asks for the survey broadcast.
     */
    private fun logAndSurvey(error: String?, skipped: Boolean, survey: Boolean) {
        if (finished) {
            activity?.finish();
            return
        }
        // If onStart never finished setup (portrait, for example), the activity just closes and no
        // result is stored.
        if (!::appUsageManager.isInitialized) {
            activity?.finish()
            return
        }
        finished = true;
        // Taken before the background work starts, so the usage reflects the moment the test
        // ended.
        endUsage = appUsageManager.getDataUsages();
        GlobalScope.launch(Dispatchers.IO) {
            var visualTestVideo: VisualTestVideo
            if (error == null) {
                val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // Counts as not on Wi-Fi when no Wi-Fi network info is returned.
                val isWiFi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.isConnected ?: false

                val width = binding.playerView.width
                val height = binding.playerView.height

                // Seconds become milliseconds. Example: a duration of 212.5 is passed as 212500.0,
                // and a play position of 37.84 becomes 37840.
                visualTestVideo =
                        VisualTestVideo(youtubePrefix!! + videoId!!, timeToStart, videoDuration * 1000, totalBufferTime, bufferEvents, surveyId, startUsage, endUsage, isWiFi, skipped, quality, width, height, (playPosition * 1000).toLong())
            } else {
                // Error runs store only the error text, not any timings.
                visualTestVideo = VisualTestVideo(error)
            }
            // The survey broadcast and the finish are posted to the UI thread while storage below
            // goes on in this coroutine.
            if (survey) {
                activity?.runOnUiThread {
                    val intent = Intent(activity, SurveyReceiver::class.java)
                    intent.putExtra("extra_survey", surveyName)
                    requireActivity().sendBroadcast(intent)
                    requireActivity().finish();
                }
            }
            try {
                val list = ArrayList<Measurement>()
                list.add(runTestScripts!!.logVisualTest(visualTestVideo.toJSON()))
                runTestScripts!!.insertVisualTests(list)
            } catch (err: TestRunException) {
                err.actualException?.let {
                    it.printStackTrace()
                } ?: run {
                    err.printStackTrace()
                }
            }

            val config = HDMeasure.getConfig()
            // Without this setting, the stored measurement stays pending for a later upload.
            if (config.immediateInteractiveTestUpload) {
                runTestScripts?.uploadPending()
            }
        }
    }

    /**
     * Called with true for BUFFERING and false for PLAYING. Before playback, each buffering report
     * restamps bufferStartTime. Example: buffering at 1000 and playing at 3500 give a timeToStart
     * of 2500. If PLAYING comes with no buffering before it, timeToStart is -1.
     */
    private fun onBufferingChanged(isBuffering: Boolean) {
        if (isBuffering) {
            binding.subtitleText.text = "Buffering";
        }
        if (isBuffering && !playbackStarted) {
            bufferStartTime = System.currentTimeMillis()
        } else if (!isBuffering && !playbackStarted) {
            playbackStarted = true
            if (bufferStartTime == 0L) {
                this.timeToStart = -1
            } else {
                this.timeToStart = System.currentTimeMillis() - bufferStartTime;
            }
            this.startUsage = appUsageManager.getDataUsages();
        }
        // A new event opens only after the last one closed, and closing needs an open event, so
        // repeated states of the same kind add nothing. Startup buffering also becomes an event,
        // so totalBufferTime includes it.
        if (bufferEvents.size > 0) {
            val lastEvent = bufferEvents[bufferEvents.size - 1]
            if (isBuffering && lastEvent.end != -1L) {
                val bufferEvent = BufferEvent(appUsageManager.getDataUsages())
                // videoTime comes from the last onCurrentSecond report and is -1 if none has
                // arrived yet.
                bufferEvent.videoTime = this.playPosition // seconds
                bufferEvents.add(bufferEvent)
            } else if (!isBuffering && lastEvent.end == -1L) {
                lastEvent.close(appUsageManager.getDataUsages());
                totalBufferTime += lastEvent.duration;
            }
        } else {
            if (isBuffering) {
                val bufferEvent = BufferEvent(appUsageManager.getDataUsages());
                bufferEvent.videoTime = this.playPosition; // seconds
                bufferEvents.add(bufferEvent);
            }
        }
    }

    /**
     * Returns quietly when detached. Ticking the checkbox saves the no-ask flag; either way
     * initYoutube follows.
     */
    fun start() {
        if (context == null) {
            return
        }
        val p = PreferenceHelper.getPreferences(requireContext())
        if (!p.getBoolean(PREF_NO_ASK_AGAIN_VIDEO, false)) {
            MaterialDialog.Builder(requireContext())
                    .title(R.string.video_intro_title)
                    .content(R.string.video_intro_message)
                    .positiveText("OK")
                    .checkBoxPromptRes(R.string.dont_ask_again, false, null)
                    .onPositive { dialog, _ ->
                        if (dialog.isPromptCheckBoxChecked) {
                            p.edit().putBoolean(PREF_NO_ASK_AGAIN_VIDEO, true).apply()
                        }
                        initYoutube()
                    }
                    .cancelable(false)
                    .show()
        } else {
            initYoutube()
        }
    }

    override fun onBackPressed() {
        // Back press counts as a skipped run and still asks for the survey.
        logAndSurvey(null, skipped = true, survey = true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = VisualYoutubeBinding.inflate(inflater, container, false)
        val root = binding.root;
        this.hostActivity = activity
        // Requires the fragment to be attached, or the non-null assertion throws.
        appContext = hostActivity!!.applicationContext

        // Skipping pauses the player, tints the background and records a skipped run with survey.
        binding.actionButton.setOnClickListener {
            youTubePlayer?.pause()
            context?.let {
                binding.playerView.rootView.setBackgroundColor(ContextCompat.getColor(it, R.color.skipped_background))
            }
            logAndSurvey(null, true, true);
        }
        return root;
    }


    override fun onDestroy() {
        super.onDestroy()
        // Runs after onDestroyView has already called cleanup as well.
        runTestScripts?.cleanup();
    }

    override fun onDestroyView() {
        super.onDestroyView();
        runTestScripts?.cleanup();
    }

    override fun onStart() {
        super.onStart()
        // In portrait none of the setup runs, so appUsageManager and runTestScripts stay unset.
        if (this.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            return;
        }
        val activity = activity as AppCompatActivity
        activity.supportActionBar?.hide();
        // Setup happens only once per fragment instance even though onStart runs on every restart.
        if (runTestScripts != null) return
        appUsageManager = AppUsageManager(appContext)
        this.runTestScripts = RunTestScripts(appContext, "YouTubeTest");
        try {
            runTestScripts!!.init(HDAuthenticate.getInstance(requireActivity()), null, HDMeasure.getConfig().testServers);
        } catch (e: Exception) {
            // An init failure is only printed; setup goes on with the same RunTestScripts.
            e.printStackTrace()
        }
        runTestScripts!!.setTrigger(10);
        runTestScripts!!.manualLocationStart();
        binding.subtitleText.text = "Initialising"
        // The overlay swallows clicks meant for the player
        binding.overlayView.setOnClickListener { Log.d(TAG, "blocking view clicked") }
        val networkFilter = NetworkFilter(context, HDAuthenticate.getInstance(requireContext()), false, false)
        // If the network filter rejects the visual test, a blocking dialog closes the activity and
        // no video is chosen.
        if (!networkFilter.visualTestFilter()) {
            showNetworkDialog()
            return;
        }
        val surveyTests = HDMeasure.getConfig().surveyTests
        if (surveyTests != null) {
            // The returns inside this loop leave onStart itself, because forEach is inline. If no
            // entry is a default video test, no video is chosen and no dialog appears.
            surveyTests.forEach { surveyTest ->
                if (surveyTest.testType == "video" && surveyTest.isDefault) {
                    val ids = surveyTest.youtubeIds;
                    if (ids == null) {
                        showMissingVideoDialog()
                        return
                    }
                    // Picks a uniformly random index from 0 to size - 1.
                    videoId = ids[Random().nextInt(ids.size)]
                    youtubePrefix = surveyTest.youtubePrefix
                    surveyName = surveyTest.survey
                    // With no survey configured, the test starts at once.
                    if (surveyName == null) {
                        start();
                        return;
                    }
                    if (hostActivity == null) {
                        return;
                    }

                    val s = Survey(surveyName!!)
                    s.getSurvey(hostActivity!!, object : ISurveyCallback {
                        override fun gotSurvey(surveyEntry: SurveyEntry) {
                            if (!surveyEntry.personal) {
                                surveyId = surveyEntry.submission
                                Log.d(TAG, "Survey ID is $surveyId")
                            }
                            // start() shows a dialog, so it is moved to the main thread; the
                            // failure callbacks below post to the main looper for the same reason.
                            GlobalScope.launch(Dispatchers.Main) { start() }
                        }

                        override fun failedToGetSurvey() {
                            val handler = Handler(Looper.getMainLooper())
                            handler.post {
                                MaterialDialog.Builder(activity!!)
                                        .title(R.string.video_error_title)
                                        .content(R.string.video_survey_failed_message)
                                        .positiveText(android.R.string.ok)
                                        .onPositive { _, _ -> hostActivity?.finish() }
                                        .show()
                            }
                        }

                        override fun invalidSurvey() {
                            val handler = Handler(Looper.getMainLooper())
                            handler.post {
                                MaterialDialog.Builder(activity!!)
                                        .title(R.string.survey_invalid_title)
                                        .content(R.string.survey_invalid_message)
                                        .positiveText(android.R.string.ok)
                                        .onAny { _, _ -> hostActivity?.finish() }
                                        .show()
                            }
                        }
                    })
                }
            }
        } else {
            showMissingVideoDialog()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // In portrait the player is never initialized, so youTubePlayer stays null.
        if (this.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            return;
        }
        // Registering the view as a lifecycle observer lets the player follow the fragment's
        // lifecycle.
        lifecycle.addObserver(binding.playerView)
        binding.playerView.initialize(object : AbstractYouTubePlayerListener() {

            override fun onReady(youTubePlayer: YouTubePlayer) {
                if (!isAdded) return;
                this@VideoTestFragment.youTubePlayer = youTubePlayer
                GlobalScope.launch(Dispatchers.Main) {
                    // Only the background is cleared; the overlay's click listener from onStart
                    // keeps blocking touches to the player.
                    binding.overlayView.setBackgroundResource(0)
                }
            }

            override fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerConstants.PlayerState) {
                if (!isAdded) return;
                when (state) {
                    PlayerConstants.PlayerState.PLAYING -> {
                        onBufferingChanged(false)
                        binding.subtitleText.text = "Playing"
                    }
                    PlayerConstants.PlayerState.PAUSED -> binding.subtitleText.text = "Paused"
                    PlayerConstants.PlayerState.ENDED -> {
                        binding.subtitleText.text = "Stopped"
                        // A video that plays through is recorded as complete, not skipped, and the
                        // survey is requested.
                        logAndSurvey(null, false, true)
                    }
                    PlayerConstants.PlayerState.BUFFERING -> onBufferingChanged(true)
                    PlayerConstants.PlayerState.UNKNOWN,
                    PlayerConstants.PlayerState.UNSTARTED,
                    PlayerConstants.PlayerState.VIDEO_CUED -> binding.subtitleText.text = ""
                }
            }

            override fun onError(youTubePlayer: YouTubePlayer, error: PlayerConstants.PlayerError) {
                if (isAdded) {
                    binding.subtitleText.text = "Error";
                }
                // Logging runs even when the fragment is detached; logAndSurvey's own checks
                // decide what happens.
                logAndSurvey(error.name, false, true)
            }

            override fun onVideoDuration(youTubePlayer: YouTubePlayer, duration: Float) {
                if (!isAdded) return;
                Log.d(TAG, "Duration: $duration")
                videoDuration = duration
            }

            override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) {
                if (!isAdded) return;
                playPosition = second
                // Example: position 37.2 with a duration of 120 gives ceil(31.0) = 31. The NaN
                // check skips the title update when both values are zero.
                val percent = Math.ceil((playPosition / videoDuration) * 100.0)
                if (percent.isNaN()) {
                    return
                }
                val title = getString(R.string.video_progress, percent)
                binding.titleText.text = title
            }
        })
    }
}
