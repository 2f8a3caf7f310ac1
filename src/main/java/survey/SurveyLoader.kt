package survey

import android.app.Activity
import android.content.Context
import android.widget.RelativeLayout
import com.evtavo.hdmeasure.models.survey.SurveyEntry
import com.evtavo.hdmeasure.survey.ISurveyCallback
import com.evtavo.hdmeasure.survey.ISurveyUICallbacks
import com.evtavo.hdmeasure.survey.Survey
import com.evtavo.hdmeasure.survey.SurveyUI

/** The survey screens' name for hdmeasure's [ISurveyUICallbacks]. */
typealias CancelListener = ISurveyUICallbacks

/** Told the outcome of [SurveyLoader.load]. */
interface SurveyCallback {
    fun onSurveyReceived(survey: SurveyEntry)
    fun onSurveyUnavailable()
    fun onSurveyFailed()
}

/** Loads a survey by name through hdmeasure's [Survey]: from the store, else from the backend. */
class SurveyLoader(private val surveyName: String) {
    fun load(activity: Activity, callback: SurveyCallback) {
        Survey(surveyName).getSurvey(activity, object : ISurveyCallback {
            override fun gotSurvey(surveyEntry: SurveyEntry) = callback.onSurveyReceived(surveyEntry)
            override fun failedToGetSurvey() = callback.onSurveyFailed()
            override fun invalidSurvey() = callback.onSurveyUnavailable()
        })
    }
}

/** Shows a loaded survey in the layout through hdmeasure's [SurveyUI]. */
@Suppress("FunctionName")
fun SurveyPresenter(context: Context, surveyName: String?, packageLabel: String?, container: RelativeLayout,
                    entry: SurveyEntry, cancelListener: CancelListener) =
    SurveyUI(context, surveyName!!, packageLabel, container, entry, cancelListener)
