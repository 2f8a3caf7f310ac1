/*
 * Binds the whats_new_activity layout, a RelativeLayout root with a toolbar, two image buttons,
 * two buttons, a dots row, two frames, two text views and a CustomViewPager from the slider
 * package. Either inflate overload or a direct bind call ends in the same lookup chain of eleven
 * ids, and the binding is constructed only after all of them resolve. Callers thus receive either
 * a binding with every child field set or a NullPointerException naming the first absent id.
 */
package com.evtavo.hdmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBindings;

import com.evtavo.hdmobile.slider.CustomViewPager;

import com.evtavo.hdmobile.R;

public final class WhatsNewActivityBinding {
  private final RelativeLayout rootView;

  public final ImageButton backButton;

  public final LinearLayout dotsLayout;

  public final FrameLayout pageFrame;

  public final TextView titleText;

  public final Button skipButton;

  public final FrameLayout contentFrame;

  public final Toolbar toolbar;

  public final ImageButton closeButton;

  public final Button nextButton;

  /**
   * Holds the view with id toolbar_title, while titleText holds title_text, so the two text fields
   * are not paired by their names.
   */
  public final TextView subtitleText;

  /**
   * Typed as the app's CustomViewPager, so the view with id view_pager must be that class or a
   * subclass, because the generic result of findChildViewById is cast when it is assigned.
   */
  public final CustomViewPager viewPager;

  private WhatsNewActivityBinding(RelativeLayout rootView,
      ImageButton backButton, LinearLayout dotsLayout,
      FrameLayout pageFrame, TextView titleText, Button skipButton,
      FrameLayout contentFrame, Toolbar toolbar,
      ImageButton closeButton, Button nextButton, TextView subtitleText,
      CustomViewPager viewPager) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.dotsLayout = dotsLayout;
    this.pageFrame = pageFrame;
    this.titleText = titleText;
    this.skipButton = skipButton;
    this.contentFrame = contentFrame;
    this.toolbar = toolbar;
    this.closeButton = closeButton;
    this.nextButton = nextButton;
    this.subtitleText = subtitleText;
    this.viewPager = viewPager;
  }

  public RelativeLayout getRoot() {
    return rootView;
  }

  public static WhatsNewActivityBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static WhatsNewActivityBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // A non-null parent supplies layout params even though attachToRoot is false. Attachment is
    // left to the flag below and requires parent to be non-null.
    View root = inflater.inflate(R.layout.whats_new_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The chain of eleven lookups stops at the first null. For example, if close_button and
   * view_pager are both absent, the exception names close_button because it is checked eighth and
   * view_pager eleventh.
   */
  public static WhatsNewActivityBinding bind(View rootView) {
    // Breaks out with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.back_button;
      ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.dots_layout;
      LinearLayout dotsLayout = ViewBindings.findChildViewById(rootView, id);
      if (dotsLayout == null) {
        break missingId;
      }

      id = R.id.page_frame;
      FrameLayout pageFrame = ViewBindings.findChildViewById(rootView, id);
      if (pageFrame == null) {
        break missingId;
      }

      id = R.id.title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.skip_button;
      Button skipButton = ViewBindings.findChildViewById(rootView, id);
      if (skipButton == null) {
        break missingId;
      }

      id = R.id.content_frame;
      FrameLayout contentFrame = ViewBindings.findChildViewById(rootView, id);
      if (contentFrame == null) {
        break missingId;
      }

      // R.id.toolbar is the same resource id that activity_meas binds, and each binding resolves
      // it only within its own tree.
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.close_button;
      ImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.next_button;
      Button nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.toolbar_title;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.view_pager;
      CustomViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order, not the lookup order, and the cast
      // requires a RelativeLayout root.
      return new WhatsNewActivityBinding((RelativeLayout) rootView, backButton, dotsLayout,
          pageFrame, titleText, skipButton, contentFrame, toolbar, closeButton, nextButton,
          subtitleText, viewPager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
