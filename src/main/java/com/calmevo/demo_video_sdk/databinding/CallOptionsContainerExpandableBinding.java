/*
 * Binds the call_options_container_expandable layout, whose root is an Expandable holding a title
 * radio button and an included section. bind finds the title and the section's root view by id. It
 * then delegates that section to CallOptionsContainerLayoutBinding.bind, so the section's
 * checkboxes and cards are reached through the content field.
 */
package com.calmevo.demo_video_sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.radiobutton.MaterialRadioButton;
import com.calmevo.demo_video_sdk.R;
import com.robertlevonyan.views.expandable.Expandable;

public final class CallOptionsContainerExpandableBinding implements ViewBinding {
  @NonNull
  private final Expandable rootView;

  @NonNull
  public final MaterialRadioButton callOptionsTitle;

  /**
   * A nested binding rather than a view; its own getRoot is the view found under the content id.
   */
  @NonNull
  public final CallOptionsContainerLayoutBinding content;

  private CallOptionsContainerExpandableBinding(@NonNull Expandable rootView,
      @NonNull MaterialRadioButton callOptionsTitle,
      @NonNull CallOptionsContainerLayoutBinding content) {
    this.rootView = rootView;
    this.callOptionsTitle = callOptionsTitle;
    this.content = content;
  }

  @Override
  @NonNull
  public Expandable getRoot() {
    return rootView;
  }

  @NonNull
  public static CallOptionsContainerExpandableBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CallOptionsContainerExpandableBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.call_options_container_expandable, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true; the view is added after inflation so
      // that layout params still come from parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CallOptionsContainerExpandableBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.call_options_title;
      MaterialRadioButton callOptionsTitle = ViewBindings.findChildViewById(rootView, id);
      if (callOptionsTitle == null) {
        break missingId;
      }

      id = R.id.content;
      View content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }
      // Can itself throw when a checkbox or card inside the section is missing, so a failure here
      // names an id from the nested layout.
      CallOptionsContainerLayoutBinding binding_content = CallOptionsContainerLayoutBinding.bind(content);

      // The cast requires the inflated root to be an Expandable; otherwise this throws
      // ClassCastException.
      return new CallOptionsContainerExpandableBinding((Expandable) rootView, callOptionsTitle,
          binding_content);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
