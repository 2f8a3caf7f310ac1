/*
 * Binds the slide_login_portal layout, a ScrollView root containing a text view, three edit
 * fields, four buttons and a RelativeLayout container, each exposed as a final field. inflate
 * creates the tree and passes its root to bind. bind checks nine ids one after another and only
 * then calls the private constructor, so every child field of a returned binding is non-null.
 * getRoot returns the ScrollView root.
 */
package com.evtavo.hdmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBindings;

import com.evtavo.hdmobile.R;

public final class SlideLoginPortalBinding {
  private final ScrollView rootView;

  public final Button firstButton;

  public final Button fourthButton;

  /**
   * Holds the child with id login_container. It is looked up last in bind, so it is checked only
   * after all text, input and button views were found.
   */
  public final RelativeLayout mainContainer;

  /**
   * Holds the edit field with id pairing_input, while the other two edit fields are bound from
   * login_second_input and login_third_input.
   */
  public final AppCompatEditText pairingInput;

  public final TextView portalText;

  public final AppCompatEditText secondInput;

  public final Button secondButton;

  public final AppCompatEditText thirdInput;

  public final Button thirdButton;

  private SlideLoginPortalBinding(ScrollView rootView, Button firstButton,
      Button fourthButton, RelativeLayout mainContainer,
      AppCompatEditText pairingInput, TextView portalText,
      AppCompatEditText secondInput, Button secondButton,
      AppCompatEditText thirdInput, Button thirdButton) {
    this.rootView = rootView;
    this.firstButton = firstButton;
    this.fourthButton = fourthButton;
    this.mainContainer = mainContainer;
    this.pairingInput = pairingInput;
    this.portalText = portalText;
    this.secondInput = secondInput;
    this.secondButton = secondButton;
    this.thirdInput = thirdInput;
    this.thirdButton = thirdButton;
  }

  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root then carries no parent-supplied layout params.
   */
  public static SlideLoginPortalBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static SlideLoginPortalBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.slide_login_portal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookup order is portal_text, then the three inputs, then buttons first to fourth, then
   * login_container, and whichever is first absent in that order is the id reported.
   */
  public static SlideLoginPortalBinding bind(View rootView) {
    // Breaks out with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.portal_text;
      TextView portalText = ViewBindings.findChildViewById(rootView, id);
      if (portalText == null) {
        break missingId;
      }

      id = R.id.login_second_input;
      AppCompatEditText secondInput = ViewBindings.findChildViewById(rootView, id);
      if (secondInput == null) {
        break missingId;
      }

      id = R.id.login_third_input;
      AppCompatEditText thirdInput = ViewBindings.findChildViewById(rootView, id);
      if (thirdInput == null) {
        break missingId;
      }

      id = R.id.pairing_input;
      AppCompatEditText pairingInput = ViewBindings.findChildViewById(rootView, id);
      if (pairingInput == null) {
        break missingId;
      }

      id = R.id.login_first_button;
      Button firstButton = ViewBindings.findChildViewById(rootView, id);
      if (firstButton == null) {
        break missingId;
      }

      id = R.id.login_second_button;
      Button secondButton = ViewBindings.findChildViewById(rootView, id);
      if (secondButton == null) {
        break missingId;
      }

      id = R.id.login_third_button;
      Button thirdButton = ViewBindings.findChildViewById(rootView, id);
      if (thirdButton == null) {
        break missingId;
      }

      id = R.id.login_fourth_button;
      Button fourthButton = ViewBindings.findChildViewById(rootView, id);
      if (fourthButton == null) {
        break missingId;
      }

      id = R.id.login_container;
      RelativeLayout mainContainer = ViewBindings.findChildViewById(rootView, id);
      if (mainContainer == null) {
        break missingId;
      }

      // The cast requires the bound root to be a ScrollView, otherwise ClassCastException is
      // thrown after all child lookups have passed.
      return new SlideLoginPortalBinding((ScrollView) rootView, firstButton, fourthButton,
          mainContainer, pairingInput, portalText, secondInput, secondButton, thirdInput,
          thirdButton);
    }
    // For example, a layout without login_third_button leaves id at that value, giving a message
    // that ends in the entry name login_third_button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
