/*
 * Shows each service category as a button above a nested layout of sub-service rows, which a
 * per-item SubServiceAffectedAdapter builds. getView stores the row's button, layout and
 * sub-adapter on the ServiceAffected item, so setSelected can restyle rows later without finding
 * their views again. Clicking a category shows its sub-service layout and hides the others. A
 * sub-service click reaches the owning component through onSubServiceSelected. getSelected pairs
 * the chosen category id with the sub-service id held by that category's sub-adapter.
 */
package com.evtavo.commonui.feedback.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.evtavo.commonui.Style;
import com.evtavo.commonui.feedback.FeedbackServiceAffectedComponent;

import uk.co.o2.android.mynetwork.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServiceAffectedAdapter extends ArrayAdapter<ServiceAffectedAdapter.ServiceAffected>
{

    private final List<ServiceAffected> items;
    private final FeedbackServiceAffectedComponent component;
    private final Style style;
    /**
     * Null until a category button is clicked.
     */
    private ServiceAffected selected;

    public static class SubService
    {

        public SubService(int id, String label)
        {
            this.id = id;
            this.label = label;
        }

        protected int id;
        protected String label;
        /**
         * Button and icon are set when SubServiceAffectedAdapter.getView binds the row, and are
         * null before that.
         */
        protected Button button;
        protected ImageView icon;
    }

    public static class ServiceAffected
    {

        private final int id;
        private final String label;
        private final SubService[] subServices;

        /**
         * These three stay null until getView binds this item; each later bind replaces them.
         */
        private LinearLayout subServiceLayout;
        private Button button;
        private SubServiceAffectedAdapter subAdapter;

        public ServiceAffected(int id, String label, SubService[] subServices)
        {
            this.id = id;
            this.label = label;
            this.subServices = subServices;
        }
    }

    public static class AffectedSelection
    {
        public int serviceId;
        /**
         * Holds -1 while the category's sub-adapter has no sub-service clicked.
         */
        public int subServiceId;

        private AffectedSelection(int serviceId, int subServiceId)
        {
            this.serviceId = serviceId;
            this.subServiceId = subServiceId;
        }
    }

    public ServiceAffectedAdapter(Context context, List<ServiceAffected> items, FeedbackServiceAffectedComponent component, Style style)
    {
        super(context, 0, items);
        this.component = component;
        this.items = items;
        this.style = style;
    }

    public AffectedSelection getSelected()
    {
        // Null when no category was clicked; a clicked category has already been bound, so its
        // subAdapter is normally set.
        if(selected == null || selected.subAdapter == null) return null;

        // Category id 3 with no sub-service row clicked yields serviceId 3 and subServiceId -1.
        return new AffectedSelection(selected.id, selected.subAdapter.getSelected());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final ServiceAffected service = getItem(position);

        if(convertView == null)
        {
            // A recycled convertView is reused as is; only a null one is inflated.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.feedback_service_affected_item, parent, false);
        }

        if (service == null)
        {
            return convertView;
        }

        Button button = convertView.findViewById(R.id.itemButton);
        LinearLayout subServiceLayout = convertView.findViewById(R.id.subServiceLayout);

        List<SubService> subServices = new ArrayList<>();
        // service.subServices must be non-null, or Collections.addAll throws a
        // NullPointerException.
        Collections.addAll(subServices, service.subServices);

        // Each bind builds a fresh sub-adapter, whose selection starts at -1, and stores it on the
        // item, so getSelected reads the sub-adapter from the latest bind.
        SubServiceAffectedAdapter subAdapter = new SubServiceAffectedAdapter(getContext(), subServices, service, this, style);

        service.subServiceLayout = subServiceLayout;
        service.button = button;
        service.subAdapter = subAdapter;

        // A recycled row may still hold another item's sub-service views, so they are cleared
        // before new ones are added.
        subServiceLayout.removeAllViews();
        // Sub-service rows are created for every entry and added straight to the layout, so all of
        // them exist whether or not the layout is visible.
        for (int i = 0; i < subAdapter.getCount(); i++)
        {
            subServiceLayout.addView(subAdapter.getView(i, null, subServiceLayout));
        }

        button.setText(service.label);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The click captures this service, so restyling applies to the item bound here
                // even if the row view is reused later.
                setSelected(service);
            }
        });

        return convertView;
    }

    /**
     * Called by a sub-adapter after it records its choice, so the component can read an up-to-date
     * selection.
     */
    public void onSubServiceSelected()
    {
        component.onSubServiceSelected();
    }

    /**
     * Items not yet passed through getView have no layout or button and are skipped. Selected
     * must be non-null and bound.
     */
    public void setSelected(ServiceAffected selected)
    {
        // Every bound item is reset, including the one being selected, which is restyled just
        // after.
        for (ServiceAffected item : items)
        {
            if (item.subServiceLayout == null || item.button == null) continue;
            item.subServiceLayout.setVisibility(View.GONE);
            item.button.setBackgroundResource(R.drawable.feedback_button_unselected);
            item.button.setTextColor(ContextCompat.getColor(getContext(), R.color.feedback_button_text_unselected));
        }

        selected.subServiceLayout.setVisibility(View.VISIBLE);
        selected.button.setBackgroundResource(R.drawable.feedback_button_selected);
        selected.button.setTextColor(ContextCompat.getColor(getContext(), R.color.feedback_button_text_selected));

        this.selected = selected;
    }
}
