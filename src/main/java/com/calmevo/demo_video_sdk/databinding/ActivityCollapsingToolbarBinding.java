/*
 * Wraps the views of the activity_collapsing_toolbar layout in one object, so callers read them as
 * typed fields instead of repeating id lookups. Both inflate overloads build the view tree and
 * hand its root to bind. bind finds each required child by id, casts the root and builds the
 * instance, and any missing child aborts with an exception naming its id. The fields are final and
 * set once in the private constructor, so bind is the only way to get an instance.
 */
package com.calmevo.demo_video_sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textview.MaterialTextView;
import com.calmevo.demo_video_sdk.R;

public final class ActivityCollapsingToolbarBinding implements ViewBinding {
  /**
   * Root of the inflated tree; bind casts the passed view to SwipeRefreshLayout, so a root of any
   * other type fails with ClassCastException.
   */
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final AppBarLayout appbarToolbar;

  @NonNull
  public final CollapsingToolbarLayout collapsingToolbar;

  @NonNull
  public final View fader;

  @NonNull
  public final AppCompatImageView headerView;

  @NonNull
  public final MaterialTextView info;

  @NonNull
  public final CoordinatorLayout mainView;

  /**
   * Holds the same object as rootView, because bind assigns it from the cast root rather than from
   * a child lookup.
   */
  @NonNull
  public final SwipeRefreshLayout refreshUsersView;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityCollapsingToolbarBinding(@NonNull SwipeRefreshLayout rootView,
      @NonNull AppBarLayout appbarToolbar, @NonNull CollapsingToolbarLayout collapsingToolbar,
      @NonNull View fader, @NonNull AppCompatImageView headerView, @NonNull MaterialTextView info,
      @NonNull CoordinatorLayout mainView, @NonNull SwipeRefreshLayout refreshUsersView,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.appbarToolbar = appbarToolbar;
    this.collapsingToolbar = collapsingToolbar;
    this.fader = fader;
    this.headerView = headerView;
    this.info = info;
    this.mainView = mainView;
    this.refreshUsersView = refreshUsersView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCollapsingToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root's layout params are not resolved against any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCollapsingToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false here and adds the view by hand below, so the parent still supplies layout
    // params during inflation; parent must be non-null whenever attachToParent is true, or addView
    // throws.
    View root = inflater.inflate(R.layout.activity_collapsing_toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCollapsingToolbarBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    // Lookups run in a fixed order, from appbar_toolbar first to toolbar last, so when several
    // views are absent only the earliest in this order is reported.
    missingId: {
      id = R.id.appbar_toolbar;
      AppBarLayout appbarToolbar = ViewBindings.findChildViewById(rootView, id);
      if (appbarToolbar == null) {
        break missingId;
      }

      id = R.id.collapsing_toolbar;
      CollapsingToolbarLayout collapsingToolbar = ViewBindings.findChildViewById(rootView, id);
      if (collapsingToolbar == null) {
        break missingId;
      }

      id = R.id.fader;
      View fader = ViewBindings.findChildViewById(rootView, id);
      if (fader == null) {
        break missingId;
      }

      id = R.id.headerView;
      AppCompatImageView headerView = ViewBindings.findChildViewById(rootView, id);
      if (headerView == null) {
        break missingId;
      }

      id = R.id.info;
      MaterialTextView info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      id = R.id.main_view;
      CoordinatorLayout mainView = ViewBindings.findChildViewById(rootView, id);
      if (mainView == null) {
        break missingId;
      }

      SwipeRefreshLayout refreshUsersView = (SwipeRefreshLayout) rootView;

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityCollapsingToolbarBinding((SwipeRefreshLayout) rootView, appbarToolbar,
          collapsingToolbar, fader, headerView, info, mainView, refreshUsersView, toolbar);
    }
    // Turns the numeric id into its resource name, so the message names the missing view rather
    // than showing a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
