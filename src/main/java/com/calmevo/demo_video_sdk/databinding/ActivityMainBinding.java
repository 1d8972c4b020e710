/*
 * Binds the views of the activity_main layout, which holds contact, selected-user, loading and
 * call-action views. inflate places the layout's contents directly into the given parent and binds
 * that parent, so the parent becomes the root; bind can also be called on an existing tree. Each
 * of the eleven required views is looked up by id in a fixed order. The first one missing aborts
 * the whole binding with an exception naming it, so no partly filled instance is ever built.
 */
package com.calmevo.demo_video_sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.calmevo.demo_video_sdk.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Whatever view was passed to bind; getRoot returns it unchanged.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final FloatingActionButton call;

  @NonNull
  public final FloatingActionButton chat;

  /**
   * Declared as plain View, so any view class under this id satisfies bind without a narrower
   * cast.
   */
  @NonNull
  public final View chatInfoApi21;

  @NonNull
  public final RecyclerView contactsList;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final TextView noResults;

  @NonNull
  public final MaterialButton ongoingCallLabel;

  /**
   * Typed as RecyclerView, so its rows come from an adapter the caller sets.
   */
  @NonNull
  public final RecyclerView selectedUsersChipgroup;

  @NonNull
  public final TextView selectedUsersTextview;

  @NonNull
  public final Space spacer;

  private ActivityMainBinding(@NonNull View rootView, @NonNull FloatingActionButton call,
      @NonNull FloatingActionButton chat, @NonNull View chatInfoApi21,
      @NonNull RecyclerView contactsList, @NonNull LinearLayout content,
      @NonNull ProgressBar loading, @NonNull TextView noResults,
      @NonNull MaterialButton ongoingCallLabel, @NonNull RecyclerView selectedUsersChipgroup,
      @NonNull TextView selectedUsersTextview, @NonNull Space spacer) {
    this.rootView = rootView;
    this.call = call;
    this.chat = chat;
    this.chatInfoApi21 = chatInfoApi21;
    this.contactsList = contactsList;
    this.content = content;
    this.loading = loading;
    this.noResults = noResults;
    this.ongoingCallLabel = ongoingCallLabel;
    this.selectedUsersChipgroup = selectedUsersChipgroup;
    this.selectedUsersTextview = selectedUsersTextview;
    this.spacer = spacer;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A null parent fails here with the message "parent" rather than somewhere inside the
    // inflater.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Attaches the inflated children to parent and then binds parent, so the layout's views are
    // found beneath it.
    inflater.inflate(R.layout.activity_main, parent);
    return bind(parent);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    // If both call and spacer were absent, only call would be reported, because it is checked
    // first.
    missingId: {
      id = R.id.call;
      FloatingActionButton call = ViewBindings.findChildViewById(rootView, id);
      if (call == null) {
        break missingId;
      }

      id = R.id.chat;
      FloatingActionButton chat = ViewBindings.findChildViewById(rootView, id);
      if (chat == null) {
        break missingId;
      }

      id = R.id.chat_info_api_21;
      View chatInfoApi21 = ViewBindings.findChildViewById(rootView, id);
      if (chatInfoApi21 == null) {
        break missingId;
      }

      id = R.id.contactsList;
      RecyclerView contactsList = ViewBindings.findChildViewById(rootView, id);
      if (contactsList == null) {
        break missingId;
      }

      id = R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.no_results;
      TextView noResults = ViewBindings.findChildViewById(rootView, id);
      if (noResults == null) {
        break missingId;
      }

      id = R.id.ongoing_call_label;
      MaterialButton ongoingCallLabel = ViewBindings.findChildViewById(rootView, id);
      if (ongoingCallLabel == null) {
        break missingId;
      }

      id = R.id.selected_users_chipgroup;
      RecyclerView selectedUsersChipgroup = ViewBindings.findChildViewById(rootView, id);
      if (selectedUsersChipgroup == null) {
        break missingId;
      }

      id = R.id.selected_users_textview;
      TextView selectedUsersTextview = ViewBindings.findChildViewById(rootView, id);
      if (selectedUsersTextview == null) {
        break missingId;
      }

      id = R.id.spacer;
      Space spacer = ViewBindings.findChildViewById(rootView, id);
      if (spacer == null) {
        break missingId;
      }

      // Reached only when all eleven lookups returned non-null views, which keeps every @NonNull
      // field filled.
      return new ActivityMainBinding(rootView, call, chat, chatInfoApi21, contactsList, content,
          loading, noResults, ongoingCallLabel, selectedUsersChipgroup, selectedUsersTextview,
          spacer);
    }
    // Resolves the id to its resource name so the exception names the view, not a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
