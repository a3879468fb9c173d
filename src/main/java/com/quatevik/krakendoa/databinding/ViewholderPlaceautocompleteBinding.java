/*
 * Binds one row of the place-autocomplete list, a ConstraintLayout holding a name TextView, a
 * formatted-address TextView and an ImageView, so a holder can set those views directly. inflate
 * creates the row and passes it to bind, which checks the three children in turn and throws naming
 * the first one absent. The root is exposed twice, through getRoot and the public root field, and
 * both refer to the same ConstraintLayout.
 */
package com.quatevik.krakendoa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quatevik.krakendoa.R;

public final class ViewholderPlaceautocompleteBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView placeAutocompleteFormattedAddress;

  @NonNull
  public final ImageView placeAutocompleteImage;

  @NonNull
  public final TextView placeAutocompleteName;

  /**
   * Same object as rootView, set from the cast in bind rather than from a lookup, so it can never
   * be the missing view.
   */
  @NonNull
  public final ConstraintLayout root;

  private ViewholderPlaceautocompleteBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView placeAutocompleteFormattedAddress,
      @NonNull ImageView placeAutocompleteImage, @NonNull TextView placeAutocompleteName,
      @NonNull ConstraintLayout root) {
    this.rootView = rootView;
    this.placeAutocompleteFormattedAddress = placeAutocompleteFormattedAddress;
    this.placeAutocompleteImage = placeAutocompleteImage;
    this.placeAutocompleteName = placeAutocompleteName;
    this.root = root;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewholderPlaceautocompleteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewholderPlaceautocompleteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; the row is added to it only when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.viewholder_placeautocomplete, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewholderPlaceautocompleteBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    // Checks run formatted address, then image, then name; if the image and name views are both
    // absent, id is left at placeAutocompleteImage and that is the resource named in the
    // exception.
    missingId: {
      id = R.id.placeAutocompleteFormattedAddress;
      TextView placeAutocompleteFormattedAddress = ViewBindings.findChildViewById(rootView, id);
      if (placeAutocompleteFormattedAddress == null) {
        break missingId;
      }

      id = R.id.placeAutocompleteImage;
      ImageView placeAutocompleteImage = ViewBindings.findChildViewById(rootView, id);
      if (placeAutocompleteImage == null) {
        break missingId;
      }

      id = R.id.placeAutocompleteName;
      TextView placeAutocompleteName = ViewBindings.findChildViewById(rootView, id);
      if (placeAutocompleteName == null) {
        break missingId;
      }

      // The root needs no lookup, and this cast throws ClassCastException if the row's root is not
      // a ConstraintLayout.
      ConstraintLayout root = (ConstraintLayout) rootView;

      return new ViewholderPlaceautocompleteBinding((ConstraintLayout) rootView,
          placeAutocompleteFormattedAddress, placeAutocompleteImage, placeAutocompleteName, root);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
