/*
 * Looks up a survey test by ID in the app config, then either broadcasts it locally or asks the
 * user on screen whether to open it. For a background request, requestTest sends a local broadcast
 * carrying the test type, and BaseActivity's survey receiver listens for that action. For a
 * foreground request, it calls showDialog directly. showDialog needs an activity that implements
 * SurveyTestHandler, whose openSurveyTest runs when the user answers Yes. If no config entry
 * matches, user-initiated requests get a notice dialog and automatic ones are dropped silently.
 */
package com.evtavo.hdmeasure;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.evtavo.hdmeasure.models.Config;

import java.util.List;

public class SurveyTest
{
    /**
     * Foreground request: uses this activity for any unavailable dialog, and shows the
     * survey dialog on this activity.
     */
    public static void requestTest(Activity activity, String testId, boolean isUserTest)
    {
        requestTest(activity, activity, testId, isUserTest, false);
    }

    /**
     * Automatic requests that find no test end here with no feedback; only user-initiated ones see
     * the failure dialog.
     */
    private static void showUnavailableDialog(Context context, boolean isUserTest)
    {
        if( !isUserTest )
        {
            return;
        }
        new MaterialDialog.Builder(context)
                .title(context.getString(R.string.survey_test_failed_title))
                .content(context.getString(R.string.survey_test_failed_content))
                .positiveText(android.R.string.ok)
                .show();
    }

    /**
     * Gates the non-user dialog, which is shown in an overlay window type rather than attached to
     * the activity.
     */
    private static boolean canDrawOverlays(Context context)
    {
        return Settings.canDrawOverlays(context);
    }

    /**
     * The context is used for the broadcast and the failure dialog, and the activity only for a
     * foreground dialog. A background caller can therefore pass a null activity. The first entry
     * whose ID matches wins.
     */
    public static void requestTest(Activity activity, Context context, String testId, boolean isUserTest, boolean isBackground)
    {
        Config config = HDMeasure.getConfig();
        List<Config.SurveyTest> surveyTests = config.getSurveyTests();
        if( surveyTests != null )
        {
            for( Config.SurveyTest surveyTest : surveyTests )
            {
                // The match is case-sensitive, and a null testId never matches, so it falls
                // through to the unavailable path.
                if( surveyTest.getTestId().equals(testId) )
                {
                    if( isBackground )
                    {
                        // The action string and the extra key must stay identical to the filter
                        // and the getStringExtra key in BaseActivity's survey receiver, or the
                        // broadcast is never picked up.
                        Intent intent = new Intent("com.evtavo.action.ACTION_SURVEY_TEST");
                        intent.putExtra("com.evtavo.extras.EXTRA_TEST_TYPE", surveyTest.getTestType());
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                    else
                    {
                        // A foreground request with no activity shows nothing at all, not even the
                        // unavailable dialog, because the return below still runs.
                        if( activity != null )
                        {
                            showDialog(activity, surveyTest.getTestType(), isUserTest);
                        }
                    }
                    // Returning here keeps a found test from also reaching the unavailable dialog
                    // after the loop.
                    return;
                }
            }
        }
        showUnavailableDialog(context, isUserTest);
    }

    /**
     * showDialog builds this callback only after confirming that the activity implements
     * SurveyTestHandler, so the cast holds.
     */
    private static void onSurveyDialogPositive(Activity activity, String testType, MaterialDialog dialog, DialogAction which)
    {
        ((SurveyTestHandler)activity).openSurveyTest(testType);
    }

    /**
     * Does nothing if the activity is not a SurveyTestHandler. It also does nothing for a non-user
     * test when overlay permission is missing. The dialog can only be closed through Yes or No.
     */
    public static void showDialog(Activity activity, String testType, boolean isUserTest)
    {
        if( !(activity instanceof SurveyTestHandler) )
        {
            return;
        }
        if( isUserTest || canDrawOverlays(activity) )
        {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                    .title(activity.getString(R.string.survey_dialog_title))
                    .content(activity.getString(R.string.survey_dialog_content))
                    .positiveText("Yes")
                    .negativeText("No")
                    .cancelable(false)
                    .onPositive((dialog, which) -> onSurveyDialogPositive(activity, testType, dialog, which));
            // User tests attach to the activity window. Others use an overlay window so they can
            // appear over other apps, which is why overlay permission was required above.
            if( isUserTest )
            {
                builder.show();
            }
            else
            {
                builder.theme(Theme.LIGHT);
                MaterialDialog dialog = builder.build();
                // Android 8.0 and later require TYPE_APPLICATION_OVERLAY for app overlay windows;
                // older releases use TYPE_PHONE.
                dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE);
                // Stops the overlay window from being resized or moved when a soft keyboard
                // appears.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                dialog.show();
            }
        }
    }

    /**
     * Implemented by activities that can launch a survey; it receives the test type when the user
     * answers Yes.
     */
    public interface SurveyTestHandler
    {
        void openSurveyTest(String testType);
    }
}
