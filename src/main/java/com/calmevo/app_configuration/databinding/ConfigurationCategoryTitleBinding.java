/*
 * Binds a layout whose root is a single MaterialTextView with no child views. With nothing to look
 * up, bind only checks the root for null and casts it.
 */
package com.calmevo.app_configuration.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textview.MaterialTextView;
import com.calmevo.app_configuration.R;

import androidx.viewbinding.ViewBinding;

public final class ConfigurationCategoryTitleBinding implements ViewBinding {
  @NonNull
  private final MaterialTextView rootView;

  private ConfigurationCategoryTitleBinding(@NonNull MaterialTextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public MaterialTextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ConfigurationCategoryTitleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConfigurationCategoryTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.configuration_category_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConfigurationCategoryTitleBinding bind(@NonNull View rootView) {
    // The annotation alone does not stop a null argument at runtime, so this check reports one by
    // name before the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A non-null root that is not a MaterialTextView throws ClassCastException here.
    return new ConfigurationCategoryTitleBinding((MaterialTextView) rootView);
  }
}
