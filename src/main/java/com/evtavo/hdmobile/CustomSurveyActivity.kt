/*
 * Shows a survey named by the "surveyName" intent extra. Insets size a status-bar spacer and push
 * the survey entry layout below the system bars. SurveyLoader delivers its result to
 * SurveyResultListener. A received survey is handed to SurveyPresenter on the main thread. An
 * unavailable or failed survey, a cancel from the presenter, or a missing name each ends the
 * activity.
 */
package com.evtavo.hdmobile

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.evtavo.hdmeasure.activities.BaseActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.evtavo.hdmeasure.models.survey.SurveyEntry
import survey.CancelListener
import survey.SurveyCallback
import survey.SurveyLoader
import survey.SurveyPresenter

class CustomSurveyActivity : BaseActivity() {

    /**
     * Recomputed on every insets dispatch. Example: density 2.75 turns 4dp into 11px, so a 66px
     * top inset gives the spacer a height of 77px.
     */
    private fun setupInsetsListener() {
        val contentView: View? = findViewById<View?>(android.R.id.content)
        if (contentView != null) {
            ViewCompat.setOnApplyWindowInsetsListener(contentView) { _, insets ->
                val systemInsets =
                    insets.getInsets(WindowInsetsCompat.Type.systemBars())

                val spaceView = findViewById<View?>(R.id.status_bar_space)
                if (spaceView != null) {
                    // The cast requires the spacer's parent to be a ConstraintLayout; any other
                    // parent throws.
                    val params =
                        spaceView.layoutParams as ConstraintLayout.LayoutParams
                    // Add 4dp margin
                    val marginDp = 4
                    val scale = resources.displayMetrics.density
                    val marginPx = (marginDp * scale).toInt()
                    params.height = systemInsets.top + marginPx
                    spaceView.layoutParams = params
                }

                // Move layout_survey_entry below the system bars
                val surveyEntry = findViewById<RelativeLayout>(R.id.layout_survey_entry)
                if (surveyEntry != null) {
                    val params =
                        surveyEntry.layoutParams as ConstraintLayout.LayoutParams
                    // The entry gets the bare inset, without the 4dp added to the spacer.
                    params.topMargin = systemInsets.top
                    surveyEntry.layoutParams = params
                }

                // Returning the insets unchanged leaves them available to other views.
                insets
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_survey)

        getWindow().statusBarColor = Color.TRANSPARENT

        // Installed after setContentView, so the content view and the looked-up ids already exist.
        setupInsetsListener()

        val constraintLayout = findViewById<ConstraintLayout>(R.id.custom_survey_root)
        // The bottom padding of 30 is in pixels, not dp.
        constraintLayout.setPadding(
            0,
            0,
            0,
            30
        )

        // Without a name, the dialog's OK finishes the activity and the early return skips
        // loading.
        val surveyName = intent.getStringExtra("surveyName")
        if (surveyName == null) {
            MaterialDialog.Builder(this)
                .title(R.string.survey_missing_title)
                .content(R.string.survey_missing_message)
                .positiveText(android.R.string.ok)
                .onPositive { _, _ -> finish() }
                .show()

            return
        }
        // May be null; it is passed through unchanged to the presenter.
        val packageName =
            intent.getStringExtra("packageName")

        val layoutFrameSurveyEntry =
            findViewById<RelativeLayout?>(R.id.layout_survey_entry)

        val loader = SurveyLoader(surveyName)
        loader.load(
            this,
            SurveyResultListener(this, surveyName, packageName, layoutFrameSurveyEntry, this)
        )
    }

    /**
     * Here context and activity are the same object, passed in twice.
     */
    private class SurveyResultListener(
        private val context: Context,
        private val surveyName: String?,
        private val packageName: String?,
        private val layoutSurveyEntry: RelativeLayout?,
        private val activity: CustomSurveyActivity
    ) : SurveyCallback {
        private class CancelCallback(private val activity: CustomSurveyActivity) :
            CancelListener {
            override fun cancel() {
                activity.finish()
            }
        }

        override fun onSurveyReceived(survey: SurveyEntry) {
            Log.d(LOG_TAG, "Survey received! ID: " + survey.submission)
            // Posting to the main looper keeps presenter construction on the main thread,
            // whichever thread delivers the callback.
            Handler(Looper.getMainLooper()).post(Runnable {
                launchSurvey(
                    context,
                    surveyName,
                    packageName,
                    layoutSurveyEntry,
                    survey,
                    activity
                )
            })
        }

        /**
         * Ends the activity without showing any message, just as onSurveyFailed does.
         */
        override fun onSurveyUnavailable() {
            activity.finish()
        }

        override fun onSurveyFailed() {
            activity.finish()
        }

        companion object {
            private fun launchSurvey(
                context: Context,
                surveyName: String?,
                packageName: String?,
                layoutSurveyEntry: RelativeLayout?,
                survey: SurveyEntry,
                activity: CustomSurveyActivity
            ) {
                // The entry layout must have been found in onCreate, since a null here throws.
                // Cancelling the presenter finishes the activity through CancelCallback.
                SurveyPresenter(
                    context,
                    surveyName,
                    packageName,
                    layoutSurveyEntry!!,
                    survey,
                    CancelCallback(activity)
                )
            }
        }
    }

    companion object {
        private val LOG_TAG: String = CustomSurveyActivity::class.java.getSimpleName()
    }
}
