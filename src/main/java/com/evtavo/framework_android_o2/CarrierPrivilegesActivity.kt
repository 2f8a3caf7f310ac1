/*
 * Activity with four buttons, each running one telephony operation and reporting through the
 * status text view, logcat, toasts or a dialog. The privilege button shows privilege and SIM
 * identity. The APN button lists rows from the telephony carriers provider in a dialog. The config
 * button sends a carrier config change notice. The IMS button appends the VoLTE and VoWiFi
 * settings. onCreate must run first: it fills the lateinit binding and sets outputView, which both
 * point at the same carrierStatusText view. It also routes every click through companion functions
 * that call back into the activity's private methods.
 */
package com.evtavo.framework_android_o2

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Telephony.Carriers
import android.telephony.CarrierConfigManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.telephony.ims.ImsManager
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.evtavo.hdmeasure.activities.BaseActivity
import com.evtavo.framework_android_o2.databinding.ActivityCarrierPrivilegesBinding

/**
 *  A simple utility Activity to demonstrate operations which require carrier privileges:
 *
 *   - IMS Access (for checking VoLTE/WFC status of the device)
 *   - Reading the carrier APNs (default/internet and IMS)
 *   - Triggering a carrier configuration update
 *
 */
class CarrierPrivilegesActivity : BaseActivity() {

    /**
     * Assigned in onCreate before any listener is attached, so click handlers can read it
     * directly.
     */
    private lateinit var binding: ActivityCarrierPrivilegesBinding
    /**
     * Null until onCreate sets it to binding.carrierStatusText; checkImsStatus writes through this
     * reference rather than through binding.
     */
    private var outputView: TextView? = null


    /**
     * Check IMS status (requires carrier privileges)
     */
    private fun checkImsStatus() {
        // ImsManager is only available from API level 30.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return

        // Failures in service lookup or manager creation land in the outer catch, which only logs
        // and shows no toast.
        try {
            val imsManager = getSystemService(ImsManager::class.java) as ImsManager
            // Uses the default data subscription, while triggerCarrierConfigUpdate uses the
            // default subscription id; the two can differ on multi-SIM devices.
            val subId = SubscriptionManager.getDefaultDataSubscriptionId()
            val imsMmTelManager = imsManager.getImsMmTelManager(subId)

            // Only a SecurityException while reading the two settings produces a toast; any other
            // exception passes to the outer catch.
            try {
                val message = "VoLTE Enabled: ${imsMmTelManager.isAdvancedCallingSettingEnabled}\n" +
                        "VoWiFi Enabled: ${imsMmTelManager.isVoWiFiSettingEnabled}"
                // Appends after a blank line, so repeated clicks stack results below whatever the
                // view already shows.
                outputView!!.append("\n\n$message") // Append to existing text
                Log.d("DEBUG", message)
            } catch (ex: SecurityException) {
                Log.w("DEBUG", "IMS access not allowed for third-party apps", ex)
                Toast.makeText(this, "Error checking IMS status", Toast.LENGTH_SHORT).show()
            }

        } catch (e: Exception) {
            Log.e("DEBUG", "Error checking IMS status", e)
        }
    }

