// Stand-in for Google Play services maps' UiSettings (Play services can't run here): the map's
// gestures and toolbar, which the app only switches off; the stand-in map takes no gestures.
package com.google.android.gms.maps;

public class UiSettings {

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }
}
