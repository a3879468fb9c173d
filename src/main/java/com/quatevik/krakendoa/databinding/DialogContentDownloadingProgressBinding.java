/*
 * Gives typed access to dialog_content_downloading_progress. inflate builds the tree and passes
 * its root to bind, which resolves seven children by id and throws on the first missing one. Every
 * field is final and non-null once construction succeeds, and getRoot returns the LinearLayout
 * root.
 */
package com.quatevik.krakendoa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quatevik.krakendoa.R;

/**
 * Holds the LinearLayout root of dialog_content_downloading_progress, its title and the downloading
 * and capacity bars with their texts.
 */
public final class DialogContentDownloadingProgressBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Bar and texts for capacity; the downloading trio below mirrors them one for one.
   */
  @NonNull
  public final ProgressBar capacityProgressBar;

  @NonNull
  public final TextView capacityTextDescription;

  @NonNull
  public final TextView capacityTextPercentage;

  @NonNull
  public final ProgressBar downloadingProgressBar;

  @NonNull
  public final TextView downloadingTextDescription;

  @NonNull
  public final TextView downloadingTextPercentage;

  /**
   * Bound by the plain id title, which is looked up last.
   */
  @NonNull
  public final TextView title;

  private DialogContentDownloadingProgressBinding(@NonNull LinearLayout rootView,
      @NonNull ProgressBar capacityProgressBar, @NonNull TextView capacityTextDescription,
      @NonNull TextView capacityTextPercentage, @NonNull ProgressBar downloadingProgressBar,
      @NonNull TextView downloadingTextDescription, @NonNull TextView downloadingTextPercentage,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.capacityProgressBar = capacityProgressBar;
    this.capacityTextDescription = capacityTextDescription;
    this.capacityTextPercentage = capacityTextPercentage;
    this.downloadingProgressBar = downloadingProgressBar;
    this.downloadingTextDescription = downloadingTextDescription;
    this.downloadingTextPercentage = downloadingTextPercentage;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogContentDownloadingProgressBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent, leaving the root detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogContentDownloadingProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not forwarded; the root is added below instead, so attaching requires a
    // non-null parent. A given parent still shapes the root's LayoutParams.
    View root = inflater.inflate(R.layout.dialog_content_downloading_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogContentDownloadingProgressBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      // Lookups run in alphabetical order of id name: capacity views, then downloading ones, then
      // title. id is set before each lookup, so a break leaves the failing id.
      id = R.id.capacityProgressBar;
      // A view of another class under this id fails with ClassCastException at the assignment, not
      // with the missing-view error.
      ProgressBar capacityProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (capacityProgressBar == null) {
        break missingId;
      }

      id = R.id.capacityTextDescription;
      TextView capacityTextDescription = ViewBindings.findChildViewById(rootView, id);
      if (capacityTextDescription == null) {
        break missingId;
      }

      id = R.id.capacityTextPercentage;
      TextView capacityTextPercentage = ViewBindings.findChildViewById(rootView, id);
      if (capacityTextPercentage == null) {
        break missingId;
      }

      id = R.id.downloadingProgressBar;
      ProgressBar downloadingProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (downloadingProgressBar == null) {
        break missingId;
      }

      id = R.id.downloadingTextDescription;
      TextView downloadingTextDescription = ViewBindings.findChildViewById(rootView, id);
      if (downloadingTextDescription == null) {
        break missingId;
      }

      id = R.id.downloadingTextPercentage;
      TextView downloadingTextPercentage = ViewBindings.findChildViewById(rootView, id);
      if (downloadingTextPercentage == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root is cast to LinearLayout without a check, so a different root type fails here.
      return new DialogContentDownloadingProgressBinding((LinearLayout) rootView,
          capacityProgressBar, capacityTextDescription, capacityTextPercentage,
          downloadingProgressBar, downloadingTextDescription, downloadingTextPercentage, title);
    }
    // getResourceName turns the id into package:type/name, so a missing title reads
    // package:id/title in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
