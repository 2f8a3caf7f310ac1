// Stand-in for android-maps-utils' SquareTextView (maps utils stand in with Play services maps).
package com.google.maps.android.ui;

import android.content.Context;
import android.widget.TextView;

/**
 * A TextView measured as a square as large as its larger side.
 */
public class SquareTextView extends TextView {
    public SquareTextView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int dimension = Math.max(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(dimension, dimension);
    }
}
