/*
 * Wraps the inflated place-autocomplete fragment layout, whose root must be a ConstraintLayout,
 * and exposes only that root because no child views are bound by id. Both inflate overloads
 * inflate the layout and hand the result to bind, which does the null check and the cast.
 */
package com.quatevik.krakendoa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.quatevik.krakendoa.R;

public final class FragmentPlaceAutocompleteBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  private FragmentPlaceAutocompleteBinding(@NonNull ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  @NonNull
  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPlaceAutocompleteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPlaceAutocompleteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so the parent only supplies layout params; attaching happens by
    // hand below when requested.
    View root = inflater.inflate(R.layout.fragment_place_autocomplete, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPlaceAutocompleteBinding bind(@NonNull View rootView) {
    // The NonNull annotation is not enforced at runtime, so this explicit check turns a null
    // argument into an exception naming the parameter.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new FragmentPlaceAutocompleteBinding((ConstraintLayout) rootView);
  }
}
