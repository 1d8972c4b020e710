/*
 * Binds the configuration screen, a LinearLayout holding fourteen preference widgets of six custom
 * types. Seven are edit-text preferences, three are list preferences, and one each is a category,
 * checkbox, text-view and image-text preference. Instances come only from bind, reached directly
 * or through either inflate overload. bind checks each child in field order and gives up at the
 * first absent one, so the constructor always receives fourteen non-null widgets. Callers then
 * read the public final fields; the binding itself keeps no other state.
 */
package com.calmevo.app_configuration.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calmevo.app_configuration.R;
import com.calmevo.app_configuration.views.ConfigurationCategoryPreference;
import com.calmevo.app_configuration.views.ConfigurationCheckBoxPreference;
import com.calmevo.app_configuration.views.ConfigurationEditTextPreference;
import com.calmevo.app_configuration.views.ConfigurationImageTextPreference;
import com.calmevo.app_configuration.views.ConfigurationListPreference;
import com.calmevo.app_configuration.views.ConfigurationTextViewPreference;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Every public field is final and non-null, so callers can reach any preference widget straight
 * after inflation without null checks.
 */
public final class ActivityConfigurationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * apiKey, appId, the four firebase fields and hmsAppId all share this type and differ only by
   * the id each was resolved from, so mixing up two of them compiles without error.
   */
  @NonNull
  public final ConfigurationEditTextPreference apiKey;

  @NonNull
  public final ConfigurationEditTextPreference appId;

  @NonNull
  public final ConfigurationListPreference environment;

  @NonNull
  public final ConfigurationCategoryPreference fcmConfigurationFields;

  @NonNull
  public final ConfigurationEditTextPreference firebaseApiKey;

  @NonNull
  public final ConfigurationEditTextPreference firebaseMobileAppId;

  @NonNull
  public final ConfigurationEditTextPreference firebaseProjectId;

  @NonNull
  public final ConfigurationEditTextPreference firebaseProjectNumber;

  @NonNull
  public final ConfigurationEditTextPreference hmsAppId;

  /**
   * leakCanary is the only checkbox preference on the screen; its field type differs from its
   * neighbours, and bind's lookup must use the same type.
   */
  @NonNull
  public final ConfigurationCheckBoxPreference leakCanary;

  @NonNull
  public final ConfigurationTextViewPreference mockUserDetails;

  @NonNull
  public final ConfigurationListPreference pushProvider;

  @NonNull
  public final ConfigurationListPreference region;

  @NonNull
  public final ConfigurationImageTextPreference watermark;

  /**
   * The constructor is private, so bind is the single source of instances and every argument has
   * already passed its null check. The parameter order must match the argument list in bind's
   * final return statement. Because many adjacent parameters share a type, a swapped pair would
   * still compile.
   */
  private ActivityConfigurationBinding(@NonNull LinearLayout rootView,
      @NonNull ConfigurationEditTextPreference apiKey,
      @NonNull ConfigurationEditTextPreference appId,
      @NonNull ConfigurationListPreference environment,
      @NonNull ConfigurationCategoryPreference fcmConfigurationFields,
      @NonNull ConfigurationEditTextPreference firebaseApiKey,
      @NonNull ConfigurationEditTextPreference firebaseMobileAppId,
      @NonNull ConfigurationEditTextPreference firebaseProjectId,
      @NonNull ConfigurationEditTextPreference firebaseProjectNumber,
      @NonNull ConfigurationEditTextPreference hmsAppId,
      @NonNull ConfigurationCheckBoxPreference leakCanary,
      @NonNull ConfigurationTextViewPreference mockUserDetails,
      @NonNull ConfigurationListPreference pushProvider,
      @NonNull ConfigurationListPreference region,
      @NonNull ConfigurationImageTextPreference watermark) {
    this.rootView = rootView;
    this.apiKey = apiKey;
    this.appId = appId;
    this.environment = environment;
    this.fcmConfigurationFields = fcmConfigurationFields;
    this.firebaseApiKey = firebaseApiKey;
    this.firebaseMobileAppId = firebaseMobileAppId;
    this.firebaseProjectId = firebaseProjectId;
    this.firebaseProjectNumber = firebaseProjectNumber;
    this.hmsAppId = hmsAppId;
    this.leakCanary = leakCanary;
    this.mockUserDetails = mockUserDetails;
    this.pushProvider = pushProvider;
    this.region = region;
    this.watermark = watermark;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityConfigurationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityConfigurationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached, so parent may be null here; only attachToParent true
    // needs a real parent for addView.
    View root = inflater.inflate(R.layout.activity_configuration, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView, so a missing child throws only once the root is already in
    // parent's hierarchy.
    return bind(root);
  }

  @NonNull
  public static ActivityConfigurationBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by id.
    int id;
    // Each break leaves the block with id set to the failing lookup, and the statements after the
    // block turn that id into the error message. A successful pass returns from inside the block
    // and never reaches them.
    missingId: {
      id = R.id.api_key;
      ConfigurationEditTextPreference apiKey = ViewBindings.findChildViewById(rootView, id);
      if (apiKey == null) {
        break missingId;
      }

      id = R.id.app_id;
      ConfigurationEditTextPreference appId = ViewBindings.findChildViewById(rootView, id);
      if (appId == null) {
        break missingId;
      }

      // environment, pushProvider and region all use the list preference type, so each lookup
      // needs its own id. A wrong id would bind the wrong list without any error.
      id = R.id.environment;
      ConfigurationListPreference environment = ViewBindings.findChildViewById(rootView, id);
      if (environment == null) {
        break missingId;
      }

      id = R.id.fcm_configuration_fields;
      ConfigurationCategoryPreference fcmConfigurationFields = ViewBindings.findChildViewById(rootView, id);
      if (fcmConfigurationFields == null) {
        break missingId;
      }

      id = R.id.firebase_api_key;
      ConfigurationEditTextPreference firebaseApiKey = ViewBindings.findChildViewById(rootView, id);
      if (firebaseApiKey == null) {
        break missingId;
      }

      id = R.id.firebase_mobile_app_id;
      ConfigurationEditTextPreference firebaseMobileAppId = ViewBindings.findChildViewById(rootView, id);
      if (firebaseMobileAppId == null) {
        break missingId;
      }

      id = R.id.firebase_project_id;
      ConfigurationEditTextPreference firebaseProjectId = ViewBindings.findChildViewById(rootView, id);
      if (firebaseProjectId == null) {
        break missingId;
      }

      id = R.id.firebase_project_number;
      ConfigurationEditTextPreference firebaseProjectNumber = ViewBindings.findChildViewById(rootView, id);
      if (firebaseProjectNumber == null) {
        break missingId;
      }

      id = R.id.hms_app_id;
      ConfigurationEditTextPreference hmsAppId = ViewBindings.findChildViewById(rootView, id);
      if (hmsAppId == null) {
        break missingId;
      }

      // The lookup is generic, and the target type comes from the declared variable. If the widget
      // under this id is not a checkbox preference, the assignment throws ClassCastException
      // instead of taking the missing-id path.
      id = R.id.leak_canary;
      ConfigurationCheckBoxPreference leakCanary = ViewBindings.findChildViewById(rootView, id);
      if (leakCanary == null) {
        break missingId;
      }

      id = R.id.mock_user_details;
      ConfigurationTextViewPreference mockUserDetails = ViewBindings.findChildViewById(rootView, id);
      if (mockUserDetails == null) {
        break missingId;
      }

      id = R.id.push_provider;
      ConfigurationListPreference pushProvider = ViewBindings.findChildViewById(rootView, id);
      if (pushProvider == null) {
        break missingId;
      }

      id = R.id.region;
      ConfigurationListPreference region = ViewBindings.findChildViewById(rootView, id);
      if (region == null) {
        break missingId;
      }

      id = R.id.watermark;
      ConfigurationImageTextPreference watermark = ViewBindings.findChildViewById(rootView, id);
      if (watermark == null) {
        break missingId;
      }

      // This point is reached only when all fourteen lookups found a view. The cast assumes the
      // root is a LinearLayout, matching the return type of getRoot.
      return new ActivityConfigurationBinding((LinearLayout) rootView, apiKey, appId, environment,
          fcmConfigurationFields, firebaseApiKey, firebaseMobileAppId, firebaseProjectId,
          firebaseProjectNumber, hmsAppId, leakCanary, mockUserDetails, pushProvider, region,
          watermark);
    }
    // For example, if api_key and app_id resolve but environment does not, the break at the
    // environment check leaves id at R.id.environment, and the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
