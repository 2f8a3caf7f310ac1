/*
 * Robolectric tests for HDCovMap running on a GoogleMap built from an empty lambda, with a bare
 * View as its map view. Native graphics mode is on so the test can decode tile bitmaps and read
 * their pixels. Before each test the HDAuthenticate singleton is rebuilt and start-up is awaited.
 * startMap clears heard, builds a new map and waits for the "initialised" callback. HDCovMap
 * reports back only through HDCovMapCallBack: callback turns each call into a string in heard, and
 * awaitHeard waits for a matching entry and returns the newest one. The tests cover layer lists,
 * coverage callbacks, tile pixels, markers, search, the legend, status checks and percent-encoded
 * request paths.
 */
package com.evtavo.hdcovmap

import android.app.Application
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import com.evtavo.BackendRule
import com.evtavo.await
import com.evtavo.commonui.legend.LegendView
import com.evtavo.hdauthenticate.HDAuthenticate
import com.evtavo.hdcovmap.models.SearchResult
import com.evtavo.resetStatic
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import org.json.simple.JSONArray
import org.json.simple.JSONObject
import org.json.simple.parser.JSONParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import kotlin.math.abs

/** The coverage map (HDCovMap on the map stand-in) against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HDCovMapTest {
    companion object {
        @get:ClassRule @JvmStatic
        val backend = BackendRule()

        val LONDON = LatLng(51.5074, -0.1278)
        val MANCHESTER = LatLng(53.4808, -2.2426)
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Entries are added in the order the callbacks arrive, and awaitHeard depends on that order.
     */
    private val heard = mutableListOf<String>()
    private lateinit var map: GoogleMap

    /** Records each callback as "name:arguments", the way the app's start fragment is told. */
    private val callback = object : HDCovMapCallBack {
        // Only title, bgColor and isError are kept, so the info text is never checked. The camera,
        // position and annotation-information callbacks record nothing.
        override fun updateStatusWithTitle(title: String, info: String, bgColor: Int, isError: Boolean) { heard += "status:$title,$bgColor,$isError" }
        override fun updateCoverageStrength(strength: Int, silverVal: Int) { heard += "strength:$strength,$silverVal" }
        override fun updateSearchBarWithText(markerAddressString: String) { heard += "searchBar:$markerAddressString" }
        override fun updateCoverageWithIndex(strength: Int, callId: String?) { heard += "coverage:$strength,$callId" }
        override fun cameraStartMove() {}
        override fun cameraStoppedMove() {}
        override fun statusCheckComplete(barIndex: Int) { heard += "statusComplete:$barIndex" }
        override fun apiInitialisationComplete() { heard += "initialised" }
        override fun apiInitialisationFailed(reasonForFailure: String) { heard += "initFailed:$reasonForFailure" }
        override fun mapMovedToNewPosition(pos: LatLng, strength: Int) {}
        // Search results are recorded only by id, which the assertions compare as a list.
        override fun multipleSearchResults(addressList: List<SearchResult>) { heard += "searchResults:" + addressList.map { it.id } }
        override fun statusCheckFailed(success: Boolean) { heard += "statusFailed:$success" }
        override fun coverageCheckFailed() { heard += "coverageFailed" }
        override fun noResultsFound() { heard += "noResults" }
        override fun annotationInformation(infoString: String) {}
    }

    @Before
    fun startAuthenticator() {
        // Each test gets a new authenticator but waits only for initialisation to end, not for its
        // background work to stop.
        resetStatic(HDAuthenticate::class.java, "instance")
        val auth = HDAuthenticate.getInstance(app)
        await("start-up") { !auth.isInitialising }
    }

    /** A map built as the start fragment builds it: its view alone in a RelativeLayout. */
    private fun startMap(at: LatLng, layers: JSONArray? = null, customIds: Array<String>? = null): HDCovMap {
        // Cleared first so the "initialised" awaited below comes from this map, and earlier maps
        // in the same test leave nothing in heard.
        heard.clear()
        map = GoogleMap {}
        val mapView = View(app)
        RelativeLayout(app).addView(mapView)
        val covMap = HDCovMap(mapView, map, at, 14f, app, callback, HDAuthenticate.getInstance(app), false,
            1, 2, 3, layers, customIds)
        // Every test waits here for apiInitialisationComplete before calling the map.
        await("map initialised") { "initialised" in heard }
        return covMap
    }

    private fun awaitHeard(prefix: String): String {
        await(prefix) { heard.any { it.startsWith(prefix) } }
        // The newest matching entry wins, so a repeated callback reports its latest values.
        return heard.last { it.startsWith(prefix) }
    }

    @Test
    fun coverageMapShowsTheServedOverlayCoverageMarkersSearchLegendAndStatus() {
        val covMap = startMap(LONDON)
        // The list starts with "-" ahead of the layer names.
        assertEquals(listOf("-", "4G", "5G"), covMap.layerNames.toList())
        // The camera stopping at the start point checks the coverage there, for every layer.
        assertEquals("coverage:4,4g", awaitHeard("coverage:"))
        // One strength entry per layer index, each with its second value.
        assertTrue(heard.containsAll(listOf("strength:0,4", "strength:1,3")))

        covMap.selectOverlayWithIndex(1)
        // Selecting overlay 1 must leave exactly one tile overlay, and this tile is fetched from
        // its provider at zoom 14.
        val tile = map.tileOverlays.single().tileProvider.getTile(8186, 5448, 14)!!
        val pixel = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.size).getPixel(128, 128)
        // Alpha 125 means the overlay is drawn part transparent.
        assertEquals(125, Color.alpha(pixel))
        // Each colour channel may differ from the expected value by up to 2, which allows for
        // rounding during drawing and decoding.
        listOf(Color.red(pixel) to 0x1B, Color.green(pixel) to 0x5E, Color.blue(pixel) to 0x20)
            .forEach { (got, want) -> assertTrue("channel $got", abs(got - want) <= 2) }

        covMap.selectAnnotationWithIndex(1)
        // Markers arrive in the background, so the test waits for both before reading the first
        // position.
        await("stores") { map.markers.size == 2 }
        assertEquals(LatLng(51.5079, -0.125), map.markers[0].position)

        covMap.centreMapOnSearchLocation("Trafalgar Square")
        assertEquals("searchBar:Trafalgar Square, London WC2N 5DN", awaitHeard("searchBar:"))
        // A search with one hit fills the search bar and moves the camera to that hit.
        assertEquals(LatLng(51.508, -0.1281), map.cameraPosition.target)

        val legend = LegendView(app, null)
        // Each legend entry is a JSON object with colour "c" and label "l", and all five are added
        // to a LegendView.
        for (item in JSONParser().parse(covMap.legendMessagesAndColours) as JSONArray) {
            item as JSONObject
            legend.addItem(Color.parseColor(item["c"].toString()), item["l"].toString())
        }
        assertEquals(5, legend.count)

        val bundle = Bundle()
        covMap.checkStatus(2, bundle)
        assertEquals("status:Outage in your area,2,true", awaitHeard("status:"))
        // The index reported when the status check ends must equal the number of status checks the
        // server holds.
        assertEquals("statusComplete:" + backend.server.statusChecks().size, awaitHeard("statusComplete:"))
        // checkStatus also writes its result into the bundle under "led" and "state".
        assertEquals(2, bundle.getInt("led"))
        assertEquals(1, bundle.getInt("state"))
    }

    @Test
    fun theLayerListShowsOnlyVisibleLayersAndWithoutOneEveryLayerIsChecked() {
        // Flags "False" and "True" hide the first layer, so only 5G is listed and checked.
        val onlySecond = startMap(LONDON, JSONArray().apply { add("False"); add("True") })
        assertEquals(listOf("-", "5G"), onlySecond.layerNames.toList())
        assertEquals("coverage:3,5g", awaitHeard("coverage:"))

        // An empty flag array hides nothing, so both layers appear again.
        val all = startMap(MANCHESTER, JSONArray())
        assertEquals(listOf("-", "4G", "5G"), all.layerNames.toList())
        assertEquals("coverage:2,4g", awaitHeard("coverage:"))
    }

    @Test
    fun markersFollowTheCameraAndASearchWithManyOrNoHitsLeavesItWhereItIs() {
        val covMap = startMap(LONDON)
        covMap.selectAnnotationWithIndex(3)
        await("masts") { map.markers.size == 3 }

        // Moving the camera fetches masts again, and the three London markers are replaced by one
        // near Manchester.
        map.moveCamera(CameraUpdateFactory.newLatLng(MANCHESTER))
        await("masts after the move") { map.markers.size == 1 }
        assertEquals(LatLng(53.481, -2.24), map.markers[0].position)

        covMap.centreMapOnSearchLocation("Oxford")
        // A search with several hits reports them all and doesn't move the camera.
        assertEquals("searchResults:[Oxford Street, London W1D 1NU, Oxford Road, Manchester M1 7ED]", awaitHeard("searchResults:"))
        covMap.centreMapOnSearchLocation("Nowhere Lane")
        awaitHeard("noResults")
        // The camera stays where moveCamera put it, so neither the search with many hits nor the
        // one with none moved it.
        assertEquals(MANCHESTER, map.cameraPosition.target)
    }

    @Test
    fun requestsCarryingEncodedTextAreSignedAsSent() {
        // These custom ids contain a space and a dot, so the requests carry text that must be
        // encoded.
        val covMap = startMap(LONDON, customIds = arrayOf("store 12", "a.b"))
        assertEquals("coverage:4,4g", awaitHeard("coverage:"))
        covMap.centreMapOnSearchLocation("Oxford Street, London")
        assertEquals("searchBar:Oxford Street, London W1D 1NU", awaitHeard("searchBar:"))
        covMap.checkStatus(2, Bundle())
        assertEquals("status:Outage in your area,2,true", awaitHeard("status:"))
        // The search text goes into the path percent-encoded, with %20 for the space and %2C for
        // the comma, and the server still answered each request as usual above.
        assertTrue(backend.server.requests().any { it.contains("/address/Oxford%20Street%2C%20London/check/") })
    }
}
