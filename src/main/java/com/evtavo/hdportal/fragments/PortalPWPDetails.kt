/*
 * Shows the details screen for one watch point: its map location, detail rows, LED status icon and
 * message thread. Data is loaded on a background thread when the base class calls ready, and
 * update rebuilds every row from the first entry of the response. While the fragment is resumed it
 * gives the host PortalActivity its delete and edit actions, and it withdraws them again on pause.
 * Both actions need name and pwpid, which exist only after a load has finished.
 */
package com.evtavo.hdportal.fragments

import android.content.Context
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.github.kittinunf.fuel.core.FuelError
import com.google.android.gms.maps.model.LatLng
import com.evtavo.hdportal.PortalApiImpl
import com.evtavo.hdportal.activities.PortalActivity
import com.evtavo.hdportal.models.mynetwork.WatchPointEvents
import kotlin.properties.Delegates
import org.jetbrains.anko.doAsync
import com.evtavo.hdportal.R

class PortalPWPDetails : PortalDetails() {

    companion object

    /**
     * Maps a status code to a drawable. For example, 0 gives green, 1 amber, 2 red, and 3, 4 or
     * any other value black. A null status gives red, not black.
     */
    fun renderLedStatus(led_status:Int?):Int{
        return if(led_status != null)
            when(led_status){
                0 -> R.drawable.portal_led_green
                1 -> R.drawable.portal_led_amber
                3 -> R.drawable.portal_led_black
                2 -> R.drawable.portal_led_red
                4 -> R.drawable.portal_led_black
                else -> R.drawable.portal_led_black

            }

        else
            R.drawable.portal_led_red
    }

    // Store the ID of the chosen MNWP
    var pwpid:Int by Delegates.notNull()

    // Store the name of the chosen MNWP
    var name:String? = null
        /**
         * This is null until update has run, so both dialog listeners do nothing before the first
         * load completes.
         */
        private set

    lateinit var callback:PortalActivity

    /**
     * The cast throws if the host activity is not a PortalActivity.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        callback = activity as PortalActivity
    }

    /**
     * Clearing both listeners stops the activity from opening dialogs for this fragment while it
     * is not in front.
     */
    override fun onPause() {
        super.onPause()
        callback.setOnDeleteListener(null)
        callback.setOnEditListener(null)
    }

    override fun onResume() {
        super.onResume()
        // Asks for confirmation, then deletes on a background thread. Only a FuelError is caught,
        // and it shows a toast.
        callback.setOnDeleteListener{
            this@PortalPWPDetails.context?.apply {
                if(name != null) {
                    MaterialDialog.Builder(this)
                            .content("Are you sure you want to delete \"$name\"?")
                            .positiveText("Yes")
                            .negativeText("No")
                            .onPositive { _, _ ->
                                this@PortalPWPDetails.doAsync {
                                    // Runs in the background. The refresh flag and back navigation
                                    // happen only after the delete has finished.
                                    try {
                                        PortalApiImpl(activity as Context).delete(pwpid, "pwp")
                                        // Setting forceRefresh before going back lets the previous
                                        // screen know it must reload.
                                        requireActivity().runOnUiThread {
                                            (activity as PortalActivity).forceRefresh = true
                                            callback.onBackPressed()
                                        }
                                    }
                                    catch (e: FuelError) {
                                        requireActivity().runOnUiThread {
                                            Toast.makeText(requireActivity(),
                                                    "An error occurred, please try again",
                                                    Toast.LENGTH_SHORT)
                                                    .show()
                                        }
                                    }
                                }
                            }
                            .show()

                }
            }
        }

        callback.setOnEditListener {
            this@PortalPWPDetails.context?.apply {
                if(name != null) {
                    MaterialDialog.Builder(this)
                            .content("Enter a new name for \"$name\"")
                            .input(null, null) { _, _ ->

                            }
                            .positiveText("Done")
                            .negativeText("Cancel")
                            .onPositive { dialog, _ ->
                                val newName = dialog.inputEditText!!.text.toString()
                                this@PortalPWPDetails.doAsync{
                                    try {
                                        PortalApiImpl(activity as Context).editPwp(pwpid, newName)
                                        // Reloads with refresh set to true so the rows show the
                                        // renamed data. update also resets the title on the UI
                                        // thread.
                                        update(PortalApiImpl(this@apply).getMnWpEvents(pwpid, true))

                                        (activity as PortalActivity).forceRefresh = true

                                        requireActivity().runOnUiThread {
                                            callback.updateTitle(newName)
                                        }
                                    }
                                    catch (e: FuelError) {
                                        requireActivity().runOnUiThread {
                                            Toast.makeText(requireActivity(),
                                                    "An error occurred, please try again",
                                                    Toast.LENGTH_SHORT)
                                                    .show()
                                        }

                                    }
                                }
                            }
                            .show()

                }
            }
        }

    }

