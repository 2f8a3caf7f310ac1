/*
 * Binds the TWAMP stats screen's start button and six result text views by id, checking each in
 * turn and failing on the first one missing. bind walks the ids inside a labelled block. Each step
 * stores its id before searching, so when a break leaves the block, id still names the view that
 * was not found and the error reports it. The binding is built only when all seven views are
 * found.
 */
package com.evtavo.hdmeasure.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.evtavo.hdmeasure.R;

/**
 * View binding for activity_twampstats (TwampActivity), under the short field names its caller
 * uses: c the start button; d average, e count of received/sent packets, f jitter, g loss,
 * h maximum and i minimum round trip.
 */
public final class ActivityTwampstatsBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button c;

  @NonNull
  public final TextView d;

  @NonNull
  public final TextView e;

  @NonNull
  public final TextView f;

  @NonNull
  public final TextView g;

  @NonNull
  public final TextView h;

  @NonNull
  public final TextView i;

  /**
   * The fields keep the single-letter names c through i; bind shows which id fills each of them.
   */
  private ActivityTwampstatsBinding(@NonNull LinearLayout rootView, @NonNull Button c,
      @NonNull TextView d, @NonNull TextView e, @NonNull TextView f, @NonNull TextView g,
      @NonNull TextView h, @NonNull TextView i) {
    this.rootView = rootView;
    this.c = c;
    this.d = d;
    this.e = e;
    this.f = f;
    this.g = g;
    this.h = h;
    this.i = i;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTwampstatsBinding inflate(@NonNull LayoutInflater inflater) {
    return bind(inflater.inflate(R.layout.activity_twampstats, null, false));
  }

  @NonNull
  public static ActivityTwampstatsBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out of this block skips the return and reaches the throw below; the successful path
    // leaves only through the return.
    missingId: {
      id = R.id.twampStartButton;
      Button c = ViewBindings.findChildViewById(rootView, id);
      if (c == null) {
        break missingId;
      }

      id = R.id.twampAvgText;
      TextView d = ViewBindings.findChildViewById(rootView, id);
      if (d == null) {
        break missingId;
      }

      id = R.id.twampCountText;
      TextView e = ViewBindings.findChildViewById(rootView, id);
      if (e == null) {
        break missingId;
      }

      id = R.id.twampJitterText;
      TextView f = ViewBindings.findChildViewById(rootView, id);
      if (f == null) {
        break missingId;
      }

      id = R.id.twampLossText;
      TextView g = ViewBindings.findChildViewById(rootView, id);
      if (g == null) {
        break missingId;
      }

      id = R.id.twampMaxText;
      TextView h = ViewBindings.findChildViewById(rootView, id);
      if (h == null) {
        break missingId;
      }

      id = R.id.twampMinText;
      TextView i = ViewBindings.findChildViewById(rootView, id);
      if (i == null) {
        break missingId;
      }

      // The root itself must be a LinearLayout; otherwise this cast throws ClassCastException.
      return new ActivityTwampstatsBinding((LinearLayout) rootView, c, d, e, f, g, h, i);
    }
    // id still holds the last value assigned, which is the one whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
