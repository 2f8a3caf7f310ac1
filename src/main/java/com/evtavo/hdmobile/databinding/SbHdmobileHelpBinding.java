/*
 * Binds the sb_hdmobile_help layout, whose LinearLayout root holds a help TextView and a WebView,
 * and exposes both as final fields. Both inflate overloads route through bind, which checks
 * help_text first and help_web_view second and throws if either is absent.
 */
package com.evtavo.hdmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.evtavo.hdmobile.R;

public final class SbHdmobileHelpBinding {
  private final LinearLayout rootView;

  public final TextView textView;

  public final WebView webView;

  private SbHdmobileHelpBinding(LinearLayout rootView, TextView textView,
      WebView webView) {
    this.rootView = rootView;
    this.textView = textView;
    this.webView = webView;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static SbHdmobileHelpBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static SbHdmobileHelpBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater only borrows parent for layout params, and the root is
    // added to parent below only when attachToParent is true.
    View root = inflater.inflate(R.layout.sb_hdmobile_help, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static SbHdmobileHelpBinding bind(View rootView) {
    // Breaks out with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.help_text;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.help_web_view;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      return new SbHdmobileHelpBinding((LinearLayout) rootView, textView, webView);
    }
    // Reached only via break: if help_text is missing, the message names it and help_web_view is
    // never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
