/*
 * A vertical LinearLayout that fills its parent's width and wraps its content's height. Its layout
 * params and orientation are set once, at construction.
 */
package com.evtavo.hdmeasure.survey.components;

import android.content.Context;
import android.widget.LinearLayout;

public class Container extends LinearLayout {
    public Container(Context context) {
        super(context);

        init();
    }

    private void init() {
        LayoutParams layoutParams = new LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        );

        this.setLayoutParams(layoutParams);
        this.setOrientation(VERTICAL);
    }
}
