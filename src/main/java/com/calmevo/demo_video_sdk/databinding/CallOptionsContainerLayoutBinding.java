/*
 * Binds the call_options_container_layout, made of seven feature checkboxes and two cards. inflate
 * puts the layout's contents directly into the supplied parent and binds that parent, while
 * CallOptionsContainerExpandableBinding calls bind on the included section's view instead. bind
 * looks up the nine required views by id in a fixed order and throws, naming the id, on the first
 * one absent. As a result, every public field of a returned instance is non-null.
 */
package com.calmevo.demo_video_sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.calmevo.demo_video_sdk.R;

public final class CallOptionsContainerLayoutBinding implements ViewBinding {
  /**
   * The view passed to bind, either a caller's container or the included section found by the
   * expandable layout.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final MaterialCheckBox callOptionsBackCamera;

  @NonNull
  public final MaterialCheckBox callOptionsChat;

  @NonNull
  public final MaterialCheckBox callOptionsFeedback;

  @NonNull
  public final MaterialCheckBox callOptionsFileShare;

  @NonNull
  public final MaterialCheckBox callOptionsRecording;

  @NonNull
  public final MaterialCheckBox callOptionsScreenSharing;

  @NonNull
  public final MaterialCheckBox callOptionsWhiteboard;

  @NonNull
  public final MaterialCardView cardViewCapabilities;

  @NonNull
  public final MaterialCardView cardViewOptions;

  private CallOptionsContainerLayoutBinding(@NonNull View rootView,
      @NonNull MaterialCheckBox callOptionsBackCamera, @NonNull MaterialCheckBox callOptionsChat,
      @NonNull MaterialCheckBox callOptionsFeedback, @NonNull MaterialCheckBox callOptionsFileShare,
      @NonNull MaterialCheckBox callOptionsRecording,
      @NonNull MaterialCheckBox callOptionsScreenSharing,
      @NonNull MaterialCheckBox callOptionsWhiteboard,
      @NonNull MaterialCardView cardViewCapabilities,
      @NonNull MaterialCardView cardViewOptions) {
    this.rootView = rootView;
    this.callOptionsBackCamera = callOptionsBackCamera;
    this.callOptionsChat = callOptionsChat;
    this.callOptionsFeedback = callOptionsFeedback;
    this.callOptionsFileShare = callOptionsFileShare;
    this.callOptionsRecording = callOptionsRecording;
    this.callOptionsScreenSharing = callOptionsScreenSharing;
    this.callOptionsWhiteboard = callOptionsWhiteboard;
    this.cardViewCapabilities = cardViewCapabilities;
    this.cardViewOptions = cardViewOptions;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static CallOptionsContainerLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Rejects a null parent before inflation, giving the exception the message "parent".
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // No separate root is produced; the children join parent, which is why parent is what gets
    // bound.
    inflater.inflate(R.layout.call_options_container_layout, parent);
    return bind(parent);
  }

  @NonNull
  public static CallOptionsContainerLayoutBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    // With call_options_chat and card_view_options both absent, call_options_chat is reported,
    // because the lookups run from the back-camera checkbox down to the options card.
    missingId: {
      id = R.id.call_options_back_camera;
      // The found view is cast to the type of the variable it is assigned to; a view of another
      // class under this id fails with ClassCastException.
      MaterialCheckBox callOptionsBackCamera = ViewBindings.findChildViewById(rootView, id);
      if (callOptionsBackCamera == null) {
        break missingId;
      }

      id = R.id.call_options_chat;
      MaterialCheckBox callOptionsChat = ViewBindings.findChildViewById(rootView, id);
      if (callOptionsChat == null) {
        break missingId;
      }

      id = R.id.call_options_feedback;
      MaterialCheckBox callOptionsFeedback = ViewBindings.findChildViewById(rootView, id);
      if (callOptionsFeedback == null) {
        break missingId;
      }

      id = R.id.call_options_file_share;
      MaterialCheckBox callOptionsFileShare = ViewBindings.findChildViewById(rootView, id);
      if (callOptionsFileShare == null) {
        break missingId;
      }

      id = R.id.call_options_recording;
      MaterialCheckBox callOptionsRecording = ViewBindings.findChildViewById(rootView, id);
      if (callOptionsRecording == null) {
        break missingId;
      }

      id = R.id.call_options_screen_sharing;
      MaterialCheckBox callOptionsScreenSharing = ViewBindings.findChildViewById(rootView, id);
      if (callOptionsScreenSharing == null) {
        break missingId;
      }

      id = R.id.call_options_whiteboard;
      MaterialCheckBox callOptionsWhiteboard = ViewBindings.findChildViewById(rootView, id);
      if (callOptionsWhiteboard == null) {
        break missingId;
      }

      id = R.id.card_view_capabilities;
      MaterialCardView cardViewCapabilities = ViewBindings.findChildViewById(rootView, id);
      if (cardViewCapabilities == null) {
        break missingId;
      }

      id = R.id.card_view_options;
      MaterialCardView cardViewOptions = ViewBindings.findChildViewById(rootView, id);
      if (cardViewOptions == null) {
        break missingId;
      }

      // Reached only after all nine lookups succeed; the arguments follow the same order as the
      // fields.
      return new CallOptionsContainerLayoutBinding(rootView, callOptionsBackCamera, callOptionsChat,
          callOptionsFeedback, callOptionsFileShare, callOptionsRecording, callOptionsScreenSharing,
          callOptionsWhiteboard, cardViewCapabilities, cardViewOptions);
    }
    // Converts the integer id into its resource name so the message identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
