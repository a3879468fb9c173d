/*
 * Gives typed access to dialog_base. inflate builds the tree and passes its root to bind, which
 * finds the five children by id and throws on the first missing one. Nothing is constructed until
 * every lookup succeeds.
 */
package com.quatevik.krakendoa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quatevik.krakendoa.R;

/**
 * Holds the LinearLayout root of dialog_base, its title, the content ViewStub and the
 * three buttons.
 */
public final class DialogBaseBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Holds the stub object found at bind time; inflating a ViewStub replaces it in its parent, and
   * this field still refers to the stub.
   */
  @NonNull
  public final ViewStub contentLayout;

  @NonNull
  public final TextView headerTitle;

  @NonNull
  public final Button negativeButton;

  @NonNull
  public final Button neutralButton;

  @NonNull
  public final Button positiveButton;

  private DialogBaseBinding(@NonNull LinearLayout rootView, @NonNull ViewStub contentLayout,
      @NonNull TextView headerTitle, @NonNull Button negativeButton, @NonNull Button neutralButton,
      @NonNull Button positiveButton) {
    this.rootView = rootView;
    this.contentLayout = contentLayout;
    this.headerTitle = headerTitle;
    this.negativeButton = negativeButton;
    this.neutralButton = neutralButton;
    this.positiveButton = positiveButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogBaseBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing a null parent and false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogBaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached whatever attachToParent says; attaching happens below and needs parent to
    // be non-null.
    View root = inflater.inflate(R.layout.dialog_base, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogBaseBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      // Children are resolved in alphabetical order of id name; id is updated first, so a break
      // reports the right one.
      id = R.id.contentLayout;
      ViewStub contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.headerTitle;
      TextView headerTitle = ViewBindings.findChildViewById(rootView, id);
      if (headerTitle == null) {
        break missingId;
      }

      id = R.id.negativeButton;
      Button negativeButton = ViewBindings.findChildViewById(rootView, id);
      if (negativeButton == null) {
        break missingId;
      }

      id = R.id.neutralButton;
      Button neutralButton = ViewBindings.findChildViewById(rootView, id);
      if (neutralButton == null) {
        break missingId;
      }

      id = R.id.positiveButton;
      Button positiveButton = ViewBindings.findChildViewById(rootView, id);
      if (positiveButton == null) {
        break missingId;
      }

      // The root is cast to LinearLayout unchecked, and the five children go in constructor order.
      return new DialogBaseBinding((LinearLayout) rootView, contentLayout, headerTitle,
          negativeButton, neutralButton, positiveButton);
    }
    // Resolves the id to package:type/name through the root's Resources for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