    /**
     * Retrieve telephony details about the device to support operations which might
     * require carrier privileges.
     */
    private fun showCarrierPrivilegeStatus() {
        // Below API 28 the method does nothing at all, not even a message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val tm = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
            val hasCarrierPrivileges = tm.hasCarrierPrivileges()


            // Four lines; the last has no trailing newline, so a later IMS append starts after
            // exactly one blank line.
            val status = StringBuilder().apply {
                append("Carrier Privileges: $hasCarrierPrivileges\n")
                append("Carrier ID: ${tm.simCarrierId}\n")
                append("GID1: ${tm.groupIdLevel1}\n")
                append("Sim CarrierIdName: ${tm.simCarrierIdName}")
            }


            // Replaces the text, so IMS lines appended earlier are cleared; this is the only place
            // in the file that makes the view visible.
            binding.carrierStatusText.apply {
                visibility = View.VISIBLE
                text = status.toString()
            }

            Log.d("DEBUG", status.toString())
        }
    }

    /**
     * Reads the current row by column name, so the cursor must already sit on a row, as loadApns'
     * moveToNext loop ensures. Each record ends with "---".
     */
    private fun formatApnRecord(cursor: Cursor): String {
        return buildString {
            append("Name: ${cursor.getString(cursor.getColumnIndex("name"))}\n")
            append("APN: ${cursor.getString(cursor.getColumnIndex("apn"))}\n")
            append("Type: ${cursor.getString(cursor.getColumnIndex("type"))}\n")
            append("MCC: ${cursor.getString(cursor.getColumnIndex("mcc"))}\n")
            append("MNC: ${cursor.getString(cursor.getColumnIndex("mnc"))}\n")

            // Only show carrier_id on API 29+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Carrier ID is read as an int, and only on API 29 and above.
                append("Carrier ID: ${cursor.getInt(cursor.getColumnIndex(Carriers.CARRIER_ID))}\n")
            }


            // Only show GID if exists
            cursor.getString(cursor.getColumnIndex("mvno_match_data"))
                    ?.takeIf { !it.isEmpty() }
                    ?.also { append("GID: $it\n") }


            append("Protocol: ${cursor.getString(cursor.getColumnIndex("protocol"))}\n")

            // Together with the extra newline loadApns appends, this leaves a blank line between
            // records.
            append("---\n")
        }
    }

    /**
     * Runs two independent queries on the same URI, and LIKE with % matches substrings. A row with
     * type "default,supl,ims" therefore matches both %default% and %ims% and is listed in both
     * sections.
     */
    private fun loadApns() {
        try {
            val resolver = this.contentResolver
            val apnUri = Uri.parse("content://telephony/carriers")

            val dialogMessage = buildString {
                // Query Internet APNs
                append("=== DEFAULT/INTERNET APNs ===\n")
                // A null cursor leaves the section header with no records under it.
                resolver.query(
                        apnUri,
                        null,
                        "(type LIKE ? OR type LIKE ?)",
                        arrayOf("%default%", "%internet%"),
                        null
                )?.let { cursor ->
                    while (cursor.moveToNext()) {
                        append(formatApnRecord(cursor))
                        append("\n")
                    }
                    // Closed only after the loop has read every row.
                    cursor.close()
                }

                // Query IMS APNs
                append("\n=== IMS APNs ===\n")
                resolver.query(
                        apnUri,
                        null,
                        "type LIKE ?",
                        arrayOf("%ims%"),
                        null
                )?.let { cursor ->
                    while (cursor.moveToNext()) {
                        append(formatApnRecord(cursor))
                        append("\n")
                    }
                    cursor.close()
                }
            }

            // The full text is logged before the dialog is shown.
            Log.d("APN_TEST", dialogMessage)
            // Show the result in a dialog
            showApnDialog(dialogMessage)
        } catch (e: Exception) {
            // An exception from either query or from formatting skips the dialog entirely and
            // shows only the exception message.
            Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The OK button has no listener, so pressing it just dismisses the dialog.
     */
    private fun showApnDialog(apnMessage: String) {
        AlertDialog.Builder(this)
                .setTitle("APN Information")
                .setMessage(apnMessage)
                .setPositiveButton("OK", null)
                .show()
    }


    /**
     * Below API 28 nothing happens. Otherwise the notify call is made only after
     * hasCarrierPrivileges returns true, and a toast reports either outcome.
     */
    private fun triggerCarrierConfigUpdate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val tm = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
            if (tm.hasCarrierPrivileges()) {
                val configManager =
                        getSystemService(CARRIER_CONFIG_SERVICE) as CarrierConfigManager
                configManager.notifyConfigChangedForSubId(SubscriptionManager.getDefaultSubscriptionId())
                Toast.makeText(this, "Config update triggered", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "No carrier privileges", Toast.LENGTH_SHORT).show()
            }
        }

    }

    /**
     * The binding must be inflated before the listeners are attached, because every handler
     * reaches the views through it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCarrierPrivilegesBinding.inflate(layoutInflater)

        binding.apply {
            setContentView(root)
            outputView = carrierStatusText

            // The companion functions have no instance, so each lambda passes the activity
            // explicitly; the clicked view is passed along but never read.
            checkPrivilegesButton.setOnClickListener { onPrivilegeStatusClick(this@CarrierPrivilegesActivity, it) }
            apnButton.setOnClickListener { onApnClick(this@CarrierPrivilegesActivity, it) }
            configUpdateButton.setOnClickListener { onConfigClick(this@CarrierPrivilegesActivity, it) }
            imsStatusButton.setOnClickListener { onImsClick(this@CarrierPrivilegesActivity, it) }
        }
    }

    private companion object {

        /**
         * Without READ_PHONE_STATE this returns silently, with no permission request and no
         * message.
         */
        private fun onPrivilegeStatusClick(context: CarrierPrivilegesActivity, v: View?) {
            // Check if we have the READ_PHONE_STATE permission before checking privileges.
            if (ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.READ_PHONE_STATE
                    ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }

            context.showCarrierPrivilegeStatus()
        }

        private fun onApnClick(context: CarrierPrivilegesActivity, v: View?) {
            // Delegates directly to the activity method.
            context.loadApns()
        }

        private fun onConfigClick(context: CarrierPrivilegesActivity, v: View?) {
            context.triggerCarrierConfigUpdate()
        }

        private fun onImsClick(context: CarrierPrivilegesActivity, v: View?) {
            context.checkImsStatus()
        }
    }
}
