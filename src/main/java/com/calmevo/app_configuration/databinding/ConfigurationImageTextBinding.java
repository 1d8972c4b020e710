/*
 * Holds typed references to the six views of the configuration_image_text layout, so callers look
 * each one up by id only once. inflate adds the layout's views straight into a caller-supplied
 * parent and passes that parent to bind. bind finds the views under that parent in a fixed order,
 * and then either builds the holder or throws with the first id it could not find. Every field is
 * final and set only by the private constructor, so a binding that is returned always has all six
 * views non-null.
 */
package com.calmevo.app_configuration.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;

import com.google.android.material.textview.MaterialTextView;
import com.calmevo.app_configuration.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ConfigurationImageTextBinding implements ViewBinding {
  /**
   * Typed as plain View; when created through inflate it is the caller's parent container, not a
   * view that came from the layout.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final AppCompatImageView configurationImage;

  @NonNull
  public final MaterialTextView configurationImageName;

  @NonNull
  public final LinearLayout configurationImageTextContainerImageText;

  @NonNull
  public final MaterialTextView configurationImageTextSummary;

  @NonNull
  public final CardView configurationImageTextSummaryCardView;

  @NonNull
  public final MaterialTextView configurationImageTextTitle;

  private ConfigurationImageTextBinding(@NonNull View rootView,
      @NonNull AppCompatImageView configurationImage,
      @NonNull MaterialTextView configurationImageName,
      @NonNull LinearLayout configurationImageTextContainerImageText,
      @NonNull MaterialTextView configurationImageTextSummary,
      @NonNull CardView configurationImageTextSummaryCardView,
      @NonNull MaterialTextView configurationImageTextTitle) {
    this.rootView = rootView;
    this.configurationImage = configurationImage;
    this.configurationImageName = configurationImageName;
    this.configurationImageTextContainerImageText = configurationImageTextContainerImageText;
    this.configurationImageTextSummary = configurationImageTextSummary;
    this.configurationImageTextSummaryCardView = configurationImageTextSummaryCardView;
    this.configurationImageTextTitle = configurationImageTextTitle;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ConfigurationImageTextBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The explicit check turns a null parent into a NullPointerException whose message is
    // "parent", before any inflation happens; this class has no overload without a parent.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Given a non-null parent and no attach flag, LayoutInflater attaches the inflated views to
    // parent. The return value is ignored and parent itself is bound, so bind searches all of
    // parent's children, including any that were there before.
    inflater.inflate(R.layout.configuration_image_text, parent);
    return bind(parent);
  }

  @NonNull
  public static ConfigurationImageTextBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error can name the first missing view.
    int id;
    // Any failed lookup breaks out of this labeled block past the return, and id is left holding
    // the id of the view that was not found.
    missingId: {
      id = R.id.configuration_image;
      AppCompatImageView configurationImage = ViewBindings.findChildViewById(rootView, id);
      if (configurationImage == null) {
        break missingId;
      }

      id = R.id.configuration_image_name;
      MaterialTextView configurationImageName = ViewBindings.findChildViewById(rootView, id);
      if (configurationImageName == null) {
        break missingId;
      }

      id = R.id.configuration_image_text_container_image_text;
      LinearLayout configurationImageTextContainerImageText = ViewBindings.findChildViewById(rootView, id);
      if (configurationImageTextContainerImageText == null) {
        break missingId;
      }

      id = R.id.configuration_image_text_summary;
      MaterialTextView configurationImageTextSummary = ViewBindings.findChildViewById(rootView, id);
      if (configurationImageTextSummary == null) {
        break missingId;
      }

      id = R.id.configuration_image_text_summary_card_view;
      CardView configurationImageTextSummaryCardView = ViewBindings.findChildViewById(rootView, id);
      if (configurationImageTextSummaryCardView == null) {
        break missingId;
      }

      id = R.id.configuration_image_text_title;
      MaterialTextView configurationImageTextTitle = ViewBindings.findChildViewById(rootView, id);
      if (configurationImageTextTitle == null) {
        break missingId;
      }

      // Reached only when all six lookups returned a view.
      return new ConfigurationImageTextBinding(rootView, configurationImage, configurationImageName,
          configurationImageTextContainerImageText, configurationImageTextSummary,
          configurationImageTextSummaryCardView, configurationImageTextTitle);
    }
    // getResourceName turns the numeric id into its "package:id/name" text. For example, a layout
    // lacking only the title view gives "Missing required view with ID:
    // <package>:id/configuration_image_text_title".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
