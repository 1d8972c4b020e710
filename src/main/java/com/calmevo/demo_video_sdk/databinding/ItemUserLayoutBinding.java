/*
 * Binds item_user_layout, whose whole tree is a single MaterialTextView that serves as both the
 * root and the user alias field.
 */
package com.calmevo.demo_video_sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textview.MaterialTextView;
import com.calmevo.demo_video_sdk.R;

public final class ItemUserLayoutBinding implements ViewBinding {
  @NonNull
  private final MaterialTextView rootView;

  /**
   * The same object as rootView, since bind assigns both from the one root view.
   */
  @NonNull
  public final MaterialTextView userAlias;

  private ItemUserLayoutBinding(@NonNull MaterialTextView rootView,
      @NonNull MaterialTextView userAlias) {
    this.rootView = rootView;
    this.userAlias = userAlias;
  }

  @Override
  @NonNull
  public MaterialTextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemUserLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemUserLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_user_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemUserLayoutBinding bind(@NonNull View rootView) {
    // Checked explicitly because bind does no child lookup that would otherwise reject a null
    // root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast fails with ClassCastException when the root is not a MaterialTextView.
    MaterialTextView userAlias = (MaterialTextView) rootView;

    return new ItemUserLayoutBinding((MaterialTextView) rootView, userAlias);
  }
}
