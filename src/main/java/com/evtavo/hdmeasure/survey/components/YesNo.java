/*
 * Two-button yes/no view inflated from yes_no. Both buttons forward their clicks, with the tapped
 * view, to the listener set via setOnClickListener, so the caller tells yes from no by the view it
 * receives. setStrings replaces either label when the new text is non-null.
 */
package com.evtavo.hdmeasure.survey.components;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evtavo.hdmeasure.R;

public class YesNo extends LinearLayout {
    private View.OnClickListener clickListener;
    TextView noView;
    TextView yesView;

    public YesNo(Context context) {
        super(context);

        init();
    }

    private void init() {
        View.inflate(getContext(), R.layout.yes_no, this);

        yesView = findViewById(R.id.survey_yes);
        noView = findViewById(R.id.survey_no);

        yesView.setOnClickListener(viewClickListener);
        noView.setOnClickListener(viewClickListener);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    public void setStrings(String yesString, String noString) {
        if (yesString != null) {
            this.yesView.setText(yesString);
        }

        if (noString != null) {
            this.noView.setText(noString);
        }
    }

    /**
     * A listener must be set before either button is tapped, since this lambda calls it without a
     * null check.
     */
    private final View.OnClickListener viewClickListener = view -> clickListener.onClick(view);
}
