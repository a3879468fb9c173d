/*
 * Gives typed access to custom_dialog. inflate builds the tree and hands its root to bind, which
 * resolves the TextView entries by id and throws on the first it cannot find. getRoot returns the
 * LinearLayout root.
 */
package com.quatevik.krakendoa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quatevik.krakendoa.R;

/**
 * Holds the LinearLayout root and the five required menu items of custom_dialog, the long-press
 * marker menu.
 */
public final class CustomDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvAddMarker;

  @NonNull
  public final TextView tvCopyCoordinates;

  @NonNull
  public final TextView tvMoveGrid;

  @NonNull
  public final TextView tvNavigate;

  @NonNull
  public final TextView tvOpenGoogleMaps;

  private CustomDialogBinding(@NonNull LinearLayout rootView, @NonNull TextView tvAddMarker,
      @NonNull TextView tvCopyCoordinates, @NonNull TextView tvMoveGrid,
      @NonNull TextView tvNavigate, @NonNull TextView tvOpenGoogleMaps) {
    this.rootView = rootView;
    this.tvAddMarker = tvAddMarker;
    this.tvCopyCoordinates = tvCopyCoordinates;
    this.tvMoveGrid = tvMoveGrid;
    this.tvNavigate = tvNavigate;
    this.tvOpenGoogleMaps = tvOpenGoogleMaps;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not passed on: the root is inflated detached and added afterwards, which
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.custom_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomDialogBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      // id always holds the lookup in progress, so if only tvMoveGrid is absent, the break leaves
      // its id for the message below.
      id = R.id.tvAddMarker;
      // A view of another class under this id fails with ClassCastException here, not with the
      // missing-view error.
      TextView tvAddMarker = ViewBindings.findChildViewById(rootView, id);
      if (tvAddMarker == null) {
        break missingId;
      }

      id = R.id.tvCopyCoordinates;
      TextView tvCopyCoordinates = ViewBindings.findChildViewById(rootView, id);
      if (tvCopyCoordinates == null) {
        break missingId;
      }

      id = R.id.tvMoveGrid;
      TextView tvMoveGrid = ViewBindings.findChildViewById(rootView, id);
      if (tvMoveGrid == null) {
        break missingId;
      }

      id = R.id.tvNavigate;
      TextView tvNavigate = ViewBindings.findChildViewById(rootView, id);
      if (tvNavigate == null) {
        break missingId;
      }

      id = R.id.tvOpenGoogleMaps;
      TextView tvOpenGoogleMaps = ViewBindings.findChildViewById(rootView, id);
      if (tvOpenGoogleMaps == null) {
        break missingId;
      }

      // The root is cast without a check, so a root that is not a LinearLayout fails here.
      return new CustomDialogBinding((LinearLayout) rootView, tvAddMarker, tvCopyCoordinates,
          tvMoveGrid, tvNavigate, tvOpenGoogleMaps);
    }
    // The id is turned into its resource name through the root's Resources, giving a message like
    // Missing required view with ID: package:id/tvMoveGrid.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
