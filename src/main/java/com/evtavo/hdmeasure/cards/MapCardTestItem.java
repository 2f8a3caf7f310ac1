package com.evtavo.hdmeasure.cards;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import com.evtavo.hdmeasure.helpers.BearerHelper;

/**
 * One measurement shown on a map: where it was taken, its signal in dBm and its signal as a
 * percentage of the bearer's ASU range, which CustomClusterRenderer turns into a colour.
 */
public class MapCardTestItem implements ClusterItem {

    private final LatLng position;
    private final int signal;
    private final String bearer;
    private final float asuPct;

    public MapCardTestItem(Context context, LatLng position, int signalDbm, int radioBearer, int signalAsu) {
        this.position = position;
        this.signal = signalDbm;
        // The label is looked up once, so the item keeps no reference to the context.
        this.bearer = BearerHelper.getFriendlyBearer(context, radioBearer);
        // A bearer without an ASU range gives -1, which is drawn as no signal.
        this.asuPct = Math.max(0f, BearerHelper.calcAsuPercent(signalAsu, radioBearer));
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    /**
     * Signal in dBm.
     */
    public int getSignal() {
        return signal;
    }

    /**
     * Network type label, e.g. "4G".
     */
    public String getBearer() {
        return bearer;
    }

    /**
     * Signal as 0..100 percent of the bearer's range.
     */
    public float getAsuPct() {
        return asuPct;
    }
}
