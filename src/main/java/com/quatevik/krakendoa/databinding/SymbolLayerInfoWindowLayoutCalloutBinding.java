/*
 * Binds the symbol-layer info window callout, whose root is a CustomBubbleLayout, to six TextView
 * fields so the caller can fill them from one object. inflate builds the view tree and hands it to
 * bind, and bind can also wrap a tree inflated elsewhere. bind resolves every child before
 * constructing the binding, so a returned instance never holds a null field.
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

public final class SymbolLayerInfoWindowLayoutCalloutBinding implements ViewBinding {
  @NonNull
  private final CustomBubbleLayout rootView;

  /**
   * Each public field refers to a view inside rootView and is final, so writing through it changes
   * the shown callout directly.
   */
  @NonNull
  public final TextView infoWindowConf;

  @NonNull
  public final TextView infoWindowFreq;

  @NonNull
  public final TextView infoWindowGps;

  @NonNull
  public final TextView infoWindowPwr;

  @NonNull
  public final TextView infoWindowRdf;

  @NonNull
  public final TextView infoWindowTitle;

  private SymbolLayerInfoWindowLayoutCalloutBinding(@NonNull CustomBubbleLayout rootView,
      @NonNull TextView infoWindowConf, @NonNull TextView infoWindowFreq,
      @NonNull TextView infoWindowGps, @NonNull TextView infoWindowPwr,
      @NonNull TextView infoWindowRdf, @NonNull TextView infoWindowTitle) {
    this.rootView = rootView;
    this.infoWindowConf = infoWindowConf;
    this.infoWindowFreq = infoWindowFreq;
    this.infoWindowGps = infoWindowGps;
    this.infoWindowPwr = infoWindowPwr;
    this.infoWindowRdf = infoWindowRdf;
    this.infoWindowTitle = infoWindowTitle;
  }

  @Override
  @NonNull
  public CustomBubbleLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SymbolLayerInfoWindowLayoutCalloutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SymbolLayerInfoWindowLayoutCalloutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A given parent is used here only to build layout params; it gains the view only through the
    // addView call when attachToParent is true.
    View root = inflater.inflate(R.layout.symbol_layer_info_window_layout_callout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SymbolLayerInfoWindowLayoutCalloutBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    // The six lookups run from info_window_conf to info_window_title; if info_window_gps and
    // info_window_title are both missing, the break after the gps lookup ends the search with id
    // set to info_window_gps.
    missingId: {
      id = R.id.info_window_conf;
      TextView infoWindowConf = ViewBindings.findChildViewById(rootView, id);
      if (infoWindowConf == null) {
        break missingId;
      }

      id = R.id.info_window_freq;
      TextView infoWindowFreq = ViewBindings.findChildViewById(rootView, id);
      if (infoWindowFreq == null) {
        break missingId;
      }

      id = R.id.info_window_gps;
      TextView infoWindowGps = ViewBindings.findChildViewById(rootView, id);
      if (infoWindowGps == null) {
        break missingId;
      }

      id = R.id.info_window_pwr;
      TextView infoWindowPwr = ViewBindings.findChildViewById(rootView, id);
      if (infoWindowPwr == null) {
        break missingId;
      }

      id = R.id.info_window_rdf;
      TextView infoWindowRdf = ViewBindings.findChildViewById(rootView, id);
      if (infoWindowRdf == null) {
        break missingId;
      }

      id = R.id.info_window_title;
      TextView infoWindowTitle = ViewBindings.findChildViewById(rootView, id);
      if (infoWindowTitle == null) {
        break missingId;
      }

      // The cast requires the layout root to be a CustomBubbleLayout; any other root type fails
      // here with ClassCastException rather than the missing-view error.
      return new SymbolLayerInfoWindowLayoutCalloutBinding((CustomBubbleLayout) rootView,
          infoWindowConf, infoWindowFreq, infoWindowGps, infoWindowPwr, infoWindowRdf,
          infoWindowTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
