/*
 * Shows a pull-to-refresh list of alert places fetched through PortalApiImpl, with a coloured
 * indicator per row and a button to add a place. onViewCreated creates the list and the adapter
 * that wraps it. loadData then fetches on a background thread, hands the new list to the UI
 * thread, clears the refresh spinner and runs its callback. Last, it shows or hides the add button
 * against the quota. The host must be a PortalActivity, whose forceRefresh flag decides whether
 * onResume reloads and which receives row and add-button clicks.
 */
package com.evtavo.hdportal.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.evtavo.hdportal.PortalApiImpl
import com.evtavo.hdportal.activities.PortalActivity
import com.evtavo.hdportal.models.mynetwork.PWPList.PWP
import org.jetbrains.anko.doAsync
import com.evtavo.hdportal.R

class PortalAlertsFragment: Fragment() {

    lateinit var items:ArrayList<PWP>
    lateinit var adapter: AlertAdapter
    lateinit var callback:PortalActivity

    private val statusMessages = HashMap<Int,String>()

    init {
        statusMessages[0]="No known network issues"
        statusMessages[1]="There are known network issues nearby that could affect your service."
        statusMessages[2]="There are known network issues close to your location that could affect your service."
        statusMessages[3]="Our network does not cover this area."
        statusMessages[4]="Our network does not cover this area."
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // This cast throws when the host activity is not a PortalActivity, so the fragment can
        // only be attached to one.
        callback = activity as PortalActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_alerts, container, false)
    }

    override fun onResume() {
        super.onResume()
        callback.updateTitle(R.string.title_alerts)

        // onResume also follows the first onViewCreated, so with forceRefresh set the first
        // display starts both the normal load and a forced one.
        if(callback.forceRefresh) {
            loadData(true){}
        }    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        this.items = ArrayList()

        // The adapter wraps this same list, so loadData refills it in place instead of assigning a
        // new one.
        adapter = AlertAdapter(context!!, items)
        view.findViewById<ListView>(R.id.lv_alerts).adapter = adapter

        view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            refreshItems()
        }

        // The first load passes false, while pull-to-refresh and onResume pass true.
        loadData(false){}

        view.findViewById<FloatingActionButton>(R.id.addPlaceFab).setOnClickListener {
            _onAddAlertClick(it)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun refreshItems() {
        // The callback runs on the background thread after the fetch, whether it failed or not;
        // setRefreshing itself posts to the UI thread.
        loadData(true){
            setRefreshing(false)
        }
    }

    private fun loadData(forceRefresh:Boolean, callback: () -> Unit) {

        // Without a context no API object can be built, so the load is skipped.
        if(context ==null) return

        val api = PortalApiImpl(context!!)

        doAsync {
            try {
                setRefreshing(true)

                val list = api.getMnPwpList(forceRefresh)

                requireActivity().runOnUiThread {
                    // Existing items are replaced, not merged, so a repeated load leaves no
                    // duplicates. The adapter wraps this list, so it changes on the UI thread only.
                    items.clear()

                    list.data.forEach { device ->
                        items.add(device)
                    }

                    adapter.notifyDataSetInvalidated()
                }

            } catch (e: Exception) {
                // Toasts need the UI thread; this block runs on a background thread
                activity?.runOnUiThread {
                    Toast.makeText(context, "An error occurred, please try again", Toast.LENGTH_LONG).show()
                }
            }

            // This runs after both the success and the error path, so the spinner always stops.
            setRefreshing(false)

            callback()

            try {
                // A failed quota fetch is only printed and leaves the button as it was. With 3
                // items and a quota of 3 the button is hidden; with 2 it shows.
                val maxQuota = api.getQuota()

                // Only offer adding another place while under the quota; items is read on the UI
                // thread, after the list posted above has filled it.
                requireActivity().runOnUiThread {
                    view?.findViewById<FloatingActionButton>(R.id.addPlaceFab)?.visibility =
                        if (items.size < maxQuota) View.VISIBLE else View.GONE
                }
            } catch (e: Exception){
                e.printStackTrace()
            }

        }
    }

    private fun setRefreshing(refreshing:Boolean) {
        // requireActivity throws if the fragment is no longer attached. view is null once the view
        // is destroyed, and the update is then skipped.
        requireActivity().runOnUiThread {
            view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = refreshing
        }
    }

    private fun _onAddAlertClick(view: View) {
        (activity as PortalActivity).onAddAlertPlace()
    }

    inner class AlertAdapter(context: Context, items: List<PWP>): ArrayAdapter<PWP>(context,0, items) {

        override fun getView(position: Int, cv: View?, parent: ViewGroup): View {

            // Recycled rows are reused, so every field and the listener below must be set on each
            // call.
            val view = cv ?: LayoutInflater.from(context).inflate(R.layout.list_item_alert, parent, false)

            // A null item returns the row as it is, unfilled.
            val item = getItem(position)?:return view

            view.findViewById<TextView>(R.id.tv_alert_name).text = item.name
            view.findViewById<TextView>(R.id.tv_alert_status).text = item.outage_heading_txt

            // 0 is green, 1 amber, 2 blue, and 3 or above red. A negative status sets nothing, so
            // a recycled row keeps its old colour.
            if(item.led_status == 0){
                view.findViewById<ImageView>(R.id.iv_alert_led).setBackgroundResource(R.drawable.portal_led_green)
            } else if(item.led_status == 1){
                view.findViewById<ImageView>(R.id.iv_alert_led).setBackgroundResource(R.drawable.portal_led_amber)
            } else if(item.led_status == 2){
                view.findViewById<ImageView>(R.id.iv_alert_led).setBackgroundResource(R.drawable.portal_led_blue)
            } else if(item.led_status >= 3){
                view.findViewById<ImageView>(R.id.iv_alert_led).setBackgroundResource(R.drawable.portal_led_red)
            }

            // The listener is reset on every bind so that a recycled row opens its current item.
            view.setOnClickListener {
                _onItemClick(item, it)
            }

            return view
        }

        private fun _onItemClick(model: PWP, view: View) {
            (activity as PortalActivity).onPwpDetails(model.id, model.outage_heading_txt, model.outage_message_txt)
        }

    }
}
