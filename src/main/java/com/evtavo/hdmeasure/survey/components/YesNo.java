package com.evtavo.hdmeasure.survey.components;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ids.core.CoreResIdsD;
import app.ids.core.LayoutIds;

/**
 * Yes/no control. The outer listener receives the tapped yes or no view, so it must compare the
 * view to tell which was pressed.
 */
public class YesNo extends LinearLayout {
    private View.OnClickListener clickListener;
    TextView noView;
    TextView yesView;

    public YesNo(Context context) {
        super(context);

        init();
    }

    private void init() {
        View.inflate(getContext(), LayoutIds.yes_no, this);

        yesView = findViewById(CoreResIdsD.resIdLowerYes);
        noView = findViewById(CoreResIdsD.resIdLowerNo);

        yesView.setOnClickListener(viewClickListener);
        noView.setOnClickListener(viewClickListener);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * A null string leaves that button's current text in place.
     */
    public void setStrings(String yesString, String noString) {
        if (yesString != null) {
            this.yesView.setText(yesString);
        }

        if (noString != null) {
            this.noView.setText(noString);
        }
    }

    /**
     * A listener must be set before either button is tapped; if it is null, this throws
     * NullPointerException.
     */
    private final View.OnClickListener viewClickListener = view -> clickListener.onClick(view);
}
