/*
 * Keeps a protection flag and a PIN in private shared preferences and runs one check against them.
 * It uses a fingerprint scan when the device has fingerprint hardware, a secure lock screen and
 * enrolled fingerprints, and otherwise a dialog with four one-character PIN boxes. In that dialog,
 * key listeners chain the boxes: focus moves forward when a box holds one character and back on
 * delete, and the fourth box's listener decides the outcome. Callers learn the result only through
 * the success callback, and toggling protection changes the stored flag and PIN as a side effect.
 */
package com.evtavo.hdportal.helpers

import android.app.KeyguardManager
import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.easyfingerprint.EasyFingerPrint
import com.evtavo.hdportal.R

class SecurityHelper(context: Context) {

    /**
     * Both properties below read and write this file on every access; apply() writes in the
     * background, but later reads through these preferences see the new value at once.
     */
    private val prefs = context.getSharedPreferences("securityManager", Context.MODE_PRIVATE)

    var protected : Boolean
        get() = prefs.getBoolean("protectedExperience", false)
        set(value) = prefs.edit().putBoolean("protectedExperience", value).apply()

    /**
     * Null means no PIN is stored, both by default and after protection is turned off through the
     * PIN dialog.
     */
    var protectedPin: String?
        get() = prefs.getString("protectedPin", null)
        set(value) = prefs.edit().putString("protectedPin", value).apply()

