// Stand-in for MPAndroidChart's ColorTemplate (not served), under the names the app calls: f is
// the cards' quality scale (good green, average amber, bad red, then blue for the rest), d a
// palette for slices with no meaning of their own.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {

    public static final int[] f = {
            Color.rgb(67, 160, 71), Color.rgb(251, 192, 45), Color.rgb(229, 57, 53), Color.rgb(30, 136, 229)
    };

    public static final int[] d = {
            Color.rgb(142, 36, 170), Color.rgb(0, 137, 123), Color.rgb(244, 81, 30), Color.rgb(121, 85, 72),
            Color.rgb(84, 110, 122)
    };

    public static int getHoloBlue() {
        return Color.rgb(51, 181, 229);
    }
}
