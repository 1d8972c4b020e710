/*
 * Binds image_text_edit_layout: a MaterialCardView root holding a choose button, an image view, a
 * text input field and a LinearLayout. The inflate methods always inflate detached, optionally add
 * the root to a parent, then pass the root to bind. bind looks up three children, takes the root
 * itself as summaryText, looks up the last child, and returns the holder or throws with the first
 * id it did not find.
 */
package com.calmevo.app_configuration.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.calmevo.app_configuration.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ImageTextEditLayoutBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton chooseButton;

  @NonNull
  public final AppCompatImageView imageView;

  @NonNull
  public final TextInputEditText prefTextView;

  /**
   * The same object that getRoot() returns, not a separate child view.
   */
  @NonNull
  public final MaterialCardView summaryText;

  @NonNull
  public final LinearLayout userDerailsSelectionLayout;

  private ImageTextEditLayoutBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton chooseButton, @NonNull AppCompatImageView imageView,
      @NonNull TextInputEditText prefTextView, @NonNull MaterialCardView summaryText,
      @NonNull LinearLayout userDerailsSelectionLayout) {
    this.rootView = rootView;
    this.chooseButton = chooseButton;
    this.imageView = imageView;
    this.prefTextView = prefTextView;
    this.summaryText = summaryText;
    this.userDerailsSelectionLayout = userDerailsSelectionLayout;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ImageTextEditLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attachment; the caller must place getRoot() in a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ImageTextEditLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so that bind gets the card root itself; parent, if given, only supplies
    // layout params here.
    View root = inflater.inflate(R.layout.image_text_edit_layout, parent, false);
    // Requires a non-null parent whenever attachToParent is true, otherwise addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImageTextEditLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error can name the first missing view.
    int id;
    missingId: {
      id = R.id.chooseButton;
      MaterialButton chooseButton = ViewBindings.findChildViewById(rootView, id);
      if (chooseButton == null) {
        break missingId;
      }

      id = R.id.image_view;
      AppCompatImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.pref_text_view;
      TextInputEditText prefTextView = ViewBindings.findChildViewById(rootView, id);
      if (prefTextView == null) {
        break missingId;
      }

      // Cast from the root instead of looked up by id, so it can never be reported missing and id
      // is left unchanged. A root that is not a MaterialCardView throws ClassCastException here
      // rather than the missing-view error.
      MaterialCardView summaryText = (MaterialCardView) rootView;

      // Checked last, so if this view and pref_text_view are both absent, only pref_text_view is
      // named.
      id = R.id.user_derails_selection_layout;
      LinearLayout userDerailsSelectionLayout = ViewBindings.findChildViewById(rootView, id);
      if (userDerailsSelectionLayout == null) {
        break missingId;
      }

      return new ImageTextEditLayoutBinding((MaterialCardView) rootView, chooseButton, imageView,
          prefTextView, summaryText, userDerailsSelectionLayout);
    }
    // Produces a message such as "Missing required view with ID: <package>:id/chooseButton" when
    // the button is the first view not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
