/*
 * Binds the tower-layer info window callout, a CustomBubbleLayout root with six TextViews for
 * delete, frequency, title, latitude, longitude and note, to typed fields. inflate builds the view
 * tree from the layout resource and defers to bind, which finds each child and either returns a
 * fully populated binding or throws. Nothing is stored beyond the root and the six references, so
 * one binding serves one inflated callout.
 */
package com.quatevik.krakendoa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quatevik.krakendoa.R;
import com.quatevik.krakendoa.presentation.views.CustomBubbleLayout;

public final class TowerLayerInfoWindowLayoutCalloutBinding implements ViewBinding {
  @NonNull
  private final CustomBubbleLayout rootView;

  @NonNull
  public final TextView deleteText;

  @NonNull
  public final TextView frequencyText;

  @NonNull
  public final TextView infoWindowTitle;

  @NonNull
  public final TextView latitudeText;

  @NonNull
  public final TextView longitudeText;

  @NonNull
  public final TextView noteText;

  private TowerLayerInfoWindowLayoutCalloutBinding(@NonNull CustomBubbleLayout rootView,
      @NonNull TextView deleteText, @NonNull TextView frequencyText,
      @NonNull TextView infoWindowTitle, @NonNull TextView latitudeText,
      @NonNull TextView longitudeText, @NonNull TextView noteText) {
    this.rootView = rootView;
    this.deleteText = deleteText;
    this.frequencyText = frequencyText;
    this.infoWindowTitle = infoWindowTitle;
    this.latitudeText = latitudeText;
    this.longitudeText = longitudeText;
    this.noteText = noteText;
  }

  @Override
  @NonNull
  public CustomBubbleLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TowerLayerInfoWindowLayoutCalloutBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false): the callout is created detached and without
    // parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TowerLayerInfoWindowLayoutCalloutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; the view joins it solely through the addView
    // call below.
    View root = inflater.inflate(R.layout.tower_layer_info_window_layout_callout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TowerLayerInfoWindowLayoutCalloutBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    // Lookup order is delete_text, frequency_text, info_window_title, latitude_text,
    // longitude_text, note_text; id tracks whichever is being tried, so with only note_text
    // missing, the five earlier lookups succeed and the message names note_text.
    missingId: {
      id = R.id.delete_text;
      TextView deleteText = ViewBindings.findChildViewById(rootView, id);
      if (deleteText == null) {
        break missingId;
      }

      id = R.id.frequency_text;
      TextView frequencyText = ViewBindings.findChildViewById(rootView, id);
      if (frequencyText == null) {
        break missingId;
      }

      // info_window_title is the same id constant the symbol-layer callout uses; because the
      // lookup is scoped to rootView, each callout finds its own title view.
      id = R.id.info_window_title;
      TextView infoWindowTitle = ViewBindings.findChildViewById(rootView, id);
      if (infoWindowTitle == null) {
        break missingId;
      }

      id = R.id.latitude_text;
      TextView latitudeText = ViewBindings.findChildViewById(rootView, id);
      if (latitudeText == null) {
        break missingId;
      }

      id = R.id.longitude_text;
      TextView longitudeText = ViewBindings.findChildViewById(rootView, id);
      if (longitudeText == null) {
        break missingId;
      }

      id = R.id.note_text;
      TextView noteText = ViewBindings.findChildViewById(rootView, id);
      if (noteText == null) {
        break missingId;
      }

      // Reached only after every lookup returned non-null, which is what lets the constructor's
      // NonNull parameters hold; the cast to CustomBubbleLayout must match the layout's root
      // element.
      return new TowerLayerInfoWindowLayoutCalloutBinding((CustomBubbleLayout) rootView, deleteText,
          frequencyText, infoWindowTitle, latitudeText, longitudeText, noteText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
