/*
 * Binds the call_options_dialog_layout, a RelativeLayout holding six buttons, two text views and
 * two linear layouts. Either inflate overload builds the tree under a fresh root and passes it to
 * bind. bind finds ten required child views by id and casts the root to RelativeLayout. The first
 * absent view stops binding with an exception naming its id, so a returned instance never has a
 * null field.
 */
package com.calmevo.demo_video_sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;
import com.calmevo.demo_video_sdk.R;

public final class CallOptionsDialogLayoutBinding implements ViewBinding {
  /**
   * The RelativeLayout given to bind; getRoot returns it with that type.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final MaterialButton action;

  @NonNull
  public final LinearLayout actions;

  @NonNull
  public final MaterialButton cancelAction;

  @NonNull
  public final MaterialButton deselectAllCallCapabilities;

  @NonNull
  public final MaterialButton deselectAllCallOptions;

  @NonNull
  public final MaterialTextView info;

  @NonNull
  public final LinearLayout options;

  @NonNull
  public final MaterialButton selectAllCallCapabilities;

  @NonNull
  public final MaterialButton selectAllCallOptions;

  @NonNull
  public final MaterialTextView title;

  /**
   * Private, so bind is the only way to create an instance, and every view is checked before
   * construction.
   */
  private CallOptionsDialogLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull MaterialButton action, @NonNull LinearLayout actions,
      @NonNull MaterialButton cancelAction, @NonNull MaterialButton deselectAllCallCapabilities,
      @NonNull MaterialButton deselectAllCallOptions, @NonNull MaterialTextView info,
      @NonNull LinearLayout options, @NonNull MaterialButton selectAllCallCapabilities,
      @NonNull MaterialButton selectAllCallOptions, @NonNull MaterialTextView title) {
    this.rootView = rootView;
    this.action = action;
    this.actions = actions;
    this.cancelAction = cancelAction;
    this.deselectAllCallCapabilities = deselectAllCallCapabilities;
    this.deselectAllCallOptions = deselectAllCallOptions;
    this.info = info;
    this.options = options;
    this.selectAllCallCapabilities = selectAllCallCapabilities;
    this.selectAllCallOptions = selectAllCallOptions;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CallOptionsDialogLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the root's layout params are not resolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CallOptionsDialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not passed to the inflater; the view is added to parent afterwards, which
    // requires parent to be non-null whenever the flag is true.
    View root = inflater.inflate(R.layout.call_options_dialog_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CallOptionsDialogLayoutBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    // The labelled block gives one exit for all failures, and id is set before each lookup so that
    // exit knows which view was missing.
    missingId: {
      id = R.id.action;
      MaterialButton action = ViewBindings.findChildViewById(rootView, id);
      if (action == null) {
        break missingId;
      }

      // Lookups run in alphabetical order of id name, action before actions, and the first absent
      // one is the one reported.
      id = R.id.actions;
      LinearLayout actions = ViewBindings.findChildViewById(rootView, id);
      if (actions == null) {
        break missingId;
      }

      id = R.id.cancel_action;
      MaterialButton cancelAction = ViewBindings.findChildViewById(rootView, id);
      if (cancelAction == null) {
        break missingId;
      }

      id = R.id.deselect_all_call_capabilities;
      MaterialButton deselectAllCallCapabilities = ViewBindings.findChildViewById(rootView, id);
      if (deselectAllCallCapabilities == null) {
        break missingId;
      }

      id = R.id.deselect_all_call_options;
      MaterialButton deselectAllCallOptions = ViewBindings.findChildViewById(rootView, id);
      if (deselectAllCallOptions == null) {
        break missingId;
      }

      id = R.id.info;
      MaterialTextView info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      id = R.id.options;
      LinearLayout options = ViewBindings.findChildViewById(rootView, id);
      if (options == null) {
        break missingId;
      }

      id = R.id.select_all_call_capabilities;
      MaterialButton selectAllCallCapabilities = ViewBindings.findChildViewById(rootView, id);
      if (selectAllCallCapabilities == null) {
        break missingId;
      }

      id = R.id.select_all_call_options;
      MaterialButton selectAllCallOptions = ViewBindings.findChildViewById(rootView, id);
      if (selectAllCallOptions == null) {
        break missingId;
      }

      id = R.id.title;
      MaterialTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast needs the root to be a RelativeLayout; a root of another class throws
      // ClassCastException here, even after every lookup has passed.
      return new CallOptionsDialogLayoutBinding((RelativeLayout) rootView, action, actions,
          cancelAction, deselectAllCallCapabilities, deselectAllCallOptions, info, options,
          selectAllCallCapabilities, selectAllCallOptions, title);
    }
    // Resolves the id to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
