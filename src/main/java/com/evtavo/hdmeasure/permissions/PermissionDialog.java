package com.evtavo.hdmeasure.permissions;

import android.Manifest;
import android.app.Activity;
import android.os.Build;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import com.evtavo.hdmeasure.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the permissions measurements need before they are turned on: location (and, from
 * Android 10, location in the background, asked for on its own once location is granted) and the
 * phone state. A dialog says what is needed; the groups are then requested one after another.
 * When every group is granted, the callback runs; a refused group shows its "required" dialog,
 * which leads to the app's settings page. With everything already granted the callback runs at once.
 * The host activity must pass its permission results to onRequestPermissionsResult.
 */
public class PermissionDialog {

    public interface Callback {
        void enabled();
    }

    // Request codes of the groups; 0 is left to the host (TestSettingsActivity's file import).
    private static final int LOCATION_ID = 101;
    private static final int BACKGROUND_LOCATION_ID = 102;
    private static final int PHONE_ID = 103;

    private final Callback callback;
    private final List<Permission> groups = new ArrayList<>();

    public PermissionDialog(Activity activity, Callback callback) {
        this.callback = callback;

        groups.add(new Permission(activity, LOCATION_ID,
                activity.getString(R.string.permission_location_title),
                android.R.drawable.ic_menu_mylocation,
                activity.getString(R.string.permission_location_description),
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            groups.add(new Permission(activity, BACKGROUND_LOCATION_ID,
                    activity.getString(R.string.permission_background_location_title),
                    android.R.drawable.ic_menu_mylocation,
                    activity.getString(R.string.permission_background_location_description),
                    new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION}));
        }
        groups.add(new Permission(activity, PHONE_ID,
                activity.getString(R.string.permission_phone_title),
                android.R.drawable.ic_menu_call,
                activity.getString(R.string.permission_phone_description),
                new String[] {Manifest.permission.READ_PHONE_STATE}));

        StringBuilder missing = new StringBuilder();
        for (Permission group : groups) {
            if (!group.isGranted()) {
                missing.append("\n\n").append(group.getText()).append(": ").append(group.getDescription());
            }
        }
        if (missing.length() == 0) {
            callback.enabled();
            return;
        }

        new MaterialDialog.Builder(activity)
                .title(R.string.permission_dialog_title)
                .content(activity.getString(R.string.permission_dialog_content) + missing)
                .theme(Theme.LIGHT)
                .positiveText(R.string.permission_dialog_continue)
                .negativeText(android.R.string.cancel)
                .onPositive((dialog, which) -> requestNext())
                .show();
    }

    /**
     * Goes on to the next group when the one asked for was granted.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (Permission group : groups) {
            if (group.getId() == requestCode) {
                if (group.isGranted()) {
                    requestNext();
                } else {
                    group.showRequiredDialog();
                }
                return;
            }
        }
    }

    private void requestNext() {
        for (Permission group : groups) {
            if (!group.isGranted()) {
                group.requestPermission();
                return;
            }
        }
        callback.enabled();
    }
}
