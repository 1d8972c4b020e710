/*
 * Binds the views of the activity_login layout, whose contents are inflated straight into a
 * caller-supplied parent instead of under a new root. inflate adds the layout's children to that
 * parent and then binds the parent itself, so getRoot returns the container passed in. bind fails
 * with an exception naming the first required view it cannot find.
 */
package com.calmevo.demo_video_sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.calmevo.demo_video_sdk.R;

public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final RecyclerView listUsers;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final TextView noResults;

  private ActivityLoginBinding(@NonNull View rootView, @NonNull LinearLayout content,
      @NonNull RecyclerView listUsers, @NonNull ProgressBar loading, @NonNull TextView noResults) {
    this.rootView = rootView;
    this.content = content;
    this.listUsers = listUsers;
    this.loading = loading;
    this.noResults = noResults;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Checked at runtime because the annotation alone does not stop a caller from passing null.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated children to parent, so there is no separate
    // root to bind; parent itself is searched.
    inflater.inflate(R.layout.activity_login, parent);
    return bind(parent);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    // Checks content first and no_results last; if both are missing, only content is reported.
    missingId: {
      id = R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.list_users;
      RecyclerView listUsers = ViewBindings.findChildViewById(rootView, id);
      if (listUsers == null) {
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

      return new ActivityLoginBinding(rootView, content, listUsers, loading, noResults);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
