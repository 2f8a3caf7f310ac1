/*
 * Holds typed references to the views of the visual_web layout: a root LinearLayout holding a
 * WebView, a progress bar, four text views and an action button. Callers either inflate the layout
 * through inflate or pass an already inflated root to bind. Both paths end in bind, which looks up
 * every child by id and builds the object only when all seven are found, so each public field is
 * non-null once construction succeeds.
 */
package com.evtavo.hdmeasure.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.evtavo.hdmeasure.R;

public final class VisualWebBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button actionButton;

  @NonNull
  public final TextView firstText;

  @NonNull
  public final TextView fourthText;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView secondText;

  @NonNull
  public final TextView thirdText;

  @NonNull
  public final WebView webView;

  private VisualWebBinding(@NonNull LinearLayout rootView, @NonNull Button actionButton,
      @NonNull TextView firstText, @NonNull TextView fourthText, @NonNull ProgressBar progressBar,
      @NonNull TextView secondText, @NonNull TextView thirdText, @NonNull WebView webView) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.firstText = firstText;
    this.fourthText = fourthText;
    this.progressBar = progressBar;
    this.secondText = secondText;
    this.thirdText = thirdText;
    this.webView = webView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with attachToParent false so the parent only supplies layout params and the call
   * returns the new root rather than the parent. The root is then added by hand when requested, so
   * bind always receives the layout's own root.
   */
  @NonNull
  public static VisualWebBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.visual_web, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VisualWebBinding bind(@NonNull View rootView) {
    // id is updated before each lookup, so when a lookup returns null and the block is left, id
    // still names the missing view; for example, a layout without webSecondText reaches the throw
    // with id equal to R.id.webSecondText.
    int id;
    missingId: {
      id = R.id.webFirstText;
      TextView firstText = ViewBindings.findChildViewById(rootView, id);
      if (firstText == null) {
        break missingId;
      }

      id = R.id.webActionButton;
      Button actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.webSecondText;
      TextView secondText = ViewBindings.findChildViewById(rootView, id);
      if (secondText == null) {
        break missingId;
      }

      id = R.id.webProgressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.webThirdText;
      TextView thirdText = ViewBindings.findChildViewById(rootView, id);
      if (thirdText == null) {
        break missingId;
      }

      id = R.id.webFourthText;
      TextView fourthText = ViewBindings.findChildViewById(rootView, id);
      if (fourthText == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The root is cast without a check, so a root that is not a LinearLayout fails here with a
      // ClassCastException rather than the missing-view error.
      return new VisualWebBinding((LinearLayout) rootView, actionButton, firstText, fourthText,
          progressBar, secondText, thirdText, webView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
