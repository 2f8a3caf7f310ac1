/*
 * Lets the user geocode a typed address, preview the first match on a map, pick a place name and
 * submit it as an alert place. A search runs off the main thread and stores `response` and
 * `latlng`, then shows the result on the UI thread and calls `addMap`. `addMap` attaches a map
 * once, and `onMapReady` or later calls place the marker. Submitting reads the same stored first
 * result. `request` posts it as JSON and either shows a mapped error and re-enables the button, or
 * calls `setForceRefresh(true)` and goes back.
 */
package com.evtavo.hdportal.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.github.kittinunf.fuel.core.FuelError
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.evtavo.hdportal.PortalApi
import com.evtavo.hdportal.PortalApiImpl
import com.evtavo.hdportal.activities.PortalActivity
import com.evtavo.hdportal.models.mynetwork.GeocodeResponse
import org.jetbrains.anko.doAsync
import org.json.simple.JSONObject
import com.evtavo.hdportal.R
import java.io.IOException

class PortalAlertsAddFragment : Fragment(), OnMapReadyCallback {

    /**
     * Assigned in `onActivityCreated`; `onSearchClicked` reads it, so it must be set before the
     * first search.
     */
    lateinit var api: PortalApi
    /**
     * Stays null until `onMapReady`; `addMap` uses this to decide whether a map fragment still has
     * to be created.
     */
    private var map: GoogleMap? = null
    /**
     * Coordinates of the first geocode result, read by `onMapReady`, `addMap` and the `point`
     * field of the submitted JSON.
     */
    var latlng: LatLng? = null
    private var marker: Marker? = null
    /**
     * Kept so that submit sends the same first result that the search displayed.
     */
    var response: GeocodeResponse? = null
    /**
     * Raw text captured when Search is pressed, sent later as `address_searched`.
     */
    private var address: String? = null
    /**
     * Order matters: spinner positions 0–2 index this list in `getName`, and position 2 ("Other")
     * reveals the custom name input.
     */
    private val placeTypes = listOf("Home", "Work", "Other")


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        api = PortalApiImpl(activity!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_alerts_add, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.searchButton).setOnClickListener({
            isDown ->
            onSearchClicked(view, isDown)
        })
        val adapter = ArrayAdapter(
            context!!, // Context
            android.R.layout.simple_spinner_item, // Layout
            placeTypes // Items
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val spinner = view.findViewById<Spinner>(R.id.placeSpinner)
        spinner.adapter = adapter
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Position 2 is "Other", which needs a typed name. `GONE` hides the input for the
                // other choices and removes its space from the layout.
                if(position == 2) {
                    requireView().findViewById<EditText>(R.id.customNameInput).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<EditText>(R.id.customNameInput).visibility = View.GONE
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
        view.findViewById<Button>(R.id.submitButton).setOnClickListener({
            clicked ->
            onSubmitClicked(clicked)
        })
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        // Covers a search that finished before the map was ready: the saved location is drawn now.
        if(latlng != null) {
            showLocation(latlng!!)
        }
    }

    private fun showLocation(latlng: LatLng) {
        val update = CameraUpdateFactory.newLatLngZoom(latlng, 14f)
        map?.moveCamera(update)
        // Removing the previous marker keeps one marker on the map after repeated searches.
        marker?.remove()

        marker = map?.addMarker(MarkerOptions().position(latlng))
    }

    fun addMap() {
        // The first call adds a `SupportMapFragment` to `mapContainer` and waits for `onMapReady`.
        // Later calls reuse the existing map and just move the camera and marker.
        if (map == null) {
            val mapFragment = SupportMapFragment()
            val fragmentTransaction = childFragmentManager.beginTransaction()
            fragmentTransaction.add(R.id.mapContainer, mapFragment)
            fragmentTransaction.commit()
            mapFragment.getMapAsync(this)
            mapFragment.view?.isClickable = false
        } else {
            latlng?.let { showLocation(it) }
        }
    }

    /**
     * Codes missing from the table fall back to the default text. For example, 1015 gives "Unknown
     * error during creation".
     */
    fun getErrorMessage(errno: Int): String {
        return mapOf<Int, String>(
            0 to "Unknown quota error",
            10 to "Organisation error",
            20 to "Organisation quota error",
            30 to "Alert place user quota error",
            40 to "One-time Watchpoint quota error",
            1000 to "Unknown",
            1010 to "You already have an alert for that place",
            1020 to "No watchpoint owner specified",
            1030 to "Keep Me Posted updates unauthorised",
            1040 to "Keep Me Posted organisation error",
            1050 to "Invalid user contact details",
            1060 to "Insufficient permissions",
            1070 to "Captcha verification failed",
            1080 to "Form validation error",
            1090 to "Invalid watchpoint created",
            1100 to "Network issue error",
            1110 to "Keep Me Posted config error"
        )[errno] ?: "Unknown error during creation"
    }

    private fun onSearchClicked(view: View, isDown: View) {
        address = view.findViewById<EditText>(R.id.addressInput).text.toString()
        // The geocode call runs on a background thread. All view changes are posted back through
        // `runOnUiThread`.
        doAsync {
            try {
                response = api.geocode(view.findViewById<EditText>(R.id.addressInput).text.toString())
                requireActivity().runOnUiThread {
                    if (response!!.search_results.isEmpty()) {
                        val toast = Toast.makeText(requireActivity(), "Could not find location", Toast.LENGTH_SHORT)
                        toast.show()

                    } else {
                        requireView().findViewById<LinearLayout>(R.id.resultLayout).visibility = View.VISIBLE
                        // The first result's `id` is shown as the resolved address.
                        requireView().findViewById<TextView>(R.id.resultText).text = response!!.search_results[0].id
                        latlng = LatLng(response!!.search_results[0].point.lat, response!!.search_results[0].point.lon)
                        addMap()
                    }
                }
            } catch (e: IOException) {
                // Only `IOException` is caught here, and the user gets no message for it.
                e.printStackTrace()
            }
        }
    }

    private fun onSubmitClicked(view: View) {
        val name = getName()
        // Only a blank custom "Other" name, or no selection, can produce an empty name here.
        if(name == "") {
            val toast = Toast.makeText(requireActivity(), "Name cannot be empty", Toast.LENGTH_SHORT)
            toast.show()
            return
        }
        // Nothing is sent until a search has returned at least one result.
        val result = response?.search_results?.getOrNull(0) ?: return
        // The button stays disabled while the request is in flight. Only the failure paths in
        // `request` re-enable it.
        view.findViewById<Button>(R.id.submitButton).isEnabled = false
        request(result, name)
    }

    /**
     * The receiver is the json-simple payload object, which is filled through map-style
     * assignment. Both `address` and `address_resolved` take the result's `id`.
     */
    private fun request(result: GeocodeResponse.SearchResult, name: String) = with(JSONObject()) {
        this["address"] = result.id
        this["address_searched"] = address
        this["address_resolved"] = result.id
        val pointJson = JSONObject()
        pointJson["lat"] = latlng?.latitude
        pointJson["lon"] = latlng?.longitude
        this["point"] = pointJson
        this["name"] = name
        // This local shadows the `response` field. It is the form parameter list, holding a single
        // `data` entry with the serialised JSON.
        val response = listOf(
            "data" to this.toString()
        )
        this@PortalAlertsAddFragment.doAsync {
            try {
                val addResponse = PortalApiImpl(activity!!).addPwp(response)
                requireActivity().runOnUiThread {
                    // On failure, `errno` is turned into a message and shown as a long toast. The
                    // button is re-enabled so the user can retry, and the labelled return ends
                    // this UI block.
                    if(!addResponse.success) {
                        val errorMessage = getErrorMessage(addResponse.errno)
                        val toast = Toast.makeText(requireActivity(), errorMessage, Toast.LENGTH_LONG)
                        toast.show()
                        requireView().findViewById<Button>(R.id.submitButton).isEnabled = true
                        return@runOnUiThread
                    }
                    // On success the hosting `PortalActivity` gets `setForceRefresh(true)`, and
                    // then the fragment is left through `onBackPressed`.
                    val activity = activity as PortalActivity?
                    activity!!.setForceRefresh(true)
                    activity.onBackPressed()
                }
            } catch (error: FuelError) {
                // A transport error re-enables the button so the user can resubmit, but it shows
                // no message.
                requireActivity().runOnUiThread {
                    requireView().findViewById<Button>(R.id.submitButton).isEnabled = true
                }

                error.printStackTrace()
            }
        }
    }

    private fun getName(): String {
        // `selectedItemPosition` is -1 when nothing is selected, so the `else` branch returns "",
        // which `onSubmitClicked` rejects.
        val position = requireView().findViewById<Spinner>(R.id.placeSpinner).selectedItemPosition
        return when (position) {
            0 -> placeTypes[0]
            1 -> placeTypes[1]
            2 -> requireView().findViewById<EditText>(R.id.customNameInput).text.toString()
            else -> ""
        }
    }
}
