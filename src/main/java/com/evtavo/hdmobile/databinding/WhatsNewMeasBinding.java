/*
 * Binds the whats_new_meas layout, a ConstraintLayout root with three buttons, two text views and
 * three Guideline views. Inflating and calling bind directly both run the same chain of eight
 * child lookups and construct the binding only when all succeed. The root is stored twice, as
 * rootView and as cl1, from one cast in bind. The ids heading_text, body_text, edge_guideline,
 * guideline_left and guideline_right are shared with whats_new_item.
 */
package com.evtavo.hdmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBindings;

import com.evtavo.hdmobile.R;

public final class WhatsNewMeasBinding {
  private final ConstraintLayout rootView;

  public final ConstraintLayout cl1;

  public final Button firstButton;

  /**
   * Holds the view with id heading_text, and secondText holds the one with id body_text.
   */
  public final TextView firstText;

  public final Guideline guidelineL;

  public final Guideline guidelineR;

  public final Button secondButton;

  public final TextView secondText;

  /**
   * Filled from the view with id edge_guideline, the same id that whats_new_item stores as
   * endGuide.
   */
  public final Guideline startGuideline;

  public final Button thirdButton;

  private WhatsNewMeasBinding(ConstraintLayout rootView, ConstraintLayout cl1,
      Button firstButton, TextView firstText, Guideline guidelineL,
      Guideline guidelineR, Button secondButton, TextView secondText,
      Guideline startGuideline, Button thirdButton) {
    this.rootView = rootView;
    this.cl1 = cl1;
    this.firstButton = firstButton;
    this.firstText = firstText;
    this.guidelineL = guidelineL;
    this.guidelineR = guidelineR;
    this.secondButton = secondButton;
    this.secondText = secondText;
    this.startGuideline = startGuideline;
    this.thirdButton = thirdButton;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static WhatsNewMeasBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static WhatsNewMeasBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // parent, when given, is used only for layout params at this step. Adding the root to it is
    // done separately and needs parent to be non-null.
    View root = inflater.inflate(R.layout.whats_new_meas, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks run in the order first button, heading, second button, body, edge guideline, third
   * button, then the left and right guidelines. For example, a tree lacking meas_third_button and
   * guideline_left reports meas_third_button.
   */
  public static WhatsNewMeasBinding bind(View rootView) {
    // Breaks out with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.meas_first_button;
      Button firstButton = ViewBindings.findChildViewById(rootView, id);
      if (firstButton == null) {
        break missingId;
      }

      id = R.id.heading_text;
      TextView firstText = ViewBindings.findChildViewById(rootView, id);
      if (firstText == null) {
        break missingId;
      }

      id = R.id.meas_second_button;
      Button secondButton = ViewBindings.findChildViewById(rootView, id);
      if (secondButton == null) {
        break missingId;
      }

      id = R.id.body_text;
      TextView secondText = ViewBindings.findChildViewById(rootView, id);
      if (secondText == null) {
        break missingId;
      }

      id = R.id.edge_guideline;
      Guideline startGuideline = ViewBindings.findChildViewById(rootView, id);
      if (startGuideline == null) {
        break missingId;
      }

      id = R.id.meas_third_button;
      Button thirdButton = ViewBindings.findChildViewById(rootView, id);
      if (thirdButton == null) {
        break missingId;
      }

      // cl1 is the root itself, not a child lookup, and this cast throws ClassCastException before
      // the guideline lookups if the root is another type.
      ConstraintLayout cl1 = (ConstraintLayout) rootView;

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

      return new WhatsNewMeasBinding((ConstraintLayout) rootView, cl1, firstButton, firstText,
          guidelineL, guidelineR, secondButton, secondText, startGuideline, thirdButton);
    }
    // Reached only by a break, so id always holds the id of the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
