/*
 * Binds preference_edittext_summary_layout to a holder with its RelativeLayout root, a root_pref
 * card and a summary text view. The inflate methods inflate without attaching, add the root to
 * parent only when asked, and hand the root to bind. bind checks root_pref first and then summary,
 * and throws with whichever id is first absent.
 */
package com.calmevo.app_configuration.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;
import com.calmevo.app_configuration.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class PreferenceEdittextSummaryLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Looked up under the root by id, so it is a different view from the RelativeLayout that
   * getRoot() returns.
   */
  @NonNull
  public final MaterialCardView rootPref;

  @NonNull
  public final MaterialTextView summary;

  private PreferenceEdittextSummaryLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull MaterialCardView rootPref, @NonNull MaterialTextView summary) {
    this.rootView = rootView;
    this.rootPref = rootPref;
    this.summary = summary;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PreferenceEdittextSummaryLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PreferenceEdittextSummaryLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is forced to false, so the returned root is the layout's own and not parent.
    View root = inflater.inflate(R.layout.preference_edittext_summary_layout, parent, false);
    // parent is only optional while attachToParent is false; with true and null, addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PreferenceEdittextSummaryLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error can name the first missing view.
    int id;
    missingId: {
      id = R.id.root_pref;
      MaterialCardView rootPref = ViewBindings.findChildViewById(rootView, id);
      if (rootPref == null) {
        break missingId;
      }

      // The framework id android.R.id.summary resolves to the name "android:id/summary" in the
      // error message.
      id = android.R.id.summary;
      MaterialTextView summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      // A root of any type other than RelativeLayout throws ClassCastException here even though
      // both views were found.
      return new PreferenceEdittextSummaryLayoutBinding((RelativeLayout) rootView, rootPref,
          summary);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
