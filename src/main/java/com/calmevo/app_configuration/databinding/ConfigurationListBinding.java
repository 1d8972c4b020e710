/*
 * Wraps the configuration_list layout, whose root is a LinearLayout, with typed fields for a
 * summary text, the card around it, a title and a value text. Callers either create it through the
 * inflate methods, which always inflate detached and add the root to a parent only on request, or
 * hand an existing view to bind. bind resolves the four children in order and builds the binding,
 * or throws with the first missing id.
 */
package com.calmevo.app_configuration.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.google.android.material.textview.MaterialTextView;
import com.calmevo.app_configuration.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ConfigurationListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialTextView configurationListSummary;

  @NonNull
  public final CardView configurationListSummaryCardView;

  @NonNull
  public final MaterialTextView configurationListTitle;

  @NonNull
  public final MaterialTextView configurationListValue;

  private ConfigurationListBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialTextView configurationListSummary,
      @NonNull CardView configurationListSummaryCardView,
      @NonNull MaterialTextView configurationListTitle,
      @NonNull MaterialTextView configurationListValue) {
    this.rootView = rootView;
    this.configurationListSummary = configurationListSummary;
    this.configurationListSummaryCardView = configurationListSummaryCardView;
    this.configurationListTitle = configurationListTitle;
    this.configurationListValue = configurationListValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the caller has to add getRoot() to a container
   * itself.
   */
  @NonNull
  public static ConfigurationListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConfigurationListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false still lets the inflater build layout params for the root
    // from parent. Attaching separately means bind always receives the layout's own root rather
    // than parent.
    View root = inflater.inflate(R.layout.configuration_list, parent, false);
    // When attachToParent is true a null parent makes addView throw NullPointerException; parent
    // may be null only when the flag is false.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConfigurationListBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error can name the first missing view.
    int id;
    missingId: {
      id = R.id.configuration_list_summary;
      MaterialTextView configurationListSummary = ViewBindings.findChildViewById(rootView, id);
      if (configurationListSummary == null) {
        break missingId;
      }

      id = R.id.configuration_list_summary_card_view;
      CardView configurationListSummaryCardView = ViewBindings.findChildViewById(rootView, id);
      if (configurationListSummaryCardView == null) {
        break missingId;
      }

      id = R.id.configuration_list_title;
      MaterialTextView configurationListTitle = ViewBindings.findChildViewById(rootView, id);
      if (configurationListTitle == null) {
        break missingId;
      }

      id = R.id.configuration_list_value;
      MaterialTextView configurationListValue = ViewBindings.findChildViewById(rootView, id);
      if (configurationListValue == null) {
        break missingId;
      }

      // The cast requires rootView to be a LinearLayout; any other root type throws
      // ClassCastException here, after all four lookups have passed.
      return new ConfigurationListBinding((LinearLayout) rootView, configurationListSummary,
          configurationListSummaryCardView, configurationListTitle, configurationListValue);
    }
    // id still holds the first lookup that failed. If both the title and the value are absent,
    // only configuration_list_title is reported, because it is checked first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
