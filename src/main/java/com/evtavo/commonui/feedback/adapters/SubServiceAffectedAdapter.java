/*
 * Builds the checkable sub-service rows for one ServiceAffected. ServiceAffectedAdapter.getView
 * calls getView for each entry and adds the rows to its layout directly. A row click sets every
 * bound icon to unchecked and the clicked one to checked, using the drawables for the current
 * style. It then stores the row's id and tells the parent adapter, which forwards the choice to
 * the component.
 */
package com.evtavo.commonui.feedback.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.evtavo.commonui.Style;
import com.evtavo.commonui.feedback.adapters.ServiceAffectedAdapter.SubService;

import uk.co.o2.android.mynetwork.R;

import java.util.List;

class SubServiceAffectedAdapter extends ArrayAdapter<ServiceAffectedAdapter.SubService>
{

    private final ServiceAffectedAdapter.ServiceAffected service;
    private final List<ServiceAffectedAdapter.SubService> subServices;
    private final ServiceAffectedAdapter adapter;
    private final Style style;
    /**
     * -1 until a row is clicked; ServiceAffectedAdapter.getSelected reads it through getSelected.
     */
    private int selectedId = -1;

    SubServiceAffectedAdapter(Context context, List<ServiceAffectedAdapter.SubService> items, ServiceAffectedAdapter.ServiceAffected service, ServiceAffectedAdapter adapter, Style style)
    {
        super(context, 0, items);
        this.service = service;
        this.adapter = adapter;
        this.subServices = items;
        this.style = style;
    }

    void selectSubService(SubService selected)
    {
        for (SubService s : subServices)
        {
            // List entries may be null, and rows not yet bound have no icon; both are skipped.
            if(s != null && s.icon != null)
            {
                // Style.BUTTONS picks the button-styled drawables; any other style uses the plain
                // ones.
                if(style == Style.BUTTONS)
                {
                    s.icon.setImageResource(R.drawable.feedback_sub_service_button_unchecked);
                }
                else
                {
                    s.icon.setImageResource(R.drawable.feedback_sub_service_unchecked);
                }
            }
        }

        if(selected.icon != null)
        {
            if(style == Style.BUTTONS)
            {
                selected.icon.setImageResource(R.drawable.feedback_sub_service_button_checked);
            }
            else
            {
                selected.icon.setImageResource(R.drawable.feedback_sub_service_checked);
            }
        }

        selectedId = selected.id;
        // The id is stored before the parent is told, so a component reading the selection in its
        // callback sees the new choice.
        adapter.onSubServiceSelected();
    }

    public int getSelected()
    {
        return selectedId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final SubService subService = getItem(position);

        if(convertView == null)
        {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.feedback_sub_service_item, parent, false);
        }

        if (subService == null)
        {
            return convertView;
        }

        // The row's views are stored on the SubService, which selectSubService relies on to change
        // icons later.
        subService.button = convertView.findViewById(R.id.itemButton);
        subService.button.setText(subService.label);
        subService.icon = convertView.findViewById(R.id.subServiceIcon);

        // Each bind starts the icon unchecked, whatever selectedId currently holds.
        if(style == Style.BUTTONS)
        {
            subService.icon.setImageResource(R.drawable.feedback_sub_service_button_unchecked);
        }
        else
        {
            subService.icon.setImageResource(R.drawable.feedback_sub_service_unchecked);
        }

        subService.button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectSubService(subService);
            }
        });

        return convertView;
    }
}
