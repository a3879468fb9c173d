/*
 * Gives typed access to the views of activity_place_autocomplete. inflate builds the tree and
 * passes its root to bind, which looks up each required child by id. bind throws on the first
 * child that is absent, so no binding exists with a null field. All fields are final, so a binding
 * stays tied to the tree it was built from.
 */
package com.quatevik.krakendoa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quatevik.krakendoa.R;

/**
 * Holds the ConstraintLayout root of activity_place_autocomplete, its six required children
 * and the root again as searchPlaceRoot.
 */
public final class ActivityPlaceAutocompleteBinding implements ViewBinding {
  /**
   * Same object as searchPlaceRoot; getRoot returns it typed as ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView backButton;

  @NonNull
  public final ImageView clearSearchButton;

  @NonNull
  public final TextView nothingFoundView;

  @NonNull
  public final EditText searchPlaceEditText;

  @NonNull
  public final RecyclerView searchPlacesResultsList;

  @NonNull
  public final FrameLayout searchPlacesResultsView;

  @NonNull
  public final ConstraintLayout searchPlaceRoot;

  private ActivityPlaceAutocompleteBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView backButton, @NonNull ImageView clearSearchButton,
      @NonNull TextView nothingFoundView, @NonNull EditText searchPlaceEditText,
      @NonNull RecyclerView searchPlacesResultsList, @NonNull FrameLayout searchPlacesResultsView,
      @NonNull ConstraintLayout searchPlaceRoot) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.clearSearchButton = clearSearchButton;
    this.nothingFoundView = nothingFoundView;
    this.searchPlaceEditText = searchPlaceEditText;
    this.searchPlacesResultsList = searchPlacesResultsList;
    this.searchPlacesResultsView = searchPlacesResultsView;
    this.searchPlaceRoot = searchPlaceRoot;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlaceAutocompleteBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is left detached and its layout attributes produce no LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlaceAutocompleteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is always inflated detached and added afterwards, so attachToParent true needs a
    // non-null parent. A parent alone still supplies the root's LayoutParams.
    View root = inflater.inflate(R.layout.activity_place_autocomplete, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlaceAutocompleteBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      // Lookups run in alphabetical order of id name. id is set before each one, so after a break
      // it names the view that was not found.
      id = R.id.backButton;
      // A view of another class under this id fails with ClassCastException at this assignment,
      // not with the missing-view error.
      ImageView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.clearSearchButton;
      ImageView clearSearchButton = ViewBindings.findChildViewById(rootView, id);
      if (clearSearchButton == null) {
        break missingId;
      }

      id = R.id.nothingFoundView;
      TextView nothingFoundView = ViewBindings.findChildViewById(rootView, id);
      if (nothingFoundView == null) {
        break missingId;
      }

      id = R.id.searchPlaceEditText;
      EditText searchPlaceEditText = ViewBindings.findChildViewById(rootView, id);
      if (searchPlaceEditText == null) {
        break missingId;
      }

      id = R.id.searchPlacesResultsList;
      RecyclerView searchPlacesResultsList = ViewBindings.findChildViewById(rootView, id);
      if (searchPlacesResultsList == null) {
        break missingId;
      }

      id = R.id.searchPlacesResultsView;
      FrameLayout searchPlacesResultsView = ViewBindings.findChildViewById(rootView, id);
      if (searchPlacesResultsView == null) {
        break missingId;
      }

      // Not a lookup but the root itself, so it cannot be missing; a root that is not a
      // ConstraintLayout fails the cast.
      ConstraintLayout searchPlaceRoot = (ConstraintLayout) rootView;

      return new ActivityPlaceAutocompleteBinding((ConstraintLayout) rootView, backButton,
          clearSearchButton, nothingFoundView, searchPlaceEditText, searchPlacesResultsList,
          searchPlacesResultsView, searchPlaceRoot);
    }
    // getResourceName gives package:type/name, so a missing back button is reported as
    // package:id/backButton.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
