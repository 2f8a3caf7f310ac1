/*
 * Wraps a past query so the floating search view can list it, and can save and restore it through
 * a Parcel that holds only the query string.
 */
package com.evtavo.hdmobile

import android.os.Parcel
import android.os.Parcelable
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion

/** A past search shown as a suggestion in the map's search view. */
class HistorySuggestion(private val query: String) : SearchSuggestion {

    override fun getBody(): String = query

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(query)

    companion object CREATOR : Parcelable.Creator<HistorySuggestion> {
        // A null string read back becomes an empty query.
        override fun createFromParcel(source: Parcel) = HistorySuggestion(source.readString() ?: "")
        override fun newArray(size: Int) = arrayOfNulls<HistorySuggestion>(size)
    }
}