    /**
     * state is the caller's view of whether protection is on, and stateChange asks to toggle it;
     * with stateChange false only verification happens. success gets true on a passed check and
     * false on fingerprint error or Cancel, while a wrong PIN only shows the error text and leaves
     * the dialog open.
     */
    fun protectionDialog(
        activity: AppCompatActivity,
        state: Boolean,
        stateChange: Boolean,
        success: (Boolean) -> Unit
    ) {

        // For example, state = true with stateChange = true gives the turn-off text; only the
        // fingerprint prompt shows this text.
        val desc = if(stateChange) {
            if (state)
                "Turn off protection of data in My Experience"
            else
                "Turn on protection of data in My Experience"
        } else "Fingerprint is required to access My Experience"

        val fingerprint = FingerprintManagerCompat.from(activity)
        val keyguard = activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager?

        if(fingerprint.isHardwareDetected && keyguard?.isKeyguardSecure!! && fingerprint.hasEnrolledFingerprints()) {
            EasyFingerPrint(activity).setTittle("Validate fingerprint").setSubTittle("").setDescription(desc).setListern(object : EasyFingerPrint.ResultFingerPrintListern {
                    override fun onSucess(cryptoObject: FingerprintManagerCompat.CryptoObject?) {
                        // The fingerprint path flips the flag from the passed state, not from the
                        // stored value, and stores no PIN.
                        if (stateChange)
                            protected = !state

                        success(true)
                    }

                    override fun onError(mensage: String, code: Int) {
                        success(false)
                    }
            }).startScan()
        } else {
            // pinConfirm holds the first complete entry and pin the second; the key listeners
            // below capture both, so they live as long as the dialog.
            var pinConfirm: String? = null
            var pin: String? = null

            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            // Not cancelable, so back or an outside tap can't close it; it ends only through
            // Cancel or a matching PIN.
            val dialog = MaterialDialog.Builder(activity)
                .title("Enter PIN")
                .customView(R.layout.pin_dialog, false)
                .cancelable(false)
                .negativeText("Cancel")
                .onNegative(
                    { dialog: MaterialDialog, action: DialogAction ->
                        imm.hideSoftInputFromWindow(dialog.view.windowToken, 0)
                        success(false)
                    }
                )
                .show()

            dialog.view.findViewById<EditText>(R.id.pin_first_num).requestFocus()
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)

            // Each listener acts only on key release, after the EditText has handled the press,
            // because press events return false. Once the first box holds one character, for
            // example after typing 7, focus moves to the second box; otherwise the release is
            // consumed.
            val firstCallback : (View, Int, KeyEvent) -> Boolean = {_, _, event ->
                if(event.action != KeyEvent.ACTION_UP) {
                    false
                }
                else if(dialog.view.findViewById<EditText>(R.id.pin_first_num).text.toString().length == 1) {
                    dialog.view.findViewById<EditText>(R.id.pin_second_num).requestFocus()
                    false
                }
                else
                    true
            }

            dialog.view.findViewById<EditText>(R.id.pin_first_num).setOnKeyListener(firstCallback)

            val secondCallback : (View, Int, KeyEvent) -> Boolean = {_, code, event ->
                if(event.action != KeyEvent.ACTION_UP) {
                    false
                }
                else {

                    // The press has already removed this box's character, so moving focus back
                    // lets the next delete clear the previous box.
                    if(code == KeyEvent.KEYCODE_DEL)
                        dialog.view.findViewById<EditText>(R.id.pin_first_num).requestFocus()

                    if(dialog.view.findViewById<EditText>(R.id.pin_second_num).text.toString().length == 1) {
                        dialog.view.findViewById<EditText>(R.id.pin_third_num).requestFocus()
                        false
                    }
                    else
                        true
                }
            }

            dialog.view.findViewById<EditText>(R.id.pin_second_num).setOnKeyListener(secondCallback)

            val thirdCallback : (View, Int, KeyEvent) -> Boolean = {_, code, event ->
                if(event.action != KeyEvent.ACTION_UP) {
                    false
                }
                else {

                    if(code == KeyEvent.KEYCODE_DEL)
                        dialog.view.findViewById<EditText>(R.id.pin_second_num).requestFocus()

                    if(dialog.view.findViewById<EditText>(R.id.pin_third_num).text.toString().length == 1) {
                        dialog.view.findViewById<EditText>(R.id.pin_fourth_num).requestFocus()
                        false
                    }
                    else
                        true
                }
            }

            dialog.view.findViewById<EditText>(R.id.pin_third_num).setOnKeyListener(thirdCallback)

            val fourthCallback : (View, Int, KeyEvent) -> Boolean = {_, code, event ->
                if(event.action != KeyEvent.ACTION_UP) {
                    false
                }
                else {
                    if (code == KeyEvent.KEYCODE_DEL)
                        dialog.view.findViewById<EditText>(R.id.pin_third_num).requestFocus()

                    if(dialog.view.findViewById<EditText>(R.id.pin_fourth_num).text.toString().length == 1) {
                        // The boxes are joined in order, so 1, 2, 3, 4 gives "1234".
                        pinConfirm = dialog.view.findViewById<EditText>(R.id.pin_first_num).text.toString() + dialog.view.findViewById<EditText>(R.id.pin_second_num).text.toString() + dialog.view.findViewById<EditText>(R.id.pin_third_num).text.toString() + dialog.view.findViewById<EditText>(R.id.pin_fourth_num).text.toString()
                        // The mode comes from stateChange and the stored flag, not from state.
                        // Turning protection on asks for the PIN twice, while turning it off and
                        // plain access compare against the stored PIN.
                        if (stateChange && !protected) {
                            // The boxes are cleared and focus restarts at the first, so the same
                            // four fields take the confirmation entry.
                            dialog.view.findViewById<EditText>(R.id.pin_first_num).setText("")
                            dialog.view.findViewById<EditText>(R.id.pin_second_num).setText("")
                            dialog.view.findViewById<EditText>(R.id.pin_third_num).setText("")
                            dialog.view.findViewById<EditText>(R.id.pin_fourth_num).setText("")
                            dialog.view.findViewById<EditText>(R.id.pin_first_num).requestFocus()
                            dialog.setTitle("Confirm PIN")

                            // Second entry: the PIN is compared with the first entry
                            val finalCallback : (View, Int, KeyEvent) -> Boolean = {_, code, event ->
                                if(event.action != KeyEvent.ACTION_UP) {
                                    false
                                }
                                else {
                                    if (code == KeyEvent.KEYCODE_DEL)
                                        dialog.view.findViewById<EditText>(R.id.pin_third_num).requestFocus()

                                    // Unlike the first entry, the boxes are joined on every key
                                    // release in the fourth box, whatever its length, and compared
                                    // with pinConfirm.
                                    pin = dialog.view.findViewById<EditText>(R.id.pin_first_num).text.toString() +
                                            dialog.view.findViewById<EditText>(R.id.pin_second_num).text.toString() +
                                            dialog.view.findViewById<EditText>(R.id.pin_third_num).text.toString() +
                                            dialog.view.findViewById<EditText>(R.id.pin_fourth_num).text.toString()

                                    if (pin == pinConfirm) {
                                        Toast.makeText(activity, "Confirmed", Toast.LENGTH_SHORT).show()
                                        // Protection is stored as on together with the confirmed
                                        // PIN.
                                        protected = true
                                        protectedPin = pin
                                        // The keyboard is hidden with the dialog's window token
                                        // before the dialog is cancelled.
                                        imm.hideSoftInputFromWindow(dialog.view.windowToken, 0)
                                        dialog.cancel()
                                        success(true)
                                    } else {
                                        // On a mismatch pinConfirm is kept, so only the second
                                        // entry is retried.
                                        dialog.view.findViewById<TextView>(R.id.pinError).visibility = View.VISIBLE
                                    }
                                    false
                                }
                            }
                            // This replaces fourthCallback, so later releases in the fourth box
                            // run the confirmation check instead of capturing a new first entry.
                            dialog.view.findViewById<EditText>(R.id.pin_fourth_num).setOnKeyListener(finalCallback)
                            false
                        }
                        else if(stateChange && protected) {
                            // Turning protection off needs the stored PIN, and a match clears the
                            // PIN as well as the flag.
                            if(pinConfirm == protectedPin) {
                                protected = false
                                protectedPin = null
                                imm.hideSoftInputFromWindow(dialog.view.windowToken, 0)
                                dialog.cancel()
                                success(true)
                            }
                            else
                                dialog.view.findViewById<TextView>(R.id.pinError).visibility = View.VISIBLE
                            false
                        }
                        else {
                            // Plain access check: nothing stored changes, and success(true)
                            // follows a match.
                            if(pinConfirm == protectedPin) {
                                imm.hideSoftInputFromWindow(dialog.view.windowToken, 0)
                                dialog.cancel()
                                success(true)
                            }
                            else
                                dialog.view.findViewById<TextView>(R.id.pinError).visibility = View.VISIBLE
                            false
                        }
                    }
                    else
                        true
                }
            }

            // The other three listeners only move focus; this one alone reads the full PIN and
            // settles the result.
            dialog.view.findViewById<EditText>(R.id.pin_fourth_num).setOnKeyListener(fourthCallback)
        }
    }
}
