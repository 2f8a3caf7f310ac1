/*
 * Shows three "when" buttons and a hidden date picker, and keeps the date the user picks. One
 * click listener is shared by all three buttons. It highlights the clicked button and resets the
 * others, then hides the picker. It then stores the current moment, the moment 24 hours earlier,
 * or null with the picker shown, and tells the listener. getSelectedDate returns the stored date,
 * or reads the picker live while it is showing with nothing stored.
 */
package com.evtavo.commonui.feedback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import uk.co.o2.android.mynetwork.R;

import java.util.Calendar;
import java.util.Date;

public class FeedbackWhenComponent extends LinearLayout
{

    /**
     * Kept so the shared click handler can resolve the selected and unselected text colours.
     */
    private final Context context;

    public interface SelectionListener
    {
        void onSelected();
    }

    private SelectionListener listener;
    private DatePicker datePicker;
    private Button[] optionButtons;
    private Date selectedDate;

    public FeedbackWhenComponent(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        setupViews();
    }

    private void setupViews()
    {
        inflate(getContext(), R.layout.feedback_when, this);

        datePicker = findViewById(R.id.whenDatePicker);

        // The layout must contain all three button ids, or setOnClickListener in the loop below
        // throws a NullPointerException; array order does not matter because branches test getId.
        optionButtons = new Button[3];
        optionButtons[0] = findViewById(R.id.whenNowButton);
        optionButtons[1] = findViewById(R.id.whenYesterdayButton);
        optionButtons[2] = findViewById(R.id.whenPickDateButton);

        View.OnClickListener clickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final Button button = (Button)view;

                // A single pass compares references to the clicked view, styling the clicked
                // button as selected and every other button as unselected.
                for (final Button button1 : optionButtons)
                {
                    if(button1 == button)
                    {
                        button1.setBackgroundResource(R.drawable.feedback_button_selected);
                        button1.setTextColor(ContextCompat.getColor(context, R.color.feedback_button_text_selected));
                        Calendar c = Calendar.getInstance();

                        // Hiding the picker first means only the pick-date branch leaves it
                        // visible, so choosing now or yesterday after pick-date hides it again.
                        datePicker.setVisibility(GONE);
                        if(button1.getId() == R.id.whenNowButton)
                        {
                            selectedDate = c.getTime();
                            notifySelected();
                        }
                        else if(button1.getId() == R.id.whenYesterdayButton)
                        {
                            // Subtracting 24 hours keeps the time of day; a click at 10:00 gives
                            // 10:00 on the previous day.
                            c.add(Calendar.HOUR, -24);
                            selectedDate = c.getTime();
                            notifySelected();
                        }
                        else if(button1.getId() == R.id.whenPickDateButton)
                        {
                            // The date is taken from the picker, so no fixed date is selected here
                            datePicker.setVisibility(VISIBLE);
                            selectedDate = null;
                            // The listener is told even with no date stored, so the next form
                            // section opens as soon as the picker appears.
                            notifySelected();
                        }
                    }
                    else
                    {
                        button1.setBackgroundResource(R.drawable.feedback_button_unselected);
                        button1.setTextColor(ContextCompat.getColor(context, R.color.feedback_button_text_unselected));
                    }
                }
            }
        };

        for(Button b : optionButtons)
        {
            b.setOnClickListener(clickListener);
        }
    }

    private void notifySelected()
    {
        // The listener is optional; without one a click only changes highlights and the stored
        // date.
        if(listener != null)
        {
            listener.onSelected();
        }
    }

    /**
     * Null until a button is clicked. After pick-date, the date the picker shows.
     */
    public Date getSelectedDate()
    {
        // The picker is read at call time, so later scrolling of the picker is seen without a
        // change listener; the time of day comes from the current moment.
        if(selectedDate == null && datePicker.getVisibility() == VISIBLE)
        {
            Calendar c = Calendar.getInstance();
            // DatePicker months run from 0, as Calendar months do, so the value passes through
            // unchanged: month 0 is January in both.
            c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
            return c.getTime();
        }
        return selectedDate;
    }

    /**
     * Only one listener is held; a later call replaces the earlier one, and null turns
     * notification off.
     */
    public void setSelectionListener(SelectionListener listener)
    {
        this.listener = listener;
    }
}
