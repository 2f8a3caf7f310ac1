/*
 * Shows one record's details: a static map with a marker, a list of label/value rows, a message
 * thread and a colored status banner. Subclasses supply the data by implementing ready. It is
 * called with false once the map is ready, and with true on swipe-to-refresh, where its done
 * callback stops the spinner. The add methods and clear only change the items and messages
 * buffers, and updateView rebuilds both containers from them on the UI thread. setLocation relies
 * on the map, so it must run only after onMapReady has assigned it.
 */
package com.evtavo.hdportal.fragments

import android.content.Context
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.evtavo.hdportal.R
import com.evtavo.hdportal.ui.FromMessageComponent

abstract class PortalDetails : androidx.fragment.app.Fragment(), OnMapReadyCallback {
    /**
     * Detail rows in insertion order; the second value is a String or an Int, matching the two
     * addDetail overloads.
     */
    val items = ArrayList<Pair<String, Any>>()
    val messages = ArrayList<Message>()
    /**
     * Assigned only in onMapReady; reading it earlier, for example through setLocation, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var map: GoogleMap

    override fun onCreateView(
        inflater: android.view.LayoutInflater,
        container: android.view.ViewGroup?,
        savedInstanceState: android.os.Bundle?
    ): android.view.View {
        return inflater.inflate(R.layout.fragment_incident, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()   // call the superclass first
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        // Gestures are off, so the map acts as a fixed preview that only setLocation moves.
        map.uiSettings.setAllGesturesEnabled(false)
        // First load passes false with an empty callback, since no refresh spinner is showing yet.
        ready(false) {
        }

    }

    /**
     * Only empties the buffers; rows already on screen stay until the next updateView.
     */
    fun clear() {
        items.clear()
        messages.clear()
    }

