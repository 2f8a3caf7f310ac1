// Stand-in for Google Play services maps' UiSettings (Play services can't run here): the plain map
// surface has no toolbar and no rotate gesture, so there is nothing for these settings to change.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }
}
