/*
 * Schedules and cancels broadcasts to receiver classes through AlarmManager. registerExactAlarm
 * records each alarm through AlarmDataManager and puts the returned row id in the intent. With a
 * non-zero delay it schedules a wake-up at now plus delay, and with a zero delay it broadcasts at
 * once. cancelPendingAlarm finds an alarm again by rebuilding an intent for the same receiver
 * class with the same request code, so that pair must match what was used at registration.
 */
package com.evtavo.hdmeasure.helpers;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.evtavo.hdmeasure.data.AlarmDataManager;
import com.evtavo.hdmeasure.testrun.Utils;

public class ReceiverHelper {

  private static final String TAG = "ReceiverHelper";

  /**
   * PendingIntent matching ignores extras, so an intent carrying only the receiver class matches
   * the one that was registered with extras. That PendingIntent is then cancelled both on its own
   * and in AlarmManager.
   */
  public static void cancelPendingAlarm(Context context, Class receiver, int requestCode) {
    Intent intent = new Intent(context, receiver);
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    pendingIntent.cancel();
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (alarmManager == null) return;
    alarmManager.cancel(pendingIntent);
  }

  public static void registerExactAlarm(Context context, Class receiver, int requestCode, long delay, String reason, Integer trigger){
    // Overload that passes no options bundle.
    registerExactAlarm(context, receiver, requestCode, delay, reason, trigger, null);
  }
  /**
   * Creates a pending intent for passing to the alarm manager
   */
  @SuppressLint("StaticFieldLeak")
  public static void registerExactAlarm(Context context, Class receiver, int requestCode, long delay, String reason, Integer trigger, Bundle options) {
    Log.d("ReceieverHelper", reason);
    AlarmDataManager dataManager = new AlarmDataManager(context);
    SharedPreferences prefs = PreferenceHelper.getPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    Intent intent = new Intent(context, receiver);
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    if (alarmManager == null) {
      return;
    }
    // Wall-clock trigger time, e.g. a delay of 60000 ms fires one minute from now. It is computed
    // once, so the stored record, the preferences and the alarm all use the same value.
    long alarmTime = System.currentTimeMillis() + delay;
    // Only request code 20 also records its trigger and set times in preferences and passes reason
    // to the receiver as an extra.
    if(requestCode == 20){
      editor.putLong("alarmTriggerTime", alarmTime);
      editor.putLong("alarmSetTime", System.currentTimeMillis());
      intent.putExtra("Reason", reason);
    }
    try {
      // The receiver gets the id of the record written here through the alarmId extra.
      long id = dataManager.insert(Utils.getDateTime(true, alarmTime), reason);
      intent.putExtra("alarmId", id);
      intent.putExtra("options", options);
      if(trigger != null){
        intent.putExtra("trigger", trigger);
        if(trigger == 160){
          //Forces it to do the test.
          intent.putExtra("forceTest", true);
        }
      }
      // Only a non-zero delay goes through AlarmManager, with RTC_WAKEUP to wake the device at the
      // wall-clock time. A zero delay sends the same intent, extras included, right away.
      if (delay != 0) {
        PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pending);
      } else {
        Log.d(TAG, "Sending broadcast immediately");
        context.sendBroadcast(intent);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Applying in finally keeps the request-code-20 preference writes even when the insert or
      // the scheduling throws. The earlier return for a missing AlarmManager happens before any
      // write is staged.
      editor.apply();
    }
  }
}
