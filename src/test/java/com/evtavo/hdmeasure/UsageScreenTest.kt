/*
 * Drives MyUsageFragment in a bare activity over results written with Usage.store and reads what
 * its card list shows. Cards are found by title in the RecyclerView, and charts by walking each
 * card's views. A card's period or type is changed by clicking its menu anchor and then the popup
 * item. Usage.reset before each test gives a fresh database and puts every card back on one week,
 * so titles and figures start from known values. Chart contents fill in after loading, so most
 * checks wait with await.
 */
package com.evtavo.hdmeasure

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.evtavo.await
import com.evtavo.hdmeasure.fragments.MyUsageFragment
import com.evtavo.hdmeasure.helpers.AppModeHelper
import com.github.mikephil.charting.charts.Chart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.Entry
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The usage screen's cards (MyUsageFragment, CardsFragment) on results stored beforehand. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h6000dp")
class UsageScreenTest {

    @Before
    fun reset() = Usage.reset()

    /**
     * The app mode is set before the fragment is shown; in these tests mode 2 gives ten cards, and
     * mode 0 gives three cards with the tab layout hidden.
     */
    private fun usageScreen(mode: Int): AppCompatActivity {
        AppModeHelper.setAppMode(Usage.app, mode)
        return Usage.show(MyUsageFragment.newInstance())
    }

    /**
     * The 6000dp-high screen from the Config qualifiers lets the RecyclerView lay out every card
     * at once, since childCount counts only laid-out children. Before the list exists this returns
     * no cards.
     */
    private fun cards(activity: Activity) = activity.findViewById<RecyclerView>(R.id.cardsRecyclerView)
        ?.let { list -> (0 until list.childCount).map { list.getChildAt(it) } } ?: emptyList()

    /**
     * Matches on the start of the title, so period suffixes such as "(1 week)" don't matter; it
     * throws if no card matches yet.
     */
    private fun card(activity: Activity, title: String) = cards(activity).first { it.findViewById<TextView>(R.id.cardTitle)!!.text.startsWith(title) }

    private fun title(card: View) = card.findViewById<TextView>(R.id.cardTitle)!!.text.toString()

    /**
     * Charts set to GONE or INVISIBLE are left out.
     */
    private fun charts(card: View) = Usage.descendants(card).filterIsInstance<Chart<*>>().filter { it.visibility == View.VISIBLE }

    /**
     * A chart that has no data yet gives an empty list rather than failing.
     */
    private fun entries(chart: Chart<*>): List<Entry> = chart.data?.dataSets?.flatMap { it.entries } ?: emptyList()

    /**
     * The popup exists only after the anchor is clicked, which is why choose comes second.
     */
    private fun period(card: View, item: String) {
        card.findViewById<View>(R.id.cardMenu)!!.performClick()
        Usage.choose(item)
    }

    @Test
    fun everyCardIsFedFromStoredResultsForAWeekAndForToday() {
        // Over the week, pings of 100 and 300 give a mean of 200ms; today holds only the result
        // from 1 hour ago, giving 100ms. Device data reads 9MB over the week and 5MB today, once
        // the 72-hour result falls outside the period.
        Usage.store("connectivity", 1.0, bearer = 150, ping = 100, asu = 40)
        Usage.store("connectivity", 72.0, bearer = 10, radioBearer = 150, ping = 300, lat = 52.0, rxBytes = 4_000_000)
        Usage.store("httptimeget", 2.0, bearer = 150, kbps = 5000, rxBytes = 9_000_000)
        val activity = usageScreen(2)

        // Ten cards are expected; the results map card draws no chart, so it is the one card left
        // out of the chart check.
        await("ten cards fed") {
            cards(activity).size == 10 && cards(activity).filter { !title(it).startsWith("RESULTS MAP") }
                .all { card -> charts(card).isNotEmpty() && charts(card).all { entries(it).isNotEmpty() } }
        }
        // Every card was reset to one week, and the throughput card shows its data type in place
        // of a period.
        assertTrue(cards(activity).all { title(it).endsWith("(1 week)") || title(it) == "THROUGHPUT FREQUENCY (MOBILE)" })
        val connectivity = card(activity, "CONNECTION TIME OVER TIME")
        val device = charts(card(activity, "DEVICE DATA USAGE")).single() as PieChart
        assertEquals("200ms", connectivity.findViewById<TextView>(R.id.statMean)!!.text)
        assertEquals("9MB", device.centerText)

        // Periods are set per card, so each card is switched to today on its own.
        period(connectivity, "Today")
        period(card(activity, "DEVICE DATA USAGE"), "Today")
        await("today's figures") { connectivity.findViewById<TextView>(R.id.statMean)!!.text == "100ms" && device.centerText == "5MB" }
        assertEquals("CONNECTION TIME OVER TIME (today)", title(connectivity))
    }

