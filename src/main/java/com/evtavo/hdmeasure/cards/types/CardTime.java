/*
 * Base for cards that let the user pick a time period from a popup menu anchored to a view. A
 * subclass calls attachPeriodMenu or attachPeriodMenuTo once to put a click listener on the
 * anchor. Each click inflates a fresh popup from the time_period menu. The chosen item is turned
 * into an Enums.TimePeriod and passed to the subclass's onPeriodSelected.
 */
package com.evtavo.hdmeasure.cards.types;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;

import com.evtavo.hdmeasure.Enums;

import com.evtavo.hdmeasure.R;

public abstract class CardTime extends Card {

    protected abstract void onPeriodSelected(Enums.TimePeriod p);

    /**
     * The default wiring hides the all-time option, leaving only today and one week.
     */
    protected void attachPeriodMenu(final Context context, final View anchor) {
        attachPeriodMenuTo(context, anchor, true);
    }

    protected void attachPeriodMenuTo(final Context context, final View anchor, final boolean hideAllTime) {
        anchor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(context, anchor);
                //inflate menu
                popup.inflate(R.menu.time_period);

                // Hiding affects only this popup instance, since a new one is inflated on every
                // click.
                if(hideAllTime)
                    popup.getMenu().findItem(R.id.periodAllTime).setVisible(false);

                //implement click events
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        if(item.getItemId() == R.id.periodToday){
                            CardTime.this.onPeriodSelected(Enums.TimePeriod.TODAY);
                            return true;
                        }else if(item.getItemId() == R.id.periodOneWeek){
                            CardTime.this.onPeriodSelected(Enums.TimePeriod.ONE_WEEK);
                            return true;
                        }else if(item.getItemId() == R.id.periodAllTime){
                            CardTime.this.onPeriodSelected(Enums.TimePeriod.ALL_TIME);
                            return true;
                        }

                        // Returning false reports that the item was not handled here.
                        return false;
                    }
                });

                // The cast requires the popup's menu to be a MenuBuilder; the helper shows that
                // menu anchored to the same view.
                MenuPopupHelper menuHelper = new MenuPopupHelper(context, (MenuBuilder) popup.getMenu(), anchor);
                menuHelper.show();
            }
        });
    }
    public abstract void refresh();


}
