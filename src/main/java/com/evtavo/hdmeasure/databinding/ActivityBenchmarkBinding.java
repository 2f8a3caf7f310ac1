/*
 * Finds the benchmark screen's eighteen child views by resource id once, at bind time, and exposes
 * them as typed final fields so callers never look views up themselves. inflate builds the layout
 * with no parent and hands it to bind. bind fills an array in a fixed order, and the private
 * constructor casts each slot to its field's type. The position of an id in bind's array and the
 * slot the constructor reads must agree, or a view lands in the wrong field or fails its cast.
 */
package com.evtavo.hdmeasure.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.evtavo.hdmeasure.R;

/**
 * View binding for activity_benchmark (BenchmarkActivity): the controls above the map and the
 * signal panel below it. The map itself is a fragment, found through the fragment manager.
 */
public final class ActivityBenchmarkBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Switch throttleSwitch;

  @NonNull
  public final ImageView throttleWarning;

  @NonNull
  public final ImageButton intervalDecreaseButton;

  @NonNull
  public final TextView intervalText;

  @NonNull
  public final ImageButton intervalIncreaseButton;

  @NonNull
  public final ImageButton startButton;

  @NonNull
  public final ImageButton pauseButton;

  @NonNull
  public final CheckBox connectivityTestCheckBox;

  @NonNull
  public final CheckBox pingTestCheckBox;

  @NonNull
  public final LinearLayout signalLayout;

  @NonNull
  public final TextView noSignalLayout;

  @NonNull
  public final TextView signalText;

  @NonNull
  public final ProgressBar asuProgressBar;

  @NonNull
  public final TextView asuText;

  @NonNull
  public final TextView cellIdText;

  @NonNull
  public final TextView bearerText;

  @NonNull
  public final TextView operatorText;

  @NonNull
  public final TextView testRunCountText;

  /**
   * Slot i holds the view found for ids[i] in bind, so views[5] is startButton and views[17] is
   * testRunCountText. Reordering only one side throws ClassCastException when the types differ, or
   * silently swaps two views of the same type.
   */
  private ActivityBenchmarkBinding(@NonNull LinearLayout rootView, @NonNull View[] views) {
    this.rootView = rootView;
    this.throttleSwitch = (Switch) views[0];
    this.throttleWarning = (ImageView) views[1];
    this.intervalDecreaseButton = (ImageButton) views[2];
    this.intervalText = (TextView) views[3];
    this.intervalIncreaseButton = (ImageButton) views[4];
    this.startButton = (ImageButton) views[5];
    this.pauseButton = (ImageButton) views[6];
    this.connectivityTestCheckBox = (CheckBox) views[7];
    this.pingTestCheckBox = (CheckBox) views[8];
    this.signalLayout = (LinearLayout) views[9];
    this.noSignalLayout = (TextView) views[10];
    this.signalText = (TextView) views[11];
    this.asuProgressBar = (ProgressBar) views[12];
    this.asuText = (TextView) views[13];
    this.cellIdText = (TextView) views[14];
    this.bearerText = (TextView) views[15];
    this.operatorText = (TextView) views[16];
    this.testRunCountText = (TextView) views[17];
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBenchmarkBinding inflate(@NonNull LayoutInflater inflater) {
    // The layout is inflated with no parent and not attached, so the caller must add getRoot() to
    // its own window. The root element's layout parameters are not applied against a parent.
    return bind(inflater.inflate(R.layout.activity_benchmark, null, false));
  }

  /**
   * Every view is required; the first one missing is named in the exception.
   */
  @NonNull
  public static ActivityBenchmarkBinding bind(@NonNull View rootView) {
    // The position of each id here must match the slot the constructor reads for its field.
    int[] ids = {
        R.id.throttleSwitch, R.id.throttleWarning, R.id.intervalDecreaseButton, R.id.intervalText,
        R.id.intervalIncreaseButton, R.id.startButton, R.id.pauseButton,
        R.id.connectivityTestCheckBox, R.id.pingTestCheckBox, R.id.signalLayout,
        R.id.noSignalLayout, R.id.signalText, R.id.asuProgressBar, R.id.asuText, R.id.cellIdText,
        R.id.bearerText, R.id.operatorText, R.id.testRunCountText
    };
    View[] views = new View[ids.length];
    for (int i = 0; i < ids.length; i++) {
      views[i] = ViewBindings.findChildViewById(rootView, ids[i]);
      if (views[i] == null) {
        // Resolves the numeric id to its package:id/name form, so the message names the missing
        // view.
        String missingId = rootView.getResources().getResourceName(ids[i]);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
      }
    }
    // The root itself must be a LinearLayout, or this cast throws ClassCastException.
    return new ActivityBenchmarkBinding((LinearLayout) rootView, views);
  }
}
