/*
 * Binds the whats_new_item layout, a ConstraintLayout root holding a heading, body text, an icon
 * and four Guideline views. Inflating and calling bind directly both end in one lookup chain over
 * seven child ids. The root itself is not looked up but cast and stored twice, once as rootView
 * and once as cl2. A missing child stops the chain and throws a NullPointerException with the
 * resource name of that id.
 */
package com.evtavo.hdmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBindings;

import com.evtavo.hdmobile.R;

public final class WhatsNewItemBinding {
  private final ConstraintLayout rootView;

  public final TextView bodyText;

  /**
   * Refers to the same object as the root, set in bind from the cast root view rather than from a
   * lookup.
   */
  public final ConstraintLayout cl2;

  public final Guideline endGuide;

  public final Guideline guideline;

  public final Guideline guidelineL;

  public final Guideline guidelineR;

  public final ImageView icon;

  /**
   * Filled from the view with id heading_text, the same id whats_new_meas binds to its firstText.
   */
  public final TextView titleText;

  private WhatsNewItemBinding(ConstraintLayout rootView, TextView bodyText,
      ConstraintLayout cl2, Guideline endGuide, Guideline guideline, Guideline guidelineL,
      Guideline guidelineR, ImageView icon, TextView titleText) {
    this.rootView = rootView;
    this.bodyText = bodyText;
    this.cl2 = cl2;
    this.endGuide = endGuide;
    this.guideline = guideline;
    this.guidelineL = guidelineL;
    this.guidelineR = guidelineR;
    this.icon = icon;
    this.titleText = titleText;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static WhatsNewItemBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static WhatsNewItemBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.whats_new_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static WhatsNewItemBinding bind(View rootView) {
    // Breaks out with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.heading_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.body_text;
      TextView bodyText = ViewBindings.findChildViewById(rootView, id);
      if (bodyText == null) {
        break missingId;
      }

      id = R.id.item_guideline;
      Guideline guideline = ViewBindings.findChildViewById(rootView, id);
      if (guideline == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.edge_guideline;
      Guideline endGuide = ViewBindings.findChildViewById(rootView, id);
      if (endGuide == null) {
        break missingId;
      }

      // Because this cast comes after five successful lookups, a root that is not a
      // ConstraintLayout fails here with ClassCastException instead of taking the
      // NullPointerException path.
      ConstraintLayout cl2 = (ConstraintLayout) rootView;

      // The two side guidelines are checked last, so their absence is reported only when the five
      // earlier children are present.
      id = R.id.guideline_left;
      Guideline guidelineL = ViewBindings.findChildViewById(rootView, id);
      if (guidelineL == null) {
        break missingId;
      }

      id = R.id.guideline_right;
      Guideline guidelineR = ViewBindings.findChildViewById(rootView, id);
      if (guidelineR == null) {
        break missingId;
      }

      return new WhatsNewItemBinding((ConstraintLayout) rootView, bodyText, cl2, endGuide,
          guideline, guidelineL, guidelineR, icon, titleText);
    }
    // For example, with item_guideline missing, id was last set to R.id.item_guideline, so that
    // entry name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
