/*
 * Binds the QR configuration screen: a ConstraintLayout root with a manual-entry button, a camera
 * view and an info panel that may be absent. bind requires the button and the camera view and
 * throws a NullPointerException naming the first one missing. It exposes the root twice, through
 * getRoot and through qrConfigurationRoot, both pointing at the same object.
 */
package com.calmevo.app_configuration.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.calmevo.app_configuration.R;
import com.otaliastudios.cameraview.CameraView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ActivityQrconfigurationBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton insertManuallyButton;

  /**
   * qrConfigurationRoot is the same object that getRoot returns, so changes made through either
   * reference affect the same view.
   */
  @NonNull
  public final ConstraintLayout qrConfigurationRoot;

  @NonNull
  public final CameraView qrView;

  /**
   * scanQrInfo is the only field bind does not require, so callers must check it for null before
   * every use.
   */
  @Nullable
  public final LinearLayout scanQrInfo;

  private ActivityQrconfigurationBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton insertManuallyButton,
      @NonNull ConstraintLayout qrConfigurationRoot, @NonNull CameraView qrView,
      @Nullable LinearLayout scanQrInfo) {
    this.rootView = rootView;
    this.insertManuallyButton = insertManuallyButton;
    this.qrConfigurationRoot = qrConfigurationRoot;
    this.qrView = qrView;
    this.scanQrInfo = scanQrInfo;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityQrconfigurationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityQrconfigurationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_qrconfiguration, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityQrconfigurationBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by id.
    // The scan info view is optional and may be absent from some layout variants.
    int id;
    missingId: {
      id = R.id.insert_manually_button;
      MaterialButton insertManuallyButton = ViewBindings.findChildViewById(rootView, id);
      if (insertManuallyButton == null) {
        break missingId;
      }

      // Taken from the root itself rather than found by lookup, so it has no missing-id check.
      // Because the cast comes before the qrView lookup, a non-ConstraintLayout root throws
      // ClassCastException even when qrView is absent.
      ConstraintLayout qrConfigurationRoot = (ConstraintLayout) rootView;

      id = R.id.qrView;
      CameraView qrView = ViewBindings.findChildViewById(rootView, id);
      if (qrView == null) {
        break missingId;
      }

      // This lookup uses the resource id directly and never assigns id. A miss cannot reach the
      // exception path, and id keeps the qrView value.
      LinearLayout scanQrInfo = ViewBindings.findChildViewById(rootView, R.id.scan_qr_info);

      // The root is passed twice, once as the binding's root and once as qrConfigurationRoot, so
      // the two fields are always the same object.
      return new ActivityQrconfigurationBinding((ConstraintLayout) rootView, insertManuallyButton,
          qrConfigurationRoot, qrView, scanQrInfo);
    }
    // Only insert_manually_button or qrView can be named here, because the optional lookup never
    // breaks out of the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
