/*
 * Shows a survey as soon as the object is built: with overlay permission it opens a MaterialDialog
 * as a system overlay window, otherwise it starts SurveyActivity in a new task. With an entry the
 * dialog hosts a SurveyUI inside its survey_container layout; without one it shows a no-survey
 * message with an OK button. The dismissed flag tells a user cancel apart from one SurveyUI
 * requests, and only a user cancel clears the entry's submission ids through ResultManager.
 */
package com.evtavo.hdmeasure.survey

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.text.InputType
import android.view.WindowManager
import android.widget.RelativeLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.evtavo.hdmeasure.activities.SurveyActivity
import com.evtavo.hdmeasure.models.survey.SurveyEntry
import com.evtavo.hdmeasure.results.ResultManager

import com.evtavo.hdmeasure.R

internal class SurveyPopup(
    context: Context, private val surveyName: String, private val finalName: String?,
    private val entry: SurveyEntry?, private val mAppUsageId: Long) {

    /**
     * Starts true and is set false only by SurveyUI's cancel callback, just before it cancels the
     * dialog.
     */
    private var dismissed = true

    init {
        showPopup(context)
    }

    private fun hasOverlayPermission(context: Context): Boolean {
            return Settings.canDrawOverlays(context)
    }

    private fun showPopup(context: Context) {
        if (hasOverlayPermission(context))  {
            val builder = MaterialDialog.Builder(context)
            if (entry != null) {
                builder.title(entry.survey.header)
                    .customView(R.layout.survey_popup, true)
            } else {
                builder.title(R.string.no_survey_title)
                    .content(R.string.no_survey_content)
                    .positiveText(android.R.string.ok)
            }
            builder.cancelListener { onPopupCancelled(context, it) }
            val dialog: MaterialDialog = builder.inputType(InputType.TYPE_CLASS_TEXT)
                .theme(Theme.LIGHT)
                .build()
            // Overlay windows need TYPE_APPLICATION_OVERLAY from Android O on; older releases use
            // TYPE_PHONE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialog.window!!.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
            } else {
                dialog.window!!.setType(WindowManager.LayoutParams.TYPE_PHONE)
            }
            dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            dialog.show()
            val dialogView = dialog.view

            if (entry != null) {

                // Looked up after show(); the !! throws if the custom layout has no
                // survey_container view.
                val frameLayout: RelativeLayout = dialogView.findViewById(R.id.survey_container)!!

                val ui = SurveyUI(dialog.context, surveyName, finalName, frameLayout,
                    entry, object : ISurveyUICallbacks {
                        override fun cancel() {
                            dismissed = false
                            dialog.cancel()
                        }
                    })
                ui.setAppUsageId(mAppUsageId)
            }
        } else {
            // The package name is always passed, while surveyName is added only when an entry
            // exists.
            val intent = Intent(context, SurveyActivity::class.java)
            intent.putExtra("packageName", finalName)
            if (entry != null) {
                intent.putExtra("surveyName", surveyName)
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    private fun onPopupCancelled(context: Context, di: DialogInterface) {
        // With no entry there are no submission ids to clear.
        if (entry != null && dismissed) {
            ResultManager(context).clearSurveyIds(entry.submission)
        }
    }
}