    /**
     * Calls done after the try/catch, so it runs on the background thread whether or not the load
     * succeeded.
     */
    private fun loadData(refresh: Boolean, done: () -> Unit) {
        context?.apply {

            val api = PortalApiImpl(this)
            // Both strings are read on the calling thread before the background work starts. A
            // missing arguments bundle throws here.
            val argHeaderTxt = arguments!!.get("argHeaderTxt") as String
            val argMsgTxt = arguments!!.get("argMsgTxt") as String
            this@PortalPWPDetails.doAsync {
                try {
                    // Store arguments


                    pwpid = arguments!!.get("argId") as Int

                    val data = api.getMnWpEvents(pwpid, refresh)

                    update(data)
                    // Takes the LED status from the first entry, just as update does.
                    setStatusMessage(argHeaderTxt, argMsgTxt,data.owps[0].led_status)

                }


                catch (e: Exception) {
                    // Any failure, including an empty owps list, is logged and shown as a toast on
                    // the UI thread.
                    requireActivity().runOnUiThread{
                        e.printStackTrace()
                        Toast.makeText(this@apply, "Error occurred", Toast.LENGTH_LONG).show()
                    }

                }
                done()
            }
        }
    }

    override fun ready(refresh: Boolean, done: () -> Unit) {
        loadData(refresh, done)
    }

    /**
     * Must run after pwpid is known. It is called from background threads, so only the title
     * change is posted to the UI thread. An empty owps list throws.
     */
    fun update(response: WatchPointEvents) {
        clear()
        setLocation(LatLng(response.owps[0].point.lat, response.owps[0].point.lon))

        addDetail(getString(R.string.portal_location), getString(R.string.portal_id_num,response.owps[0].id))
        name = response.owps[0].name
        requireActivity().runOnUiThread{
            callback.updateTitle(name!!)
        }
        addDetail(getString(R.string.portal_street_address), response.owps[0].address)
        // Cuts the text at its last space, so "a b c" becomes "a b". If there is no space,
        // lastIndexOf returns -1 and substring throws.
        addDetail(getString(R.string.portal_place_alert_submitted), response.owps[0].timestamp.substring(0,response.owps[0].timestamp.lastIndexOf(" ")))
        addDetail(getString(R.string.portal_place_alert_last_status_check_on), response.owps[0].last_checked.substring(0,response.owps[0].last_checked.lastIndexOf(" ")))
        // Passes a drawable resource id, not text, as the value of this detail.
        addDetail(getString(R.string.portal_place_alert_current_status), renderLedStatus(response.owps[0].led_status))
        // Add outgoing message
        addMessage(FromMessageKmp("Alert Place Request Submitted\n"+response.owps[0].address, response.owps[0].created))

        // Add pre-existing messages
        for(msg in response.messages) {
            // Incoming messages are added after the outgoing request message, in the order they
            // appear in the response.
            addMessage(ToMessage(msg.message_data.message,
                    msg.message_data.timestamp))
        }

        // Called last, once clear and all the adds are done, so the rebuilt list is shown in one
        // pass.
        updateView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
