/*
 * Lets the user pick an affected service and one of its sub-services. setItems pairs each service
 * name with its row of sub-service names, builds a ServiceAffectedAdapter over them, and adds each
 * service view to the options container. The component hands itself to the adapter, and
 * onSubServiceSelected forwards to the SelectionListener. getSelected returns the adapter's
 * AffectedSelection. setStyle only affects adapters built later, so it must be called before
 * setItems.
 */
package com.evtavo.commonui.feedback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.evtavo.commonui.Style;
import com.evtavo.commonui.feedback.adapters.ServiceAffectedAdapter;

import uk.co.o2.android.mynetwork.R;

import java.util.ArrayList;
import java.util.List;

public class FeedbackServiceAffectedComponent extends LinearLayout {
   private LinearLayout optionsContainer;
   private ServiceAffectedAdapter adapter;

   private FeedbackServiceAffectedComponent.SelectionListener selectionListener;

   private Style style;
   private final Context context;

   public FeedbackServiceAffectedComponent(Context context, AttributeSet attrs) {
      super(context, attrs);
      // STANDARD is used unless setStyle is called before setItems.
      this.style = Style.STANDARD;
      this.context = context;
      this.inflateLayout();
   }

   private void inflateLayout() {
      inflate(this.getContext(), R.layout.feedback_service_affected, this);
      this.optionsContainer = this.findViewById(R.id.options);
   }

   private void notifySelected() {
      FeedbackServiceAffectedComponent.SelectionListener listener;
      if ((listener = this.selectionListener) != null) {
         listener.onSelected();
      }

   }

   public ServiceAffectedAdapter.AffectedSelection getSelected() {
      // Needs setItems to have run, because the adapter stays null until then.
      return this.adapter.getSelected();
   }

   public void onSubServiceSelected() {
      this.notifySelected();
   }

   public void setItems(String[] services, String[][] subServices) {
      if (services == null) {
         return;
      }
      List<ServiceAffectedAdapter.ServiceAffected> affected = new ArrayList<>();

      for(int i = 0; i < services.length; ++i) {
         String service = services[i];
         // subServices must have a row for each service, and rows are matched to services by
         // index. Example: services {"Calls","Data"} with subServices {{"In","Out"},{"4G"}} give
         // Calls with sub-services 0 "In" and 1 "Out", and Data with sub-service 0 "4G".
         String[] subServiceNames = subServices[i];
         ServiceAffectedAdapter.SubService[] subServiceItems = new ServiceAffectedAdapter.SubService[subServiceNames.length];

         for(int j = 0; j < subServiceNames.length; ++j) {
            subServiceItems[j] = new ServiceAffectedAdapter.SubService(j, subServiceNames[j]);
         }

         affected.add(new ServiceAffectedAdapter.ServiceAffected(i, service, subServiceItems));
      }

      ServiceAffectedAdapter newAdapter;
      this.adapter = newAdapter = new ServiceAffectedAdapter(this.getContext(), affected, this, this.style);

      for(int position = 0; position < newAdapter.getCount(); ++position) {
         View view = this.adapter.getView(position, (View)null, this.optionsContainer);
         this.optionsContainer.addView(view);
      }

   }

   public void setSelectionListener(FeedbackServiceAffectedComponent.SelectionListener listener) {
      this.selectionListener = listener;
   }

   public void setStyle(Style value) {
      this.style = value;
   }

   public interface SelectionListener {
      void onSelected();
   }
}
