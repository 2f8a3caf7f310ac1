/*
 * Turns a geofence exit into a scheduled test run. An event that carries an error is logged and
 * dropped, and any transition other than exit is ignored. On an exit it asks ReceiverHelper to
 * register an exact alarm aimed at RunTestReceiver, passing 10 and 0, the label "test - geofence
 * exit" and test id 70.
 */
package com.evtavo.hdmeasure.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.evtavo.hdmeasure.helpers.ReceiverHelper;
import com.evtavo.hdmeasure.receivers.RunTestReceiver;

/**
 * Listens for geofence events.
 */
public class GeofenceIntentService  extends BroadcastReceiver {
  private static final String TAG = GeofenceIntentService.class.getSimpleName();

  @Override
  public void onReceive(final Context context, final Intent intent) {
    final GeofencingEvent event = GeofencingEvent.fromIntent(intent);
    if (event.hasError()) {
      final String errorMsg = GeofenceStatusCodes.getStatusCodeString(event.getErrorCode());
      Log.e(TAG, "Geofence error: " + errorMsg);
      return;
    }

    final int transition = event.getGeofenceTransition();
    // The transition code is logged before the alarm is registered.
    if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
      Log.d(TAG, "Received geo fence update: " + transition);

          int testId = 70;
          StringBuilder id = new StringBuilder().append("test").append(" - ").append("geofence").append(" ").append("exit");
      ReceiverHelper.registerExactAlarm(context, RunTestReceiver.class, 10, 0, id.toString(), testId);
        }


    }

}
