/*
 * Binds preference_checkbox_summary_layout, whose RelativeLayout root contains a MaterialCardView
 * with id root_pref and a summary text view. bind finds the two views below the root in that order
 * and returns the holder, or throws with the first missing id. The inflate methods inflate
 * detached, optionally add the root to a parent, and then call bind.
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

public final class PreferenceCheckboxSummaryLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * A child card found by id, distinct from the RelativeLayout that getRoot() returns.
   */
  @NonNull
  public final MaterialCardView rootPref;

  @NonNull
  public final MaterialTextView summary;

  private PreferenceCheckboxSummaryLayoutBinding(@NonNull RelativeLayout rootView,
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
  public static PreferenceCheckboxSummaryLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PreferenceCheckboxSummaryLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated without attaching, so bind receives this layout's RelativeLayout root.
    View root = inflater.inflate(R.layout.preference_checkbox_summary_layout, parent, false);
    // A null parent together with attachToParent true throws NullPointerException in addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PreferenceCheckboxSummaryLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error can name the first missing view.
    int id;
    missingId: {
      id = R.id.root_pref;
      MaterialCardView rootPref = ViewBindings.findChildViewById(rootView, id);
      if (rootPref == null) {
        break missingId;
      }

      // Uses the platform id android.R.id.summary rather than an app id, so a missing summary is
      // reported as "android:id/summary".
      id = android.R.id.summary;
      MaterialTextView summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      // The root must be a RelativeLayout, or this cast throws ClassCastException after both
      // lookups succeed.
      return new PreferenceCheckboxSummaryLayoutBinding((RelativeLayout) rootView, rootPref,
          summary);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
