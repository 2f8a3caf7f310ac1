/*
 * Wraps a group of Android runtime permissions that share one request code. It can check whether
 * every one of them is granted, ask the system for them, and, once they have been refused, show a
 * dialog that opens this app's system settings page. `granted` is a snapshot taken from
 * `isGranted` at construction and does not refresh by itself. `id` is passed both to the
 * permission request and to the settings activity launch, so callers can match either result
 * callback to this object.
 */
package com.evtavo.hdmeasure.permissions

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme

open class Permission @JvmOverloads constructor(
        context: Activity,
        val id: Int,
        val text: String,
        val image: Int,
        val description: String,
        val permissions: Array<String>
) {
    private var activity: Activity = context

    var granted = false

    init {
        granted = isGranted
    }

    open val isGranted: Boolean
        get() = if (permissions == null) false else !permissions.any { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_DENIED }


    open fun requestPermission() {
        if (permissions != null) ActivityCompat.requestPermissions(activity, permissions, id)
    }

    open fun showRequiredDialog() {
        var description = "This permission is required, you must enable it through the settings page" +
                "\nClick 'Permissions' then scroll down to permissions and enable " + text + "."
        // Fine location adds an extra line to the message, because the user must also pick precise
        // rather than approximate location.
        if (permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
            description += "\nPlease choose precise location."
        MaterialDialog.Builder(activity)
                .title(text)
                .content(description)
                .theme(Theme.LIGHT)
                .positiveText("Permissions")
                .onPositive { dialog, which ->
                    // Open this app's details page in the system settings
                    val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    // The "package" scheme URI selects this app's own details page for the
                    // settings action.
                    val uri: Uri = Uri.fromParts("package", activity.packageName, null)
                    intent.data = uri
                    activity.startActivityForResult(intent, id)
                }
                .show()
    }

    protected fun getActivity(): Activity {
        return activity
    }

}
