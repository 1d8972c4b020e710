/*
 * Binds a checkbox row made of a CheckBox, a title, a summary and a card around the summary.
 * Unlike unattached layouts, inflate adds these children directly into the caller's parent and
 * then binds parent. The binding's root is therefore the caller's own container, typed only as
 * View. bind requires all four children and throws a NullPointerException naming the first one
 * missing.
 */
package com.calmevo.app_configuration.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import com.google.android.material.textview.MaterialTextView;
import com.calmevo.app_configuration.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ConfigurationCheckboxBinding implements ViewBinding {
  /**
   * rootView is typed as View because it is whatever container the caller passed in, not a view
   * created by this layout.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final CheckBox configurationCheckbox;

  @NonNull
  public final MaterialTextView configurationCheckboxSummary;

  @NonNull
  public final CardView configurationCheckboxSummaryCardView;

  @NonNull
  public final MaterialTextView configurationCheckboxTitle;

  private ConfigurationCheckboxBinding(@NonNull View rootView,
      @NonNull CheckBox configurationCheckbox,
      @NonNull MaterialTextView configurationCheckboxSummary,
      @NonNull CardView configurationCheckboxSummaryCardView,
      @NonNull MaterialTextView configurationCheckboxTitle) {
    this.rootView = rootView;
    this.configurationCheckbox = configurationCheckbox;
    this.configurationCheckboxSummary = configurationCheckboxSummary;
    this.configurationCheckboxSummaryCardView = configurationCheckboxSummaryCardView;
    this.configurationCheckboxTitle = configurationCheckboxTitle;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * This class has no parent-free overload, because the children need a container to be inflated
   * into.
   */
  @NonNull
  public static ConfigurationCheckboxBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Rejects a null parent by name up front, since both the inflate call and bind depend on it.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the new views to parent, so they are already part of the
    // caller's hierarchy before bind runs.
    inflater.inflate(R.layout.configuration_checkbox, parent);
    // Binds parent rather than the value inflate returns, so getRoot later yields the caller's
    // container. Calling inflate twice on one parent adds a second set of children, and
    // findChildViewById may then find either copy.
    return bind(parent);
  }

  @NonNull
  public static ConfigurationCheckboxBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by id.
    int id;
    // The block is left by break on the first failed lookup, with id naming that view.
    missingId: {
      id = R.id.configuration_checkbox;
      CheckBox configurationCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (configurationCheckbox == null) {
        break missingId;
      }

      id = R.id.configuration_checkbox_summary;
      MaterialTextView configurationCheckboxSummary = ViewBindings.findChildViewById(rootView, id);
      if (configurationCheckboxSummary == null) {
        break missingId;
      }

      // The card and the summary text it surrounds are separate fields, so hiding the card needs
      // its own reference.
      id = R.id.configuration_checkbox_summary_card_view;
      CardView configurationCheckboxSummaryCardView = ViewBindings.findChildViewById(rootView, id);
      if (configurationCheckboxSummaryCardView == null) {
        break missingId;
      }

      id = R.id.configuration_checkbox_title;
      MaterialTextView configurationCheckboxTitle = ViewBindings.findChildViewById(rootView, id);
      if (configurationCheckboxTitle == null) {
        break missingId;
      }

      // The root is stored uncast, so any ViewGroup that holds the four children can be bound.
      return new ConfigurationCheckboxBinding(rootView, configurationCheckbox,
          configurationCheckboxSummary, configurationCheckboxSummaryCardView,
          configurationCheckboxTitle);
    }
    // For example, if the checkbox is found but configuration_checkbox_summary is not, id still
    // equals that summary id, and its resource name appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
