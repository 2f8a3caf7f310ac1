/*
 * Hosts a survey named by the launching intent. It fetches the survey through Survey and hands the
 * result to SurveyUI along with the question container. A missing surveyName shows a notice whose
 * button closes the screen. A failed fetch, an invalid survey, or a cancel from SurveyUI also
 * finishes the activity. SurveyUI is created through a post to the main looper, so it runs on the
 * UI thread whatever thread delivers gotSurvey.
 */
package com.evtavo.hdmeasure.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evtavo.hdmeasure.models.survey.SurveyEntry;
import com.evtavo.hdmeasure.survey.ISurveyCallback;
import com.evtavo.hdmeasure.survey.ISurveyUICallbacks;
import com.evtavo.hdmeasure.survey.Survey;
import com.evtavo.hdmeasure.survey.SurveyUI;

import com.evtavo.hdmeasure.R;

public class SurveyActivity extends Activity
{
    static final String TAG = "SurveyActivity";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey);

        RelativeLayout surveyLayout = findViewById(R.id.survey_layout);
        // Padding values are raw pixels, not density-independent units.
        surveyLayout.setPadding(30, 30, 30, 30);

        Intent intent = getIntent();
        final String stringExtra = intent.getStringExtra("surveyName");
        if( stringExtra == null )
        {
            new MaterialDialog.Builder(this)
                    .title(R.string.survey_activity_no_questions_title)
                    .content(R.string.survey_activity_no_questions_content)
                    .positiveText(android.R.string.ok)
                    .onAny(new MaterialDialog.SingleButtonCallback()
                    {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which)
                        {
                            finish();
                        }
                    })
                    .show();
            // Stops setup here; the dialog button, via onAny, is what finishes the activity.
            return;
        }

        // The package name may be null and is passed to SurveyUI unchanged.
        final String stringExtra2 = intent.getStringExtra("packageName");
        final RelativeLayout questionsContainer = findViewById(R.id.question_container);
        final Survey survey = new Survey(stringExtra);
        survey.getSurvey(this, new ISurveyCallback()
        {
            @Override
            public void failedToGetSurvey()
            {
                finish();
            }

            @Override
            public void gotSurvey(final SurveyEntry surveyEntry)
            {
                // The submission field is what gets logged as the survey's ID.
                Log.d(SurveyActivity.TAG, "Survey received! ID: " + surveyEntry.submission);
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The instance is not kept by this activity; only its cancel callback
                        // reaches back, closing the screen.
                        new SurveyUI(SurveyActivity.this, stringExtra, stringExtra2, questionsContainer, surveyEntry, new ISurveyUICallbacks()
                        {
                            @Override
                            public void cancel()
                            {
                                finish();
                            }
                        });
                    }
                });
            }

            @Override
            public void invalidSurvey()
            {
                finish();
            }
        });
    }
}
