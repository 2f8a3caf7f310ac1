/*
 * Helpers shared by the usage screen tests. reset returns static state to a known start, and store
 * writes a result through ResultManager as a test run would. show, descendants and choose put a
 * fragment on screen and work its views and popup menus. store uses the current clock, so results
 * land in periods counted back from the moment a test runs.
 */
package com.evtavo.hdmeasure

import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.evtavo.hdauthenticate.HDAuthenticate
import com.evtavo.hdmeasure.cards.BarThroughputCard
import com.evtavo.hdmeasure.content.DbHelper
import com.evtavo.hdmeasure.models.CellInfo
import com.evtavo.hdmeasure.models.MeasConnectivityTestResult
import com.evtavo.hdmeasure.models.MeasTimeDownloadTestResult
import com.evtavo.hdmeasure.models.Measurement
import com.evtavo.hdmeasure.models.TelephonyManagerData
import com.evtavo.hdmeasure.results.ResultManager
import com.evtavo.resetStatic
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Modifier
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Results stored through the app's ResultManager, and the screens that show them. */
object Usage {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** A fresh measurement database and session, and every card back on its default period. */
    fun reset() {
        // Both singletons are cleared so that the next getInstance builds them anew; a
        // ResultManager is then built before any result is stored.
        resetStatic(HDAuthenticate::class.java, "instance")
        resetStatic(DbHelper::class.java, "instance")
        ResultManager(app, "uuid")
        // Each named card class is searched by reflection for static fields of type
        // Enums.TimePeriod, and every field found is set back to ONE_WEEK. Class.forName throws if
        // a name here has no class.
        listOf("BarConnectionTimeSplitCard", "BarSignalCard", "LineBatteryCard", "LineConnectivityChartCard", "LineLoadCard",
            "LineSignalTimeCard", "MapCard", "PieBearerCard", "PieConnectionTimeCard", "PieDataUsageCard", "PieDeviceDataUsageCard",
            "PieRadioBearerCard").map { Class.forName("com.evtavo.hdmeasure.cards.$it") }.forEach { card ->
            card.declaredFields.filter { Modifier.isStatic(it.modifiers) && it.type == Enums.TimePeriod::class.java }
                .forEach { resetStatic(card, it.name, Enums.TimePeriod.ONE_WEEK) }
        }
        // The throughput card's type is a nested DataType enum; its first constant is the default
        // the tests expect to show mobile data.
        resetStatic(BarThroughputCard::class.java, "selectedType", BarThroughputCard::class.java.declaredClasses
            .first { it.simpleName == "DataType" }.enumConstants.first())
    }

    /** Stores one result taken hoursAgo, as the engine's run stores it. */
    fun store(type: String, hoursAgo: Double, bearer: Int, radioBearer: Int = bearer, ping: Int? = null, kbps: Long? = null,
              asu: Int = 20, lat: Double = 51.5, lng: Double = -0.12, battery: String = "80", cpu: Float = 1.5f,
              rxBytes: Long = 0): Long {
        // Dates are written in UTC as yyyy-MM-dd HH:mm:ss; for example, hoursAgo 1.5 puts the
        // result 5,400,000 ms before now.
        val utc = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val date = utc.format(Date(System.currentTimeMillis() - (hoursAgo * 3600000).toLong()))
        val measurement = Measurement(testType = type).apply {
            // ping takes precedence over kbps; with neither, as for signal results, the
            // measurement carries no test result.
            testResult = when {
                ping != null -> MeasConnectivityTestResult(datetimeUTC = date, datetime = date, currentTimeMS = 0, time = ping)
                kbps != null -> MeasTimeDownloadTestResult(date, date, 0, if (type == "httptimeget") 10 else 20, 1, "http://127.0.0.1/",
                    10, null, kbps, 0, 1000, 0, emptyList(), emptyList(), 0, 0, 100)
                else -> null
            }
            networkData = Measurement.NetworkData(bearer = bearer, radioBearer = radioBearer, cellID = 77)
            telephonyManager = TelephonyManagerData(cellInfo = CellInfo(dbm = -90, asu = asu))
            phoneLocation = Measurement.PhoneLocation(latitude = lat, longitude = lng, accuracy = 20f, age = 2500, valid = false)
            deviceData = Measurement.DeviceData(batteryLevel = battery, cpuLoad = cpu)
            // Only the mobile receive counter varies between calls; the other three counters are
            // always 0.
            trafficStats = mapOf("getMobileRxBytes" to rxBytes, "getMobileTxBytes" to 0L, "getWifiRxBytes" to 0L, "getWifiTxBytes" to 0L)
            measTrigger = 20
        }
        // Returns the id that insert gives the stored row.
        return ResultManager(app, "uuid").insert(type, measurement, date, 1)
    }

    /** An AppCompat activity with the app's theme. */
    fun activity(): AppCompatActivity =
        Robolectric.buildActivity(AppCompatActivity::class.java).apply { get().setTheme(R.style.HDMeasureTheme) }.setup().get()

    /** An activity showing the fragment. */
    fun <F : Fragment> show(fragment: F): AppCompatActivity {
        // activity() applies the app theme before setup, since AppCompat widgets need an AppCompat
        // theme when they inflate.
        val activity = activity()
        // commitNow adds the fragment at once, so its views exist when the activity is returned.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return activity
    }

    /** Every view below the given one. */
    fun descendants(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { descendants(view.getChildAt(it)) } else emptyList()

    /** Clicks the popup menu's item with the given title (after its anchor was clicked). */
    fun choose(title: String) {
        // Robolectric keeps the popup window shown last; its first ListView holds the menu items.
        val list = shadowOf(app).latestPopupWindow.contentView.let { descendants(it) }.filterIsInstance<ListView>().first()
        // Items are matched by their toString text, and first throws if the title is absent.
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == title }
        // performItemClick runs the list's item click listener as a tap would.
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
    }
}
