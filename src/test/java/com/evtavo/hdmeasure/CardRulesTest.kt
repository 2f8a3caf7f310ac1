/*
 * Builds usage cards through the app's CardViewAdapter in a RecyclerView and checks the chart
 * entries, labels and statistics those cards derive from rows stored by the Usage helper. Each
 * test starts from Usage.reset, stores rows, builds the cards by code, and polls, because cards
 * fill their charts asynchronously. The very tall screen qualifier lets every requested card be
 * laid out at the same time, which cards relies on when it counts children.
 */
package com.evtavo.hdmeasure

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evtavo.await
import com.evtavo.hdmeasure.adapters.CardViewAdapter
import com.evtavo.hdmeasure.data.DataStatsManager
import com.evtavo.hdmeasure.helpers.AppModeHelper
import com.github.mikephil.charting.charts.Chart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.PieEntry
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules the usage cards rest on: period filters, buckets, shares and statistics. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h4000dp")
class CardRulesTest {

    @Before
    fun reset() = Usage.reset()

    /** The cards of the given codes, built by the app's card adapter. */
    private fun cards(vararg codes: Int): List<View> {
        val activity = Usage.activity()
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        activity.setContentView(list)
        list.adapter = CardViewAdapter(activity, list, codes)
        // A RecyclerView only creates children that fit on screen, so this wait depends on the
        // tall configured screen to reach one child per code.
        await("cards") { list.childCount == codes.size }
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Only visible charts are kept, so index 0 is the first chart the card actually shows.
     */
    private fun charts(card: View) = Usage.descendants(card).filterIsInstance<Chart<*>>().filter { it.visibility == View.VISIBLE }

    /**
     * Returns an empty list while a chart has no data yet, so await conditions can poll it safely.
     */
    private fun entries(card: View, index: Int = 0): List<Entry> = charts(card)[index].data?.dataSets?.flatMap { it.entries } ?: emptyList()

    private fun text(card: View, id: Int) = card.findViewById<TextView>(id)!!.text.toString()

    @Test
    fun lineCardsKeepOnlyTheRowsOfTheirPeriod() {
        // Three rows at increasing ages: each card's default period keeps two of them, and after
        // choosing Today only one remains.
        listOf(1.0, 30.0, 240.0).forEach { Usage.store("connectivity", it, bearer = 150, ping = 100) }
        val cards = cards(4, 10, 11, 12)
        await("a week's rows") { cards.all { entries(it).size == 2 } }

        // Opens each card's menu and picks the Today period.
        cards.forEach { it.findViewById<View>(R.id.cardMenu)!!.performClick(); Usage.choose("Today") }
        await("today's rows") { cards.all { entries(it).size == 1 } }
    }

    @Test
    fun pingBucketsFollowEachNetworksThresholds() {
        // Six rows over three bearers. The pie labels divide them 3, 2, 0 and 1 out of 6, giving
        // 50%, 33.3%, 0% and 16.7%, and the first bucket matches the "Good: 50%" centre text.
        listOf(30 to 400, 30 to 800, 150 to 150, 150 to 400, 150 to 600, 10 to 5000)
            .forEach { (bearer, ping) -> Usage.store("connectivity", 1.0, bearer = bearer, ping = ping) }
        val (split, pie) = cards(3, 7)
        await("buckets") { entries(split).size == 4 && (charts(pie)[0] as PieChart).centerText == "Good: 50%" }

        // Each BarEntry carries three stacked shares; a group with no rows shows all zeros.
        val shares = entries(split).map { (it as BarEntry).yVals!!.toList() }
        assertEquals(listOf(listOf(0f, 0.5f, 0.5f), listOf(0f, 0f, 0f), listOf(1f / 3, 1f / 3, 1f / 3), listOf(1f, 0f, 0f)), shares)
        assertEquals(listOf("<500ms (50%)", "<1000ms (33.3%)", "<4000ms (0%)", ">4000ms (16.7%)"), entries(pie).map { (it as PieEntry).label })
    }

    @Test
    fun signalAndNetworkSharesPerGeneration() {
        // Two of the rows are identical, so one signal histogram counts y=2 at a single x, while
        // the other counts the lone row as y=1.
        Usage.store("signal", 1.0, bearer = 30, asu = 15)
        Usage.store("signal", 1.0, bearer = 150, asu = 40)
        Usage.store("signal", 1.0, bearer = 150, asu = 40)
        Usage.store("signal", 1.0, bearer = 10, radioBearer = 0)
        val (signal, bearer, radio) = cards(8, 9, 2)
        await("signal histograms") { charts(signal).size == 2 }

        assertEquals(listOf(48f to 1f), entries(signal, 0).map { it.x to it.y })
        assertEquals(listOf(40f to 2f), entries(signal, 1).map { it.x to it.y })
        // Three of the four rows count as Mobile and one as WiFi, giving 75% and 25%.
        assertEquals(listOf("None (0%)", "Mobile (75%)", "WiFi (25%)"), entries(bearer).map { (it as PieEntry).label })
        assertEquals("Connected: 100%", (charts(bearer)[0] as PieChart).centerText)
        assertEquals("Coverage: 75%", (charts(radio)[0] as PieChart).centerText)
    }

    @Test
    fun connectionTimeStatisticsAndOutliers() {
        // Pings of 100, 200, 300 and 1000 at one to four hours ago give a mean of 400. The
        // population deviation is sqrt(500000/4) ≈ 353.6, shown as 353ms, so it is truncated
        // rather than rounded.
        listOf(100, 200, 300, 1000).forEachIndexed { hour, ping -> Usage.store("connectivity", hour + 1.0, bearer = 150, ping = ping) }
        val card = cards(10).single()
        // The figures are posted from the load before its chart data, so both are awaited.
        await("statistics and chart") { text(card, R.id.statMean) == "400ms" && entries(card).isNotEmpty() }

        assertEquals(listOf("353ms", "1000ms", "100ms", "1000ms"), listOf(R.id.statStdDev, R.id.statMax, R.id.statMin, R.id.statPct95).map { text(card, it) })
        // The 1000ms row counts in the statistics but is missing from the chart, and the remaining
        // points run from the oldest to the newest.
        assertArrayEquals(floatArrayOf(300f, 200f, 100f), entries(card).map { it.y }.toFloatArray(), 0f)
    }

    @Test
    fun connectivityPointsAroundAnUnknownBearerStayOnTheChart() {
        // The middle row has bearer 0; the bearer-150 rows on either side of it must both stay as
        // points.
        listOf(3.0 to 150, 2.0 to 0, 1.0 to 150).forEach { (hours, bearer) -> Usage.store("connectivity", hours, bearer = bearer, ping = 100) }
        val card = cards(10).single()
        await("both 4G points") { entries(card).size == 2 }
    }

    @Test
    fun dataUsageCardsShowMegabytesPerNetworkAndDirection() {
        val stats = DataStatsManager(Usage.app, "uuid")
        // The manager creates today's row in the background, and updateDay needs that row to exist
        // first.
        await("today's row") { stats.db.rawQuery("SELECT * FROM data_stats", null).use { it.count == 1 } }
        stats.updateDay("mobile_dl", 2_000_000)
        stats.updateDay("wifi_ul", 1_000_000)
        Usage.store("signal", 1.0, bearer = 150)
        Usage.store("signal", 0.5, bearer = 150, rxBytes = 3_000_000)
        AppModeHelper.setAppMode(Usage.app, 0)
        val (app, device) = cards(1, 5)
        await("usage") { entries(app).size == 2 && entries(device).size == 1 }

        // 2,000,000 bytes are shown as 2MB, so a megabyte here is 10^6 bytes; the centre text adds
        // the two directions to 3MB.
        assertEquals(listOf("Mobile DL (2MB)", "WiFi UL (1MB)"), entries(app).map { (it as PieEntry).label })
        assertEquals("3MB", (charts(app)[0] as PieChart).centerText)
        // The device card takes its figure from the rxBytes of the stored signal row.
        assertEquals(listOf("Mobile (3MB)"), entries(device).map { (it as PieEntry).label })
    }
}
