/*
 * Holds an identifier paired with a map coordinate; both are set once in the constructor and only
 * read back through the getters.
 */
package com.evtavo.hdcovmap.models;

import com.google.android.gms.maps.model.LatLng;

public class SearchResult
{
    private String id;
    private LatLng latLng;

    public SearchResult(String id, LatLng latLng)
    {
        this.id = id;
        this.latLng = latLng;
    }

    public String getId()
    {
        return id;
    }

    public LatLng getLatLng()
    {
        return latLng;
    }
}
