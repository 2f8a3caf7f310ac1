package com.evtavo.hdmeasure.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.evtavo.hdmeasure.HDMeasure;
import com.evtavo.hdmeasure.service.ActiveMonitorService;

/**
 * This is broadcast by the system when the user unlocks the device after having it locked; the
 * expectation is that the user is looking at the UI at that point. This is different from
 * Intent.ACTION_SCREEN_ON which is broadcast even if the order to turn on the screen was
 * programmatic.
 */
public class UserPresentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Measurements must be enabled. From Android 8 on, nothing is started here.
        if (HDMeasure.isMeasurementsEnabled(context)
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // background service starts are restricted from Android 8 on
            context.startService(new Intent(context, ActiveMonitorService.class));
        }
    }
}