    @Test
    fun throughputMenuShowsMobileWifiOrBoth() {
        // 5000 kbps on bearer 150 shows as bucket 5 under the default mobile type, and 2500 kbps
        // on bearer 10 shows as bucket 2 under Wi-Fi. Both shows buckets 2 and 5 together.
        Usage.store("httptimeget", 1.0, bearer = 150, kbps = 5000)
        Usage.store("httptimeget", 1.0, bearer = 10, kbps = 2500)
        val activity = usageScreen(2)
        await("throughput card") { cards(activity).any { title(it).startsWith("THROUGHPUT") } }
        val card = card(activity, "THROUGHPUT")
        fun buckets() = entries(charts(card).first()).map { it.x.toInt() }
        assertEquals(listOf(5), buckets())

        period(card, "Wi-Fi")
        assertEquals(listOf(2), buckets())
        assertEquals("THROUGHPUT FREQUENCY (WIFI)", title(card))
        period(card, "Both")
        assertEquals(listOf(2, 5), buckets())
    }

    @Test
    fun cardsShowTheirEmptyStateAndReloadOnTestsAvailable() {
        val activity = usageScreen(0)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.usageTabLayout)!!.visibility)
        // Even with no results, the first card's chart gets a data object; the wait is for that,
        // and then entries are checked to be empty.
        await("three cards") { cards(activity).size == 3 && charts(cards(activity)[0]).single().data != null }
        val bearers = charts(card(activity, "NETWORK TYPE")).single() as PieChart
        assertTrue(entries(charts(card(activity, "DEVICE DATA USAGE")).single()).isEmpty())
        assertTrue(entries(bearers).isEmpty())

        Usage.store("connectivity", 0.5, bearer = 150, ping = 80)
        // This broadcast makes the cards reload; the one 4G result then gives 100% coverage and a
        // 4G slice of 100.
        LocalBroadcastManager.getInstance(Usage.app).sendBroadcast(Intent("com.evtavo.hdmeasure.TestRunService.ACTION_TESTS_AVAIL"))
        await("reloaded") { bearers.centerText == "Coverage: 100%" }
        assertEquals(100f, entries(bearers).single { (it as com.github.mikephil.charting.data.PieEntry).label.startsWith("4G") }.y)
    }

    @Test
    fun storedResultsWithLocationsBecomeClusteredMarkers() {
        // Eleven results about a metre apart around latitude 51.5 merge into one cluster marker
        // with no title. The result at 55.9 stays a single marker titled with its network and
        // signal. The one at 0, 0 gets no marker, which leaves two.
        repeat(11) { Usage.store("signal", 1.0, bearer = 150, lat = 51.5 + it * 0.00001) }
        Usage.store("signal", 1.0, bearer = 150, lat = 55.9, lng = -3.2)
        Usage.store("signal", 1.0, bearer = 150, lat = 0.0, lng = 0.0)
        val activity = usageScreen(0)
        var map: GoogleMap? = null
        await("map") { cards(activity).size == 3 }
        (activity.supportFragmentManager.findFragmentById(R.id.cardMap) as SupportMapFragment).getMapAsync { map = it }

        // getMapAsync hands the map over in a callback, so the test waits for the map and then for
        // the marker count to reach two.
        await("markers") { map != null && map!!.markers.size == 2 }
        val markers = map!!.markers.map { it.options }
        assertEquals(listOf(null, "4G -90 dBm"), markers.sortedBy { it.position.latitude }.map { it.title })
        // Latitudes are rounded to one decimal because the cluster marker need not sit exactly on
        // 51.5.
        assertEquals(listOf(51.5, 55.9), markers.map { Math.round(it.position.latitude * 10) / 10.0 }.sorted())
    }
}
