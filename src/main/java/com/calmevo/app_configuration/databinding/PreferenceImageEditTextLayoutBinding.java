/*
 * Binds preference_image_edit_text_layout: a ConstraintLayout root holding a LinearLayout
 * container, an image view, a text view, a summary text and a MaterialCardView. bind looks up five
 * children in a fixed order, takes the root itself as rootPref, then returns the holder or throws
 * with the first missing id. The inflate methods inflate detached, optionally add the root to a
 * parent, and pass that root to bind.
 */
package com.calmevo.app_configuration.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;
import com.calmevo.app_configuration.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class PreferenceImageEditTextLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout containerImageText;

  @NonNull
  public final AppCompatImageView prefImageView;

  @NonNull
  public final MaterialTextView prefTextView;

  /**
   * Refers to the same ConstraintLayout that getRoot() returns, unlike the child card of the same
   * name in the two summary bindings.
   */
  @NonNull
  public final ConstraintLayout rootPref;

  @NonNull
  public final MaterialTextView summary;

  @NonNull
  public final MaterialCardView summaryText;

  private PreferenceImageEditTextLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout containerImageText, @NonNull AppCompatImageView prefImageView,
      @NonNull MaterialTextView prefTextView, @NonNull ConstraintLayout rootPref,
      @NonNull MaterialTextView summary, @NonNull MaterialCardView summaryText) {
    this.rootView = rootView;
    this.containerImageText = containerImageText;
    this.prefImageView = prefImageView;
    this.prefTextView = prefTextView;
    this.rootPref = rootPref;
    this.summary = summary;
    this.summaryText = summaryText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PreferenceImageEditTextLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attachment, so the caller adds getRoot() to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PreferenceImageEditTextLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, so bind sees this layout's ConstraintLayout root rather than
    // parent.
    View root = inflater.inflate(R.layout.preference_image_edit_text_layout, parent, false);
    // With attachToParent true, parent must not be null or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PreferenceImageEditTextLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error can name the first missing view.
    int id;
    missingId: {
      id = R.id.container_image_text;
      LinearLayout containerImageText = ViewBindings.findChildViewById(rootView, id);
      if (containerImageText == null) {
        break missingId;
      }

      id = R.id.pref_image_view;
      AppCompatImageView prefImageView = ViewBindings.findChildViewById(rootView, id);
      if (prefImageView == null) {
        break missingId;
      }

      id = R.id.pref_text_view;
      // In this layout pref_text_view is read as a MaterialTextView, whereas
      // ImageTextEditLayoutBinding reads the same id as a TextInputEditText.
      MaterialTextView prefTextView = ViewBindings.findChildViewById(rootView, id);
      if (prefTextView == null) {
        break missingId;
      }

      // Taken by cast, not by id lookup, so it cannot be reported missing; a root that is not a
      // ConstraintLayout throws ClassCastException here.
      ConstraintLayout rootPref = (ConstraintLayout) rootView;

      // Platform id, so if this view is the first one absent the message names
      // "android:id/summary".
      id = android.R.id.summary;
      MaterialTextView summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      // Checked last: if the summary text and this card are both absent, only the summary is
      // reported.
      id = R.id.summary_text;
      MaterialCardView summaryText = ViewBindings.findChildViewById(rootView, id);
      if (summaryText == null) {
        break missingId;
      }

      return new PreferenceImageEditTextLayoutBinding((ConstraintLayout) rootView,
          containerImageText, prefImageView, prefTextView, rootPref, summary, summaryText);
    }
    // For example, a layout lacking only the image view yields "Missing required view with ID:
    // <package>:id/pref_image_view".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
