/*
 * Posts and cancels the app's status-bar notifications: battery, data quota, survey and app update
 * prompts, each under a fixed notification id (2, 1, 4 and 6), so posting again replaces the
 * earlier one and clearNotification can remove it by that id. Battery and data-quota prompts go
 * through showNotification. showNotification returns early until HDMeasure.isReady is set, puts
 * the tap intent on a back stack under TestSettingsActivity and posts on the channel from
 * ensureChannel. The survey prompt first resolves the app label and a survey name, then posts only
 * from the gotSurvey callback. The update prompt is also gated on isReady but builds its
 * notification directly.
 */
package com.evtavo.hdmeasure.helpers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.evtavo.hdmeasure.HDMeasure;
import com.evtavo.hdmeasure.activities.TestSettingsActivity;
import com.evtavo.hdmeasure.models.survey.SurveyEntry;
import com.evtavo.hdmeasure.receivers.SurveyReceiver;
import com.evtavo.hdmeasure.survey.ISurveyCallback;
import com.evtavo.hdmeasure.survey.Survey;

import com.evtavo.hdmeasure.R;

/**
 * A helper for creating notifications
 */

public class NotificationHelper {


  private static void showNotification(Context context, int id, Intent intent, int smallIcon, String title, String message) {
    if (!HDMeasure.isReady) return;
    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
    // The parents of TestSettingsActivity go beneath the tap intent, so Back from the opened
    // screen walks up through them. Request code 0 with FLAG_UPDATE_CURRENT makes calls with a
    // matching intent share one PendingIntent, and the newest extras overwrite older ones.
    stackBuilder.addParentStack(TestSettingsActivity.class);

    // Adds the Intent to the top of the stack
    stackBuilder.addNextIntent(intent);
    // Gets a PendingIntent containing the entire back stack
    PendingIntent resultPendingIntent =
        stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    // The channel is registered before the builder uses its id, because on API 26 and later a
    // notification on a channel that does not exist is not shown.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ensureChannel(context));
    builder.setContentIntent(resultPendingIntent)
        .setSmallIcon(smallIcon)
        .setContentTitle(title)
        .setContentText(message)
        .setStyle(new NotificationCompat.BigTextStyle()
        .bigText(message));

    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Posting under an id that is already showing replaces that notification instead of adding a
    // second one.
    notificationManager.notify(id, builder.build());
  }

  /**
   * On API 26 and later, registers the shared GENERAL channel, titled with the notification_title
   * string at default importance, and returns its id. Registering a channel that already exists
   * does not create a duplicate, so this runs before every post. Below API 26 nothing is
   * registered and the id only goes to the builder.
   */
  private static String ensureChannel(Context context) {
    String channelId = "GENERAL";
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      nm.createNotificationChannel(new NotificationChannel(channelId, context.getString(R.string.notification_title), NotificationManager.IMPORTANCE_DEFAULT));
    }
    return channelId;
  }

  public static void batteryNotification(Context context) {
    // Switching to the application context keeps the intent and PendingIntent from referencing the
    // caller's context.
    context = context.getApplicationContext();

    Intent notifyIntent = new Intent(context, TestSettingsActivity.class);
    // Skips posting when an activity PendingIntent with request code 2 already exists for this
    // intent.
    if (isNotificationVisible(context, 2, notifyIntent)) {
      return;
    }
    String message = context.getString(R.string.battery_notification);
    showNotification(context, 2, notifyIntent, R.drawable.notification_icon, context.getString(R.string.notification_title), message);
  }


  /**
   * Removes whatever is showing under id, e.g. 1 for the data-quota prompt or 2 for the battery
   * prompt; an id with nothing showing is ignored.
   */
  public static void clearNotification(Context context, int id) {
    NotificationManager notMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    notMgr.cancel(id);
  }


  public static void dataQuotaNotification(Context context) {
    SharedPreferences prefs = PreferenceHelper.getPreferences(context);
    // The preference defaults to true, so the prompt is posted unless the data limit has been
    // switched off.
    boolean enabled = prefs.getBoolean(context.getString(R.string.key_use_data_limit), true);
    if (!enabled) {
      return;
    }
    context = context.getApplicationContext();

    String message = context.getString(R.string.data_quota_notification);

    Intent notifyIntent = new Intent(context, TestSettingsActivity.class);
    showNotification(context, 1, notifyIntent, R.drawable.notification_icon, context.getString(R.string.notification_title), message);
  }


  /**
   * FLAG_NO_CREATE makes getActivity return null instead of creating a PendingIntent. The result
   * therefore only reports whether one already exists for this request code and an intent that
   * matches by action, data and component, with extras ignored.
   */
  public static boolean isNotificationVisible(Context context, int requestCode, Intent intent) {
    PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
    return pendingIntent != null;
  }


  public static void surveyNotification(Context context, String packageName, long appUsageId) {
    // message, c and intent are final because the anonymous callback below captures them.
    final StringBuilder message = new StringBuilder();
    final Context c = context;
    String appName = null;
    try {
      PackageManager pm = context.getPackageManager();
      ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
      // A lookup failure leaves appName null, and the method returns.
      appName = pm.getApplicationLabel(ai).toString();
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (appName == null) return;
    message.append(context.getString(R.string.survey_notification, appName, context.getString(R.string.survey_notification_arg)));
    // Tapping sends this broadcast to SurveyReceiver, carrying the package name and usage id.
    final Intent intent = new Intent(context, SurveyReceiver.class);
    intent.putExtra("extra_package", packageName);
    intent.putExtra("app_usage_id", appUsageId);

    String surveyName = SurveyReceiver.getSurveyName(packageName);
    // A package without a survey name gets no notification.
    if (surveyName == null) return;
    Survey survey = new Survey(surveyName);

    // failedToGetSurvey and invalidSurvey have empty bodies, so either outcome posts nothing.
    survey.getSurvey(c, new ISurveyCallback() {
      @Override
      public void failedToGetSurvey() {

      }

      @Override
      public void invalidSurvey() {

      }

      @Override
      public void gotSurvey(SurveyEntry surveyEntry) {
        // Request code 0 with FLAG_UPDATE_CURRENT lets a newer survey prompt replace the extras of
        // one still pending, so a tap delivers the latest package and usage id.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // This prompt uses the SURVEYS channel id rather than the one from ensureChannel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(c, "SURVEYS");

        builder.setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.survey_notification_icon)
            .setContentTitle(c.getString(R.string.notification_title))
            .setContentText(message.toString())
            .setAutoCancel(true)
            .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(message.toString()));

        NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 4 with auto-cancel: the prompt disappears once tapped, and a new survey prompt
        // replaces an unanswered one.
        notificationManager.notify(4, builder.build());
      }
    });


  }


  public static void updateAppNotification(Context context, String version) {
    if (!HDMeasure.isReady) return;
    // Tapping opens the launch activity of the package named in the string literal.
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, context.getPackageManager().getLaunchIntentForPackage("io.crash.air"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ensureChannel(context));

    builder.setContentIntent(pendingIntent)
        .setSmallIcon(HDMeasure.appIcon)
        .setContentTitle(context.getString(R.string.notification_title))
        .setContentText(context.getString(R.string.update_app_notification, version))
        .setAutoCancel(true);

    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    // Id 6 with auto-cancel, so a later update prompt replaces this one, and tapping removes it.
    notificationManager.notify(6, builder.build());
  }


}
