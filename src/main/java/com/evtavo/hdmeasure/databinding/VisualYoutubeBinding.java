/*
 * Applies the same binding pattern as the web layout to visual_youtube: references to a
 * YouTubePlayerView from the android-youtube-player library, an overlay view, title and subtitle
 * text and an action button. inflate delegates to bind, which resolves all five children and
 * either returns a fully populated instance or throws.
 */
package com.evtavo.hdmeasure.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import com.evtavo.hdmeasure.R;

public final class VisualYoutubeBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button actionButton;

  /**
   * Typed only as View, so any widget class the layout uses under youtubeOverlay is accepted.
   */
  @NonNull
  public final View overlayView;

  @NonNull
  public final YouTubePlayerView playerView;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final TextView titleText;

  private VisualYoutubeBinding(@NonNull LinearLayout rootView, @NonNull Button actionButton,
      @NonNull View overlayView, @NonNull YouTubePlayerView playerView,
      @NonNull TextView subtitleText, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.overlayView = overlayView;
    this.playerView = playerView;
    this.subtitleText = subtitleText;
    this.titleText = titleText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VisualYoutubeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.visual_youtube, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VisualYoutubeBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in a fixed order and stop at the first null, and only that id is reported; a
    // layout missing both youtubeTitleText and youtubePlayerView reports youtubeTitleText.
    missingId: {
      id = R.id.youtubeOverlay;
      View overlayView = ViewBindings.findChildViewById(rootView, id);
      if (overlayView == null) {
        break missingId;
      }

      id = R.id.youtubeTitleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.youtubeActionButton;
      Button actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.youtubeSubtitleText;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.youtubePlayerView;
      YouTubePlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      return new VisualYoutubeBinding((LinearLayout) rootView, actionButton, overlayView, playerView,
          subtitleText, titleText);
    }
    // getResourceName turns the numeric id into its full resource name for the message. The
    // exception type is NullPointerException, so callers catching that type also catch a missing
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
