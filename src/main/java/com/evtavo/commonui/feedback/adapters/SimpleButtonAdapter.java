/*
 * Shows a single-choice list of labelled buttons. getView stores each item's Button on the item,
 * so a click can restyle every bound button: the clicked one as selected, the rest as unselected.
 * The click also records the item's id and calls the shared listener. getSelected returns that id,
 * or -1 before any click.
 */
package com.evtavo.commonui.feedback.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import uk.co.o2.android.mynetwork.R;

import java.util.List;

public class SimpleButtonAdapter extends ArrayAdapter<SimpleButtonAdapter.SimpleButton>
{

    public interface OnClickListener
    {
        void onClick();
    }

    public static class SimpleButton
    {
        public SimpleButton(int id, String label)
        {
            this.id = id;
            this.label = label;
        }
        public final int id;
        public final String label;
        /**
         * Set by getView; null for items not yet bound, which highlightSelected skips.
         */
        private Button button;
    }

    private final List<SimpleButton> buttons;
    /**
     * -1 means nothing is chosen, so an item with id -1 cannot be told apart from no choice.
     */
    private int selectedId = -1;
    private final OnClickListener clickListener;

    public SimpleButtonAdapter(Context context, List<SimpleButton> buttons, OnClickListener clickListener)
    {
        super(context, 0, buttons);
        this.buttons = buttons;
        this.clickListener = clickListener;
    }

    private void highlightSelected(SimpleButton selected)
    {
        for (SimpleButton b : buttons)
        {
            // Skips the clicked item, which is styled below, and items with no bound button.
            if(b == selected || b.button == null) continue;
            b.button.setBackgroundResource(R.drawable.feedback_button_unselected);
            b.button.setTextColor(ContextCompat.getColor(getContext(), R.color.feedback_button_text_unselected));
        }

        if(selected.button != null)
        {
            selected.button.setBackgroundResource(R.drawable.feedback_button_selected);
            selected.button.setTextColor(ContextCompat.getColor(getContext(), R.color.feedback_button_text_selected));
        }
        selectedId = selected.id;
        // Called on every click, including a repeat click on the same button; the listener given
        // to the constructor must be non-null.
        clickListener.onClick();
    }

    public int getSelected()
    {
        return selectedId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final SimpleButton item = getItem(position);

        if(convertView == null)
        {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.feedback_simple_button_item, parent, false);
        }

        if (item == null)
        {
            return convertView;
        }

        Button button = convertView.findViewById(R.id.itemButton);
        button.setText(item.label);
        // The item keeps the last button bound to it; highlighting works on that reference.
        item.button = button;

        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                highlightSelected(item);
            }
        });

        return convertView;
    }
}
