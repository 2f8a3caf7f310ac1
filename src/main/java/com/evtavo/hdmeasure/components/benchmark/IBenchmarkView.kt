package com.evtavo.hdmeasure.components.benchmark

import android.location.Location
import com.evtavo.hdmeasure.cards.MapCardTestItem
import com.evtavo.hdmeasure.service.RunTests

/**
 * The benchmark screen as BenchmarkPresenter drives it.
 */
interface IBenchmarkView {
    fun setIntervalDecreaseEnabled(enabled: Boolean)

    fun setIntervalIncreaseEnabled(enabled: Boolean)

    fun setIntervalText(intervalText: String)

    /**
     * Row 0 holds the mast count in column 0; rows 1..count hold a label, latitude and longitude.
     */
    fun plotMasts(masts: Array<Array<String?>>)

    fun updateLocation(location: Location)

    fun addClusterItem(item: MapCardTestItem)

    fun updateView(testTask: RunTests)
}
