/*
 * Shows a column of single-choice frequency buttons. setItems wraps each string in a
 * SimpleButtonAdapter button numbered by its array index, inflates each button view into the
 * options container, and routes every click to the registered SelectionListener. The listener gets
 * no argument and reads the choice through getSelected.
 */
package com.evtavo.commonui.feedback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.evtavo.commonui.feedback.adapters.SimpleButtonAdapter;

import uk.co.o2.android.mynetwork.R;

import java.util.ArrayList;
import java.util.List;

public class FeedbackFrequencyComponent extends LinearLayout {
   private LinearLayout optionsContainer;
   private FeedbackFrequencyComponent.SelectionListener selectionListener;
   private SimpleButtonAdapter adapter;

   public FeedbackFrequencyComponent(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.inflateLayout();
   }

   private void inflateLayout() {
      inflate(this.getContext(), R.layout.feedback_frequency, this);
      this.optionsContainer = this.findViewById(R.id.options);
   }

   private void notifySelected() {
      FeedbackFrequencyComponent.SelectionListener selectionListener;
      if ((selectionListener = this.selectionListener) != null) {
         selectionListener.onSelected();
      }

   }

   public int getSelected() {
      // Returns the adapter's index unchanged, including -1, which FeedbackCustomComponent treats
      // as no selection. setItems must have run first, because the adapter is null until then.
      return this.adapter.getSelected();
   }

   public void setItems(String[] items) {
      // A null array leaves the current adapter and buttons as they were.
      if (items == null) {
         return;
      }

      List<SimpleButtonAdapter.SimpleButton> buttons = new ArrayList<>();

      for(int i = 0; i < items.length; ++i) {
         buttons.add(new SimpleButtonAdapter.SimpleButton(i, items[i]));
      }

      SimpleButtonAdapter newAdapter;
      // Button ids equal array positions, so the selected index maps straight back into the
      // caller's array.
      this.adapter = newAdapter = new SimpleButtonAdapter(this.getContext(), buttons, new com.evtavo.commonui.feedback.adapters.SimpleButtonAdapter.OnClickListener() {
         public void onClick() {
            FeedbackFrequencyComponent.this.notifySelected();
         }
      });

      for(int position = 0; position < newAdapter.getCount(); ++position) {
         View view = this.adapter.getView(position, (View)null, this.optionsContainer);
         this.optionsContainer.addView(view);
      }

   }

   public void setSelectionListener(FeedbackFrequencyComponent.SelectionListener listener) {
      this.selectionListener = listener;
   }

   public interface SelectionListener {
      void onSelected();
   }
}