    override fun onViewCreated(view: android.view.View, savedInstanceState: android.os.Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast requires the inflated layout to hold a SupportMapFragment child with id map;
        // onMapReady is called back once the map loads.
        val mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
        val fragment = this
        view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            refreshPortal(fragment, view)
        }
    }

    private fun refreshPortal(portal: PortalDetails, view: View) {
        // The done callback hides the swipe spinner, so a subclass that never calls it leaves the
        // spinner running.
        portal.ready(true) {
            view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        }
    }

    /**
     * refresh is false for the initial load and true for a user pull-to-refresh; done should be
     * invoked when loading finishes.
     */
    abstract fun ready(refresh: Boolean, done: () -> Unit)

    fun setLocation(location: LatLng) {
        // Zoom level 14 centers the camera on the location.
        val cameraUpdate = CameraUpdateFactory.newLatLngZoom(location, 14f)
        requireActivity().runOnUiThread {
            map.moveCamera(cameraUpdate)
        }
        val marker = BitmapDescriptorFactory.fromResource(R.drawable.marker_icon)
        // This is posted after the camera move, so the two run in that order; markers added by
        // earlier calls are not removed here.
        requireActivity().runOnUiThread {
            map.addMarker(
                MarkerOptions().position(location).icon(marker)
            )
        }
    }

    fun addDetail(label: String, value: String) {
        items.add(Pair(label, value))
    }

    fun addDetail(label: String, value: Int) {
        items.add(Pair(label, value))
    }

    fun addMessage(message: Message) {
        messages.add(message)
    }

    fun updateView() {
        // Each of the three blocks below reads the buffers when it runs, not when updateView is
        // called; they run in order, first clearing both containers, then adding details, then
        // messages.
        val mainLayout = view ?: return // If view not ready, do nothing
        requireActivity().runOnUiThread {
            mainLayout.findViewById<LinearLayout>(R.id.detailsContainer).removeAllViews()
            mainLayout.findViewById<LinearLayout>(R.id.messagesContainer).removeAllViews()
        }
        requireActivity().runOnUiThread {
            // Update the Details
            items.forEach { item ->
                val view = createDetailView(item)
                view?.let {
                    mainLayout.findViewById<LinearLayout>(R.id.detailsContainer).addView(it)
                }
            }
        }
        requireActivity().runOnUiThread {
            // Update the messages
            messages.forEach { message ->
                val view = createMessageView(message)
                mainLayout.findViewById<LinearLayout>(R.id.messagesContainer).addView(view)
            }
        }
    }

    /**
     * Returns null once the fragment's view is gone. The root view is passed as parent only for
     * layout params, with attachToRoot false, so the caller adds the row.
     */
    private fun createDetailView(item: Pair<String, Any>): View? {
        if (view == null) return null

        val view = LayoutInflater.from(context)
            .inflate(
                R.layout.fragment_incident_item,
                this.view as ViewGroup, // or another valid parent
                false
            )
        // Set the key (always String)
        view.findViewById<TextView>(R.id.itemName).text = item.first
        // Set the value based on type
        if (item.second is String) {
            view.findViewById<TextView>(R.id.itemValue).text = item.second as String
        } else if (item.second is Int) {
            // Int values hide the value text, so ("Priority", 3) shows just the label "Priority".
            view.findViewById<TextView>(R.id.itemValue).visibility = View.GONE
        }
        return view

    }

    /**
     * Picks a layout by message subtype; an unknown subtype gives null, which the messages loop
     * passes straight to addView.
     */
    private fun createMessageView(item: Message): View? {

        val view = when (item) {
            is ToMessage -> {
                val v = LayoutInflater.from(context).inflate(
                    R.layout.fragment_incident_to_msg,
                    this.view as ViewGroup, // or another valid parent
                    false
                )
                // HTML is parsed with compact mode on API 24 and above, and with the
                // single-argument legacy call below that.
                v.findViewById<TextView>(R.id.msgContent).text = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(item.message, Html.FROM_HTML_MODE_COMPACT) else Html.fromHtml(item.message)
                v.findViewById<TextView>(R.id.toMsgFrom).text =
                    "Acme Mobile"
                v.findViewById<TextView>(R.id.toMsgTimestamp).text =
                    item.timestamp.substring(0, item.timestamp.lastIndexOf(" "))
                v
            }

            is FromMessage -> {
                val v = LayoutInflater.from(context).inflate(
                    R.layout.fragment_incident_from_message,
                    this.view as ViewGroup, // or another valid parent
                    false
                )
                val fromMessage = v.findViewById<FromMessageComponent>(R.id.msgContent)
                // Structured messages fill the component from label/value pairs, while
                // FromMessageKmp below sets a single top text instead.
                fromMessage.setList(item.list)
                fromMessage.setTimestamp(
                    item.timestamp.substring(
                        0,
                        item.timestamp.lastIndexOf(" ")
                    )
                )
                v
            }
            is FromMessageKmp -> {
                val v = LayoutInflater.from(context).inflate(
                    R.layout.fragment_incident_from_message,
                    this.view as ViewGroup, // or another valid parent
                    false
                )
                val fromMessage = v.findViewById<FromMessageComponent>(R.id.msgContent)
                fromMessage.setTopMessage(item.text)
                fromMessage.setTimestamp(
                    item.timestamp.substring(
                        0,
                        item.timestamp.lastIndexOf(" ")
                    )
                )
                v
            }
            else -> null

        }
        return view
    }



    /**
     * Inner classes keep a reference to the enclosing fragment, so messages can only be built from
     * a PortalDetails instance.
     */
    open inner class Message()
    inner class ToMessage(val message: String, val timestamp: String) : Message()
    inner class FromMessage(val list: List<Pair<String, String>>, val timestamp: String) :
        Message()
    inner class FromMessageKmp(val text: String, val timestamp: String) : Message()

    /**
     * Maps a numeric source code to a display label, and several codes share a label: 45, 46, 30
     * and 40 all give "Customer Service Agent". Any unlisted code, for example 99, returns an
     * empty string.
     */
    fun renderSource(app_type: Int): String {
        return when (app_type) {
            46, 45 -> {
                "Customer Service Agent"
            }
            30 -> {
                "Customer Service Agent"
            }
            130 -> {
                "Mobile App"
            }
            25, 20 -> {
                "Status Checker"
            }
            10 -> {
                "Coverage Checker"
            }
            40 -> {
                "Customer Service Agent"
            }
            else -> {
                ""
            }
        }
    }

    fun setStatusMessage(header: String, message: String, idx: Int?) {
        requireActivity().runOnUiThread {
            // A null idx leaves the banner untouched.
            idx?.let {
                // The view is checked inside the posted block because the fragment may lose its
                // view before the block runs.
                val mainLayout = view ?: return@runOnUiThread // If view not ready, do nothing
                mainLayout.findViewById<LinearLayout>(R.id.status_message).visibility = View.VISIBLE
                mainLayout.findViewById<TextView>(R.id.statusHeader).text = header
                mainLayout.findViewById<TextView>(R.id.statusTitle).text = message
                val activity = activity as Context
                // 0, 1 and 2 choose critical, warning and info colors; any other idx shows the new
                // text but keeps whatever colors were set before.
                when (idx){
                    0 -> {
                        mainLayout.findViewById<TextView>(R.id.statusHeader).setTextColor(ContextCompat.getColor(activity, com.evtavo.hdportal.R.color.status_critical_text))
                        mainLayout.findViewById<TextView>(R.id.statusTitle).setTextColor(ContextCompat.getColor(activity, com.evtavo.hdportal.R.color.status_critical_text))
                        mainLayout.findViewById<LinearLayout>(R.id.status_message).setBackgroundColor(ContextCompat.getColor(activity, com.evtavo.hdportal.R.color.status_critical))
                    }
                    1 ->{
                        mainLayout.findViewById<TextView>(R.id.statusHeader).setTextColor(ContextCompat.getColor(activity, com.evtavo.hdportal.R.color.status_warning_text))
                        mainLayout.findViewById<TextView>(R.id.statusTitle).setTextColor(ContextCompat.getColor(activity, com.evtavo.hdportal.R.color.status_warning_text))
                        mainLayout.findViewById<LinearLayout>(R.id.status_message).setBackgroundColor(ContextCompat.getColor(activity, com.evtavo.hdportal.R.color.status_warning))
                    }
                    2 ->{
                        mainLayout.findViewById<TextView>(R.id.statusHeader).setTextColor(ContextCompat.getColor(activity, com.evtavo.hdportal.R.color.status_info_text))
                        mainLayout.findViewById<TextView>(R.id.statusTitle).setTextColor(ContextCompat.getColor(activity, com.evtavo.hdportal.R.color.status_info_text))
                        mainLayout.findViewById<LinearLayout>(R.id.status_message).setBackgroundColor(ContextCompat.getColor(activity, com.evtavo.hdportal.R.color.status_info))
                    }
                }
            }
        }
    }
}
