package com.evtavo.hdmeasure.survey

import android.content.Context
import android.util.Log
import android.util.TypedValue
import android.widget.RelativeLayout
import android.widget.TextView

import com.evtavo.hdmeasure.R

import com.evtavo.hdmeasure.models.survey.SurveyEntry
import com.evtavo.hdmeasure.survey.answers.Answer
import com.evtavo.hdmeasure.survey.answers.MultiChoiceAnswer
import com.evtavo.hdmeasure.survey.answers.MultiSelectAnswer
import com.evtavo.hdmeasure.survey.answers.StarAnswer
import com.evtavo.hdmeasure.survey.answers.YesNoAnswer
import com.evtavo.hdmeasure.survey.components.Container
import com.evtavo.hdmeasure.survey.components.MultiChoice
import com.evtavo.hdmeasure.survey.components.MultiSelect
import com.evtavo.hdmeasure.survey.components.StarRating
import com.evtavo.hdmeasure.survey.components.YesNo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Shows a survey's questions one at a time in the given container, in the order the survey lists
 * them. Each answer is kept under "a:" plus the question id. After the last one the answers are
 * saved through SurveyApi, the queue is uploaded in the background, and callbacks.cancel() closes
 * whatever hosts the survey. Must be built on the main thread.
 *
 * @param packageLabel label of the app the survey is about, shown above the questions; may be null
 */
class SurveyUI(
    private val context: Context,
    private val surveyName: String,
    private val packageLabel: String?,
    container: RelativeLayout,
    private val entry: SurveyEntry,
    private val callbacks: ISurveyUICallbacks
) {
    private val questionIds: List<String> = entry.survey.questions?.keys?.toList() ?: emptyList()
    private val answers: MutableMap<String, Answer> = LinkedHashMap()
    private val layout: Container = Container(context)
    private var step = 0
    private var appUsageId: Long = -1

    init {
        container.removeAllViews()
        container.addView(layout)
        showQuestion()
    }

    /** Id of the app-usage record that prompted this survey; -1 when there is none. */
    fun setAppUsageId(id: Long) {
        appUsageId = id
    }

    private fun showQuestion() {
        if (step >= questionIds.size) {
            finish()
            return
        }
        val questionId = questionIds[step]
        val question = entry.survey.questions[questionId]!!
        // Steps are counted from 1 in the saved answers.
        val submissionStep = step + 1

        layout.removeAllViews()
        if (packageLabel != null) {
            val label = TextView(context)
            label.text = packageLabel
            layout.addView(label)
        }
        if (question.title != null) {
            val title = TextView(context)
            title.text = question.title
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            layout.addView(title)
        }

        when (question.type) {
            "boolean" -> {
                val yesNo = YesNo(context)
                yesNo.setStrings(question.yesLabel, question.noLabel)
                // The listener gets the tapped button, so its id tells yes from no.
                yesNo.setOnClickListener { view ->
                    answer(questionId, YesNoAnswer(view.id == R.id.survey_yes, submissionStep))
                }
                layout.addView(yesNo)
            }
            "rating_1_to_5" -> {
                val rating = StarRating(context)
                // A tap on a star is the answer; the count is already updated when this runs.
                rating.setOnClickListener {
                    answer(questionId, StarAnswer(rating.starCount, submissionStep))
                }
                layout.addView(rating)
            }
            "multiple_choice" -> {
                val choice = MultiChoice(context, question.options ?: emptyList(), question.buttonLabel)
                choice.setOnClickListener {
                    val selected = choice.selected
                    // The comment option is answered with its text, in MultiSelect's
                    // "comment:<text>" form.
                    val value = if (selected == "comment") "comment:" + (choice.comment ?: "") else selected
                    answer(questionId, MultiChoiceAnswer(value, submissionStep))
                }
                layout.addView(choice)
            }
            "multiple_select" -> {
                val select = MultiSelect(context, question.options ?: emptyList(), question.buttonLabel)
                select.setOnClickListener {
                    answer(questionId, MultiSelectAnswer(select.answer, submissionStep))
                }
                layout.addView(select)
            }
            else -> {
                // Survey lets through only surveys whose types are all supported; anything else is
                // passed over unanswered.
                Log.w(TAG, "Skipping question $questionId of unsupported type ${question.type}")
                step++
                showQuestion()
            }
        }
    }

    private fun answer(questionId: String, answer: Answer) {
        answers["a:$questionId"] = answer
        step++
        showQuestion()
    }

    private fun finish() {
        layout.removeAllViews()
        Log.d(TAG, "Survey $surveyName done, submission ${entry.submission}, app usage $appUsageId")
        val api = SurveyApi(context.applicationContext)
        api.saveSurveyResults(context, entry.submission, surveyName, AnswerListBuilder(answers)) {
            // Sends the queue, this survey included, off the main thread. What fails stays queued
            // for the next upload.
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    api.uploadPending()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        callbacks.cancel()
    }

    companion object {
        private val TAG: String = SurveyUI::class.java.simpleName

        /** The question types SurveyUI can show; Survey refuses a survey with any other type. */
        val SUPPORTED_QUESTIONS: List<String> =
            listOf("boolean", "rating_1_to_5", "multiple_choice", "multiple_select")
    }
}
