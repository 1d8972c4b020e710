/*
 * Binds an edit-text style row of subtitle, summary, summary card and title views, inflated
 * straight into a container the caller supplies. inflate attaches the children to parent and then
 * binds parent, so the binding's root is that container and not a new view. bind checks the four
 * children in a fixed order and throws a NullPointerException naming the first one missing. Once
 * bind returns, all four fields are non-null.
 */
package com.calmevo.app_configuration.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import com.google.android.material.textview.MaterialTextView;
import com.calmevo.app_configuration.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Despite the type name, every field is a text view or a card; no editable field is bound here.
 */
public final class ConfigurationEdittextBinding implements ViewBinding {
  /**
   * rootView stays typed as View, since it is the caller's container rather than a view this
   * layout created.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final MaterialTextView configurationEdittextSubtitle;

  @NonNull
  public final MaterialTextView configurationEdittextSummary;

  @NonNull
  public final CardView configurationEdittextSummaryCardView;

  @NonNull
  public final MaterialTextView configurationEdittextTitle;

  private ConfigurationEdittextBinding(@NonNull View rootView,
      @NonNull MaterialTextView configurationEdittextSubtitle,
      @NonNull MaterialTextView configurationEdittextSummary,
      @NonNull CardView configurationEdittextSummaryCardView,
      @NonNull MaterialTextView configurationEdittextTitle) {
    this.rootView = rootView;
    this.configurationEdittextSubtitle = configurationEdittextSubtitle;
    this.configurationEdittextSummary = configurationEdittextSummary;
    this.configurationEdittextSummaryCardView = configurationEdittextSummaryCardView;
    this.configurationEdittextTitle = configurationEdittextTitle;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * This method requires a parent, unlike the unattached bindings, because the layout's views are
   * added straight into it.
   */
  @NonNull
  public static ConfigurationEdittextBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The check turns a null parent into a NullPointerException named "parent" before inflate can
    // touch it.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The inflated views join parent at once. Repeating this on the same parent adds a duplicate
    // set of children sharing the same ids.
    inflater.inflate(R.layout.configuration_edittext, parent);
    // bind receives parent, not the inflate result, so all four lookups search the caller's
    // container.
    return bind(parent);
  }

  @NonNull
  public static ConfigurationEdittextBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by id.
    int id;
    // id is reassigned before each lookup, so when a break exits the block it names the view that
    // failed.
    missingId: {
      // The subtitle is checked first. A container lacking every child reports
      // configuration_edittext_subtitle and stops there.
      id = R.id.configuration_edittext_subtitle;
      MaterialTextView configurationEdittextSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (configurationEdittextSubtitle == null) {
        break missingId;
      }

      id = R.id.configuration_edittext_summary;
      MaterialTextView configurationEdittextSummary = ViewBindings.findChildViewById(rootView, id);
      if (configurationEdittextSummary == null) {
        break missingId;
      }

      id = R.id.configuration_edittext_summary_card_view;
      CardView configurationEdittextSummaryCardView = ViewBindings.findChildViewById(rootView, id);
      if (configurationEdittextSummaryCardView == null) {
        break missingId;
      }

      id = R.id.configuration_edittext_title;
      MaterialTextView configurationEdittextTitle = ViewBindings.findChildViewById(rootView, id);
      if (configurationEdittextTitle == null) {
        break missingId;
      }

      // The binding keeps the uncast container, so getRoot returns exactly the parent given to
      // inflate or bind.
      return new ConfigurationEdittextBinding(rootView, configurationEdittextSubtitle,
          configurationEdittextSummary, configurationEdittextSummaryCardView,
          configurationEdittextTitle);
    }
    // For example, a container with subtitle and summary but no card reports
    // configuration_edittext_summary_card_view, and the title is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
