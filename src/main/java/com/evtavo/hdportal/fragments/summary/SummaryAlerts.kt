/*
 * Builds a summary card that lists each entry of a fetched PWP list as a row with a coloured LED,
 * plus a count shown against a quota. getView inflates the layout, resets items, keeps the root
 * and starts a load at once; the one-argument loadData reuses that stored root later. Loading
 * fetches the list and quota on a background thread, then on the UI thread stores the list,
 * refills items and rebuilds the rows through populateList. The manage button does nothing until a
 * load has succeeded.
 */
package com.evtavo.hdportal.fragments.summary

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.evtavo.hdportal.PortalApiImpl
import com.evtavo.hdportal.activities.PortalActivityCallback
import com.evtavo.hdportal.models.mynetwork.PWPList

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.sdk27.coroutines.onClick

import com.evtavo.hdportal.R

class SummaryAlerts(private val context: Context, stringRes: Int, imgRes: Int, private val callback: PortalActivityCallback, requiresSignin : Boolean) : SummaryBase(requiresSignin, stringRes, imgRes) {
    /**
     * Set only after a successful load; the manage button passes it on and ignores clicks while it
     * is still null.
     */
    private var pwpList : PWPList? = null
    /**
     * Created in getView, so populateList and loadData need getView to have run first.
     */
    lateinit var items : ArrayList<PWPList.PWP>

    private var rootView: View? = null

    override fun onClick() {

    }

    override fun refresh() {

    }

    /**
     * Clears the container before adding rows, so repeated loads replace the rows instead of
     * appending duplicates.
     */
    fun populateList(rootView: View) {
        val fragmentContainer = rootView.findViewById<LinearLayout>(R.id.alerts_list)
        fragmentContainer.removeAllViews()

        // Each row is inflated with attachToRoot false, so it joins the list only through the
        // addView call below.
        items.forEach { event ->
            // create an items row and insert information from the current entry

            val item =
                LayoutInflater.from(context).inflate(R.layout.alert_item, rootView as ViewGroup, false)
            item.findViewById<TextView>(R.id.pwp_name).text = event.name

            // Status 0 is green, 1 amber, 2 red, and any value from 3 up is black, so a status of
            // 7 shows black; a negative value matches no branch and the row keeps its layout
            // background.
            when (event.led_status) {
                0 -> {
                    item.findViewById<ImageView>(R.id.led_image).setBackgroundResource(R.drawable.portal_led_green)
                }
                1 -> {
                    item.findViewById<ImageView>(R.id.led_image).setBackgroundResource(R.drawable.portal_led_amber)
                }
                2 -> {
                    item.findViewById<ImageView>(R.id.led_image).setBackgroundResource(R.drawable.portal_led_red)
                }
                in 3..Integer.MAX_VALUE -> {
                    item.findViewById<ImageView>(R.id.led_image).setBackgroundResource(R.drawable.portal_led_black)
                }
            }

            fragmentContainer.addView(item)
        }
    }

    override fun getView(parent: ViewGroup): View {
        val root = LayoutInflater.from(context).inflate(R.layout.summary_alerts, parent, false)
        items = ArrayList()
        rootView = root

        val alertsButton = root.findViewById<Button>(R.id.alert_manage)

        alertsButton.onClick {
            if(pwpList != null) {
                this@SummaryAlerts.callback.onManageAlerts(this@SummaryAlerts.pwpList!!)
            }
        }

        // No completion callback is needed for this first load.
        loadData(root, null)

        return root
    }

    /**
     * If getView has not run yet there is nothing to fill, but done is still called so the caller
     * is not left waiting.
     */
    override fun loadData(done: (() -> Unit)?) {
        val view = rootView
        if(view != null) {
            loadData(view, done)
        }
        else {
            done?.invoke()
        }
    }

    fun loadData(view : View, done: (() -> Unit)?) {
        val portalApi = PortalApiImpl(this.context)

        doAsync {
            try {
                val mnPwpList = portalApi.getMnPwpList(true)
                val quota = portalApi.getQuota()
                // Both requests finish before the switch to the UI thread, so a failure in either
                // one skips the whole update.
                context.runOnUiThread {

                    pwpList = mnPwpList

                    items.clear()

                    val alertText = view.findViewById<TextView>(R.id.alerts_count)
                    // With 3 entries and a quota of 10, the alerts_quota string is formatted with
                    // 3 and 10.
                    alertText.text = context.getString(R.string.alerts_quota, mnPwpList.data.size, quota)

                    mnPwpList.data.forEach {
                        items.add(it)
                    }

                    populateList(view)

                    // The card becomes visible only after a successful load.
                    view.visibility = View.VISIBLE
                }

            } catch (exception: Exception) {
                exception.printStackTrace()

                context.runOnUiThread {
                    Toast.makeText(context, "An error occurred, please try again", Toast.LENGTH_LONG).show()
                }
            } finally {
                // Runs on the background thread after success or failure, so it can run before the
                // posted UI update has been applied.
                done?.invoke()
            }
            Log.d("PortalSummary", "PWP list done")
        }
    }
}
