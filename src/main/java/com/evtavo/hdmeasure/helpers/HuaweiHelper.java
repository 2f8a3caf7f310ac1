package com.evtavo.hdmeasure.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.afollestad.materialdialogs.MaterialDialog;

import com.evtavo.hdmeasure.R;

/**
 * Huawei phones stop background apps unless they are listed as protected, which stops the
 * measurements; the user is sent to the vendor's list to add the app.
 */
public class HuaweiHelper {

    public static boolean isHuaweiDevice(Context context) {
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Opens Huawei's protected apps list, or this app's system settings page where the phone has
     * no such list.
     */
    public static void huaweiProtectedApps(Activity activity) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivity(details);
        }
    }

    /** On a Huawei phone, asks the user to list the app as protected, through huaweiProtectedApps. */
    public static void ifHuaweiAlert(Context context) {
        if (!isHuaweiDevice(context) || !(context instanceof Activity)) {
            return;
        }
        new MaterialDialog.Builder(context)
                .title(R.string.huawei_alert_title)
                .content(R.string.huawei_alert_content)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive((dialog, which) -> huaweiProtectedApps((Activity) context))
                .show();
    }
}
