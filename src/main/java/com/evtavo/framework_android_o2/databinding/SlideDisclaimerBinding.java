/*
 * Binds the slide_disclaimer layout, whose RelativeLayout root holds two buttons and two text
 * views. inflate creates the views without letting the inflater attach them, optionally adds the
 * root to the parent, then calls bind. bind looks up the four children by id in a fixed order and
 * builds the binding only if all are present.
 */
package com.evtavo.framework_android_o2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import uk.co.o2.android.mynetwork.R;

public final class SlideDisclaimerBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button agreeButton;

  @NonNull
  public final Button disagreeButton;

  @NonNull
  public final TextView disclaimerText;

  @NonNull
  public final TextView headerText;

  private SlideDisclaimerBinding(@NonNull RelativeLayout rootView, @NonNull Button agreeButton,
      @NonNull Button disagreeButton, @NonNull TextView disclaimerText,
      @NonNull TextView headerText) {
    this.rootView = rootView;
    this.agreeButton = agreeButton;
    this.disagreeButton = disagreeButton;
    this.disclaimerText = disclaimerText;
    this.headerText = headerText;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SlideDisclaimerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent supplies layout parameters only; with attachToParent true the parent must be non-null
    // for addView.
    View root = inflater.inflate(R.layout.slide_disclaimer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SlideDisclaimerBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Lookups run agree, disagree, disclaimer, header, and the first null breaks out of the block,
    // skipping the constructor.
    missingId: {
      id = R.id.agree;
      Button agreeButton = ViewBindings.findChildViewById(rootView, id);
      if (agreeButton == null) {
        break missingId;
      }

      id = R.id.disagree;
      Button disagreeButton = ViewBindings.findChildViewById(rootView, id);
      if (disagreeButton == null) {
        break missingId;
      }

      id = R.id.disclaimer;
      TextView disclaimerText = ViewBindings.findChildViewById(rootView, id);
      if (disclaimerText == null) {
        break missingId;
      }

      id = R.id.header;
      TextView headerText = ViewBindings.findChildViewById(rootView, id);
      if (headerText == null) {
        break missingId;
      }

      // The root is cast only after all four lookups succeed, so a root that is not a
      // RelativeLayout fails here with ClassCastException rather than with the missing-view error.
      return new SlideDisclaimerBinding((RelativeLayout) rootView, agreeButton, disagreeButton,
          disclaimerText, headerText);
    }
    // getResourceName turns the numeric id into its package:type/name form for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
