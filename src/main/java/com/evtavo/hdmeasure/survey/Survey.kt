/*
 * Loads a survey of the given type on an IO coroutine through SurveyApi and reports one of three
 * outcomes to the callback: the entry when every question type is in SUPPORTED_QUESTIONS,
 * invalidSurvey otherwise, or failedToGetSurvey when SurveyApi throws SurveyException.
 */
package com.evtavo.hdmeasure.survey

import android.content.Context

import com.evtavo.hdmeasure.models.survey.SurveyEntry
import com.evtavo.hdmeasure.survey.SurveyUI.Companion.SUPPORTED_QUESTIONS

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Gets the survey questions needs to display the survey.
 */
internal class Survey(private val type: String) {

    /**
     * Stops at the first question whose type is unsupported; a survey with no questions counts as
     * fully supported.
     */
    private fun allQuestionsSupported(entry: SurveyEntry): Boolean {
        for (key in entry.survey.questions.keys) {
            val question = entry.survey.questions[key]!!
            if (!SUPPORTED_QUESTIONS.contains(question.type)) {
                return false
            }
        }
        return true
    }

    fun getSurvey(context: Context, callback: ISurveyCallback) {
        // The callback methods run on this IO worker thread, not the main thread.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val entry: SurveyEntry = SurveyApi(context).getSurvey(type)
                if (allQuestionsSupported(entry)) {
                    callback.gotSurvey(entry)
                } else {
                    callback.invalidSurvey()
                }
            } catch (se: SurveyException) {
                se.printStackTrace()
                callback.failedToGetSurvey()
            }
        }
    }
}
