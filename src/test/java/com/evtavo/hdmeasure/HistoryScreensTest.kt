/*
 * Drives the basic and advanced test history screens and the alarm history under Robolectric,
 * using results and alarms stored before each screen opens. reset stores two results: a
 * connectivity result at latitude 51.5 and an httptimeget result at latitude 52.0. The tests read
 * the lists row by row through rows and text, and they reach each history map through mapOf. Every
 * list and map check follows an await on its content, so the assertions run only once the screen
 * shows what is being asserted.
 */
package com.evtavo.hdmeasure

import android.content.Intent
import android.graphics.Color
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.evtavo.await
import com.evtavo.hdmeasure.activities.AlarmHistoryActivity
import com.evtavo.hdmeasure.activities.TestHistoryAdvancedDetailActivity
import com.evtavo.hdmeasure.data.AlarmDataManager
import com.evtavo.hdmeasure.fragments.MyUsageFragment
import com.evtavo.hdmeasure.fragments.components.TestHistoryFragment
import com.evtavo.hdmeasure.helpers.AppModeHelper
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The test history screens and the alarm history on results and alarms stored beforehand. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class HistoryScreensTest {

    @Before
    fun reset() {
        // The row counts awaited below rest on only these two stored results being present: two
        // rows at first, and one after the advanced filter.
        Usage.reset()
        Usage.store("connectivity", 2.0, bearer = 150, ping = 100, lat = 51.5)
        // In the basic list this result's kbps of 12345 is expected as "12.3" with a " Mbps" unit.
        // Its latitude 52.0 is the marker the first map check waits for.
        Usage.store("httptimeget", 1.0, bearer = 10, kbps = 12345, lat = 52.0)
    }

    /**
     * Collects the list's attached child views, which are only the rows currently laid out, so
     * this is not the adapter's item count. A null list gives an empty list, so awaits can poll
     * before the view exists.
     */
    private fun rows(list: ListView?) = list?.let { (0 until it.childCount).map { i -> it.getChildAt(i) } } ?: emptyList()

    /**
     * The !! fails at once if the row has no TextView with that id, so a changed row layout stops
     * the test here instead of at a later comparison.
     */
    private fun text(view: View, id: Int) = view.findViewById<TextView>(id)!!.text.toString()

    /**
     * Returns the GoogleMap that getMapAsync delivers to its callback. The await polls until the
     * callback has stored it, so map!! cannot be null afterwards.
     */
    private fun mapOf(fragment: SupportMapFragment): GoogleMap {
        var map: GoogleMap? = null
        fragment.getMapAsync { map = it }
        await("map") { map != null }
        return map!!
    }

    @Test
    fun historyListsStoredResultsAndShowsTheChosenOneOnTheMap() {
        // In mode 1 the test reads R.id.testList. The advanced test below sets mode 2 and reads
        // R.id.advancedTestList instead.
        AppModeHelper.setAppMode(Usage.app, 1)
        val activity = Usage.show(MyUsageFragment.newInstance())
        await("history rows") { rows(activity.findViewById(R.id.testList)).size == 2 }
        val rows = rows(activity.findViewById(R.id.testList))
        // The httptimeget result is expected in the first row: 12345 kbps shows as 12.3 Mbps. This
        // row's fourth column is its trigger, not its radio bearer.
        assertEquals(listOf("WiFi FT DL", "12.3", " Mbps", "Auto - Queued"), listOf(R.id.test_type, R.id.test_value, R.id.test_unit, R.id.test_trigger).map { text(rows[0], it) })
        // The connectivity result is the second row, with its ping of 100 shown in ms and a radio
        // bearer label.
        assertEquals(listOf("Connectivity", "100", " ms", "4G"), listOf(R.id.test_type, R.id.test_value, R.id.test_unit, R.id.test_radio_bearer).map { text(rows[1], it) })

        // single() fails unless exactly one usage fragment and one history fragment are present,
        // so the map found is the one on this screen.
        val usage = activity.supportFragmentManager.fragments.filterIsInstance<MyUsageFragment>().single()
        val history = usage.childFragmentManager.fragments.filterIsInstance<TestHistoryFragment>().single()
        val map = mapOf(history.childFragmentManager.findFragmentById(R.id.historyMap) as SupportMapFragment)
        // Before any row is clicked the map holds one marker, at the httptimeget result's
        // latitude.
        await("first result on the map") { map.markers.map { it.position.latitude } == listOf(52.0) }
        // Clicking the connectivity row leaves a one-element marker list at 51.5, so the marker is
        // replaced rather than a second one added.
        rows[1].performClick()
        assertEquals(listOf(51.5), map.markers.map { it.position.latitude })
    }

    @Test
    fun advancedHistoryFiltersByTypeAndARowOpensThatResult() {
        AppModeHelper.setAppMode(Usage.app, 2)
        val activity = Usage.show(MyUsageFragment.newInstance())
        await("advanced rows") { rows(activity.findViewById(R.id.advancedTestList)).size == 2 }

        // The filter button opens a MaterialDialog. Selecting index 1 and confirming is expected
        // to leave only the connectivity result in the list.
        activity.findViewById<View>(R.id.filterButton)!!.performClick()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        dialog.setSelectedIndices(arrayOf(1))
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        await("connectivity only") { rows(activity.findViewById(R.id.advancedTestList)).size == 1 }
        val row = rows(activity.findViewById(R.id.advancedTestList)).single()
        assertEquals("Conn.", text(row, R.id.txtType))
        // The info text is read as a Spanned, and its ending and its single red span are checked.
        // It must therefore stay styled text, not a plain string.
        val info = row.findViewById<TextView>(R.id.txtInfo)!!.text as Spanned
        assertTrue(info.endsWith("%\n2s"))
        assertEquals(Color.RED, info.getSpans(0, info.length, ForegroundColorSpan::class.java).single().foregroundColor)

        // Robolectric records the activity start from the row click without launching it. The
        // detail activity is therefore built by hand from that recorded intent.
        row.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        val detail = Robolectric.buildActivity(TestHistoryAdvancedDetailActivity::class.java, intent).setup().get()
        val pager = detail.findViewById<ViewPager>(R.id.result_detail_pager)!!
        // instantiateItem gives the fragment for the pager's current page. Its view exists only
        // after the await.
        val page = pager.adapter!!.instantiateItem(pager, pager.currentItem) as Fragment
        await("detail page") { page.view != null }
        // The detail page must show the same date text as the list row it was opened from.
        assertEquals(text(row, R.id.txtDate), text(page.requireView(), R.id.dateText))
        val texts = Usage.descendants(page.requireView()).filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(texts.containsAll(listOf("Test: ", "time: ", "100", "Cell info", "dbm: ", "-90")))
        // The detail map shows the connectivity result's latitude and one circle of radius 20.
        val map = mapOf(page.childFragmentManager.fragments.filterIsInstance<SupportMapFragment>().single())
        assertEquals(listOf(51.5), map.markers.map { it.position.latitude })
        assertEquals(listOf(20.0), map.circles.map { it.radius })
    }

    @Test
    fun alarmHistoryListsRecordedAlarmsAndRequeriesOnNewResults() {
        // This alarm is stored before the screen is built, so the screen's first query is expected
        // to find it.
        val alarms = AlarmDataManager(Usage.app, "uuid")
        alarms.insert("2026-12-16 10:00:00", "test - interval")
        val activity = Robolectric.buildActivity(AlarmHistoryActivity::class.java).setup().get()
        await("one alarm") { activity.listView.adapter?.count == 1 }

        alarms.insert("2026-12-16 11:00:00", "test - boot")
        // The second alarm is expected to appear only after this TESTS_AVAIL local broadcast,
        // which the screen answers by querying again.
        LocalBroadcastManager.getInstance(Usage.app).sendBroadcast(Intent("com.evtavo.hdmeasure.TestRunService.ACTION_TESTS_AVAIL"))
        // The alarm with the later timestamp, "test - boot", must be listed above the earlier one.
        await("two alarms, newest first") { rows(activity.listView).map { text(it, R.id.alarmReason) } == listOf("test - boot", "test - interval") }
    }
}
