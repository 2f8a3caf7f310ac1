/*
 * Binds the pin_select_container layout, a RelativeLayout root holding four LinearLayout and
 * TextView pairs, one pair each for the first to fourth position. The three-argument inflate
 * builds the tree and hands its root to bind, which can also be called on a tree inflated
 * elsewhere. bind checks all eight ids before any binding is created, so each child field of a
 * returned binding is non-null.
 */
package com.evtavo.hdmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.evtavo.hdmobile.R;

public final class PinSelectContainerBinding {
  private final RelativeLayout rootView;

  public final LinearLayout firstLayout;

  public final TextView firstText;

  public final LinearLayout fourthLayout;

  public final TextView fourthText;

  public final LinearLayout secondLayout;

  public final TextView secondText;

  public final LinearLayout thirdLayout;

  public final TextView thirdText;

  private PinSelectContainerBinding(RelativeLayout rootView,
      LinearLayout firstLayout, TextView firstText,
      LinearLayout fourthLayout, TextView fourthText,
      LinearLayout secondLayout, TextView secondText,
      LinearLayout thirdLayout, TextView thirdText) {
    this.rootView = rootView;
    this.firstLayout = firstLayout;
    this.firstText = firstText;
    this.fourthLayout = fourthLayout;
    this.fourthText = fourthText;
    this.secondLayout = secondLayout;
    this.secondText = secondText;
    this.thirdLayout = thirdLayout;
    this.thirdText = thirdText;
  }

  /**
   * When parent is null, attachToParent must be false, since the attach step calls addView on
   * parent.
   */
  public static PinSelectContainerBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.pin_select_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the layout and then the text for each position, in the order first, second, third,
   * fourth, so if several are absent the exception names the earliest one in that sequence. For
   * example, with both pin_second_text and pin_fourth_layout absent, id still holds
   * pin_second_text when the block is left.
   */
  public static PinSelectContainerBinding bind(View rootView) {
    // Breaks out with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.pin_first_layout;
      LinearLayout firstLayout = ViewBindings.findChildViewById(rootView, id);
      if (firstLayout == null) {
        break missingId;
      }

      id = R.id.pin_first_text;
      TextView firstText = ViewBindings.findChildViewById(rootView, id);
      if (firstText == null) {
        break missingId;
      }

      id = R.id.pin_second_layout;
      LinearLayout secondLayout = ViewBindings.findChildViewById(rootView, id);
      if (secondLayout == null) {
        break missingId;
      }

      id = R.id.pin_second_text;
      TextView secondText = ViewBindings.findChildViewById(rootView, id);
      if (secondText == null) {
        break missingId;
      }

      id = R.id.pin_third_layout;
      LinearLayout thirdLayout = ViewBindings.findChildViewById(rootView, id);
      if (thirdLayout == null) {
        break missingId;
      }

      id = R.id.pin_third_text;
      TextView thirdText = ViewBindings.findChildViewById(rootView, id);
      if (thirdText == null) {
        break missingId;
      }

      id = R.id.pin_fourth_layout;
      LinearLayout fourthLayout = ViewBindings.findChildViewById(rootView, id);
      if (fourthLayout == null) {
        break missingId;
      }

      id = R.id.pin_fourth_text;
      TextView fourthText = ViewBindings.findChildViewById(rootView, id);
      if (fourthText == null) {
        break missingId;
      }

      // Constructor order is first, fourth, second, third for the layout and text pairs, which
      // differs from the lookup order above, so the arguments must stay matched by name.
      return new PinSelectContainerBinding((RelativeLayout) rootView, firstLayout, firstText,
          fourthLayout, fourthText, secondLayout, secondText, thirdLayout, thirdText);
    }
    // id holds the value set just before the failed lookup, and getResourceName turns it into the
    // package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
