/*
 * Shows a titled list of single-choice buttons built from a string array. setItems turns each
 * string into a SimpleButtonAdapter button, inflates every button view into the options container,
 * and keeps the array so getSelected can map the adapter's chosen index back to its text. Clicks
 * reach the registered SelectionListener with no argument, so the listener reads the choice
 * through getSelected. Until setItems runs there is no adapter, and getSelected returns an empty
 * string.
 */
package com.evtavo.commonui.feedback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evtavo.commonui.feedback.adapters.SimpleButtonAdapter;

import uk.co.o2.android.mynetwork.R;

import java.util.ArrayList;
import java.util.List;

public class FeedbackCustomComponent extends LinearLayout {
   private LinearLayout optionsContainer;
   private TextView titleView;
   private FeedbackCustomComponent.SelectionListener selectionListener;
   private SimpleButtonAdapter adapter;
   /**
    * Kept together with the adapter, because the adapter's selected index is used directly as an
    * index into this array.
    */
   private String[] items;

   public FeedbackCustomComponent(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.inflateLayout();
   }

   private void inflateLayout() {
      inflate(this.getContext(), R.layout.feedback_custom, this);
      this.optionsContainer = this.findViewById(R.id.options);
      this.titleView = this.findViewById(R.id.title);
   }

   private void notifySelected() {
      FeedbackCustomComponent.SelectionListener selectionListener;
      if ((selectionListener = this.selectionListener) != null) {
         selectionListener.onSelected();
      }

   }

   public String getSelected() {
      SimpleButtonAdapter simpleButtonAdapter;
      // With no adapter yet, or an adapter reporting -1, the result is an empty string; for items
      // {"Slow","Dropped"} with index 1 selected, the result is "Dropped".
      return (simpleButtonAdapter = this.adapter) != null && simpleButtonAdapter.getSelected() != -1 ? this.items[this.adapter.getSelected()] : "";
   }

   public void setItems(String[] items) {
      if (items == null) {
         // A null array leaves the previous items, adapter and button views in place.
         return;
      }
      this.items = items;

      List<SimpleButtonAdapter.SimpleButton> buttons = new ArrayList<>();

      for(int i = 0; i < items.length; ++i) {
         buttons.add(new SimpleButtonAdapter.SimpleButton(i, items[i]));
      }

      SimpleButtonAdapter newAdapter;
      this.adapter = newAdapter = new SimpleButtonAdapter(this.getContext(), buttons, new com.evtavo.commonui.feedback.adapters.SimpleButtonAdapter.OnClickListener() {
         public void onClick() {
            FeedbackCustomComponent.this.notifySelected();
         }
      });
      // Clearing first means a second call replaces the old buttons instead of adding new ones
      // after them.
      this.optionsContainer.removeAllViews();

      for(int position = 0; position < newAdapter.getCount(); ++position) {
         View view = this.adapter.getView(position, (View)null, this.optionsContainer);
         this.optionsContainer.addView(view);
      }

   }

   public void setSelectionListener(FeedbackCustomComponent.SelectionListener listener) {
      this.selectionListener = listener;
   }

   public void setTitle(String title) {
      this.titleView.setText(title);
   }

   public interface SelectionListener {
      void onSelected();
   }
}
