/*
 * Shows services as buttons laid out two to a table row and reports taps as the tapped service's
 * numeric id. setServices drops id "0", pairs each remaining id with its name, then clears and
 * rebuilds the table, so each call replaces the previous set. Taps reach the listener registered
 * with setOnClickListener, which is read at click time, so it may be set before or after
 * setServices.
 */
package com.evtavo.commonui.status;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import uk.co.o2.android.mynetwork.R;

public class StatusServiceComponent extends LinearLayout {

    private TableLayout table;
    private OnClickListener clickListener;

    public StatusServiceComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        View.inflate(getContext(), R.layout.status_service_component, this);
        table = findViewById(R.id.serviceTable);
    }

    /**
     * Inside this class OnClickListener names the nested interface, so this overloads View's
     * setOnClickListener rather than overriding it, and it only covers service-button taps.
     */
    public void setOnClickListener(OnClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * serviceNames shares positions with serviceIds and must be at least as long. Each id must
     * parse as an int, or Integer.parseInt throws NumberFormatException. Empty arrays clear the
     * table and add no rows.
     */
    public void setServices(String[] serviceIds, String[] serviceNames) {
        int totalItems = serviceIds.length;

        // Filter out Service #: 0
        for (String id : serviceIds) {
            if (id.equals("0")) {
                totalItems--;
            }
        }

        // Example: ids {"0","7","9"} give totalItems 2, so items holds services 7 and 9 in input
        // order.
        ServiceItem[] items = new ServiceItem[totalItems];
        int i = 0;
        for (int j = 0; j < serviceIds.length; j++) {
            String serviceId = serviceIds[j];
            int id = Integer.parseInt(serviceId);
            if (id != 0) {
                items[i] = new ServiceItem(id, serviceNames[j]);
                i++;
            }
        }

        table.removeAllViews();
        TableRow row = new TableRow(getContext());
        for (int k = 0; k < totalItems; k++) {
            ServiceItem item = items[k];
            RelativeLayout itemView = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.status_service_item, null);
            Button btn = itemView.findViewById(R.id.serviceButton);
            btn.setText(item.name);
            row.addView(itemView);
            TableRow.LayoutParams params = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Even positions are left cells and odd positions right cells; the two 5 px margins
            // leave a 10 px gap between a pair.
            int type = k % 2;
            if (type == 0) {
                params.rightMargin = 5;
            } else if (type == 1) {
                params.leftMargin = 5;
            }
            // With an odd total the last item is alone in its row, and that row is centred.
            // Example: 3 items give rows [0,1] and [2], with item 2 centred.
            if ((k == (totalItems - 1)) && type == 0) {
                params.span = 1;
                row.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            itemView.setLayoutParams(params);
            if (type == 1 || (k == (totalItems - 1))) {
                // Row is full or this is the last item: add it and start a new one if more follow
                table.addView(row);
                if ((k != (totalItems - 1))) {
                    row = new TableRow(getContext());
                }
            }

            // View.OnClickListener is spelled out because the bare name means the nested interface
            // here. Each listener captures its own item, so every button reports its own id.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onClick(item.serviceId);
                    }
                }
            });
        }
    }

    public interface OnClickListener {
        /**
         * The id is never 0, because those items are filtered out.
         */
        void onClick(int serviceId);
    }

    private class ServiceItem {
        private final int serviceId;
        private final String name;

        private ServiceItem(int serviceId, String name) {
            this.name = name;
            this.serviceId = serviceId;
        }
    }
}
