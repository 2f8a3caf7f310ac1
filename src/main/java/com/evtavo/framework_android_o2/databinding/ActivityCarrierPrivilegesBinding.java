/*
 * Wraps one inflated activity_carrier_privileges layout: inflate() builds the view tree with no
 * parent, the private constructor looks up each view by its id once, and callers then read the
 * public fields and getRoot().
 */
package com.evtavo.framework_android_o2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import uk.co.o2.android.mynetwork.R;

/**
 * Typed handles to the views in activity_carrier_privileges: the four diagnostics buttons and the
 * text they report into.
 */
public final class ActivityCarrierPrivilegesBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button checkPrivilegesButton;

  @NonNull
  public final Button apnButton;

  @NonNull
  public final Button configUpdateButton;

  @NonNull
  public final Button imsStatusButton;

  @NonNull
  public final TextView carrierStatusText;

  private ActivityCarrierPrivilegesBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
    this.checkPrivilegesButton = rootView.findViewById(R.id.check_privileges_button);
    this.apnButton = rootView.findViewById(R.id.apn_button);
    this.configUpdateButton = rootView.findViewById(R.id.config_update_button);
    this.imsStatusButton = rootView.findViewById(R.id.ims_status_button);
    this.carrierStatusText = rootView.findViewById(R.id.carrier_status_text);
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCarrierPrivilegesBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and attachToRoot false the layout's own root comes back unattached, with
    // no parent layout params applied; the cast needs that root to be a LinearLayout.
    View root = inflater.inflate(R.layout.activity_carrier_privileges, null, false);
    return new ActivityCarrierPrivilegesBinding((LinearLayout) root);
  }
}
