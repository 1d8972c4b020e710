/*
 * Binds the mock user details settings screen, a ScrollView root holding one radio group and two
 * radio buttons, custom and remote, each paired with a summary TextView. The two inflate overloads
 * both end in bind, which looks up the five children in a fixed order. bind builds the binding
 * only when all five are present; otherwise it throws a NullPointerException naming the first id
 * it could not find. Each field is public and final, so callers wire listeners straight onto the
 * widgets.
 */
package com.calmevo.app_configuration.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calmevo.app_configuration.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Each radio button has its own summary view as a separate field, so updating a button's
 * description means changing its matching summary, not the button itself.
 */
public final class ActivityMockUserDetailsSettingsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final RadioGroup mockUserDetailsRadioGroup;

  @NonNull
  public final RadioButton radioButtonUserDetailsCustom;

  @NonNull
  public final TextView radioButtonUserDetailsCustomSummary;

  @NonNull
  public final RadioButton radioButtonUserDetailsRemote;

  @NonNull
  public final TextView radioButtonUserDetailsRemoteSummary;

  /**
   * The constructor is private and is called only from bind after every argument has passed its
   * null check. Its parameter order must match the argument list in bind's return statement.
   */
  private ActivityMockUserDetailsSettingsBinding(@NonNull ScrollView rootView,
      @NonNull RadioGroup mockUserDetailsRadioGroup,
      @NonNull RadioButton radioButtonUserDetailsCustom,
      @NonNull TextView radioButtonUserDetailsCustomSummary,
      @NonNull RadioButton radioButtonUserDetailsRemote,
      @NonNull TextView radioButtonUserDetailsRemoteSummary) {
    this.rootView = rootView;
    this.mockUserDetailsRadioGroup = mockUserDetailsRadioGroup;
    this.radioButtonUserDetailsCustom = radioButtonUserDetailsCustom;
    this.radioButtonUserDetailsCustomSummary = radioButtonUserDetailsCustomSummary;
    this.radioButtonUserDetailsRemote = radioButtonUserDetailsRemote;
    this.radioButtonUserDetailsRemoteSummary = radioButtonUserDetailsRemoteSummary;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMockUserDetailsSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload passes a null parent and false, so the root gets no layout params from any
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMockUserDetailsSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached, so parent only supplies layout params. With attachToParent true the
    // later addView needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_mock_user_details_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMockUserDetailsSettingsBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by id.
    int id;
    // The label lets any failed lookup skip straight to the error path while id still records
    // which lookup failed.
    missingId: {
      id = R.id.mock_user_details_radio_group;
      RadioGroup mockUserDetailsRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (mockUserDetailsRadioGroup == null) {
        break missingId;
      }

      id = R.id.radio_button_user_details_custom;
      RadioButton radioButtonUserDetailsCustom = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonUserDetailsCustom == null) {
        break missingId;
      }

      // Button and summary lookups alternate in declaration order. For example, a layout lacking
      // only the custom summary fails here, and the remote button is never looked up.
      id = R.id.radio_button_user_details_custom_summary;
      TextView radioButtonUserDetailsCustomSummary = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonUserDetailsCustomSummary == null) {
        break missingId;
      }

      id = R.id.radio_button_user_details_remote;
      RadioButton radioButtonUserDetailsRemote = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonUserDetailsRemote == null) {
        break missingId;
      }

      id = R.id.radio_button_user_details_remote_summary;
      TextView radioButtonUserDetailsRemoteSummary = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonUserDetailsRemoteSummary == null) {
        break missingId;
      }

      // The cast runs only after all five lookups succeed, so a root that is not a ScrollView
      // throws ClassCastException rather than the missing-id message.
      return new ActivityMockUserDetailsSettingsBinding((ScrollView) rootView,
          mockUserDetailsRadioGroup, radioButtonUserDetailsCustom,
          radioButtonUserDetailsCustomSummary, radioButtonUserDetailsRemote,
          radioButtonUserDetailsRemoteSummary);
    }
    // The message holds the full resource name for id, which is the first of the five that could
    // not be found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
