/*
 * Wraps the view tree of the activity_meas layout so callers reach its fragment container, toolbar
 * and title text through typed final fields instead of repeated id lookups. Callers either inflate
 * the layout, which hands the new root to bind, or pass an already inflated root straight to bind.
 * Both routes end in the same checks, and a missing child throws an exception rather than yielding
 * a binding with null fields.
 */
package com.evtavo.hdmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBindings;

import com.evtavo.hdmobile.R;

public final class ActivityMeasBinding {
  private final RelativeLayout rootView;

  public final FragmentContainerView fragmentContainer;

  public final Toolbar toolbar;

  /**
   * Holds the view with id toolbar_title, not a view with an id named after the field.
   */
  public final TextView textView;

  private ActivityMeasBinding(RelativeLayout rootView,
      FragmentContainerView fragmentContainer, Toolbar toolbar,
      TextView textView) {
    this.rootView = rootView;
    this.fragmentContainer = fragmentContainer;
    this.toolbar = toolbar;
    this.textView = textView;
  }

  public RelativeLayout getRoot() {
    return rootView;
  }

  public static ActivityMeasBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityMeasBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, a non-null parent still supplies layout params for the root, while
    // attaching is done separately below so that only the flag decides it.
    View root = inflater.inflate(R.layout.activity_meas, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityMeasBinding bind(View rootView) {
    // Breaks out with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.fragment_container;
      FragmentContainerView fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbar_title;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      return new ActivityMeasBinding((RelativeLayout) rootView, fragmentContainer, toolbar,
          textView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
