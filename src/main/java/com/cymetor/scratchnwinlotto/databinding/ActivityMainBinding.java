/*
 * Binds the activity_main layout to typed fields, so code reaches its fourteen required views
 * without looking them up itself. inflate builds the layout against the optional parent, attaches
 * it only when asked, and hands the root to bind. bind finds each child by id in a fixed order
 * inside a labeled block. The first null lookup breaks out with id still holding that view's id,
 * and its resource name goes into a NullPointerException. When every lookup succeeds, the root,
 * which must be a ConstraintLayout, and all the children are stored in final fields.
 */
package com.cymetor.scratchnwinlotto.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cymetor.scratchnwinlotto.FGWebView;
import com.cymetor.scratchnwinlotto.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * The inflated layout root that getRoot() returns; its type follows from the cast in bind.
   */
  private final ConstraintLayout rootView;

  public final ImageView appLogo;

  public final Guideline appLogoGuideline;

  public final ImageView companyLogo;

  public final LinearLayout launchGradient;

  public final ConstraintLayout launchSplash;

  public final ImageView loadingBarFill;

  public final ImageView loadingBarFrame;

  public final Guideline loadingBarGuideline;

  public final TextView loadingSlowMessage;

  public final ConstraintLayout loadingSlowOverlay;

  public final ProgressBar loadingSpinner;

  public final ImageView loadingSplash;

  public final ConstraintLayout splashGroup;

  public final FGWebView webview;

  private ActivityMainBinding(ConstraintLayout rootView, ImageView appLogo,
      Guideline appLogoGuideline, ImageView companyLogo,
      LinearLayout launchGradient, ConstraintLayout launchSplash,
      ImageView loadingBarFill, ImageView loadingBarFrame,
      Guideline loadingBarGuideline, TextView loadingSlowMessage,
      ConstraintLayout loadingSlowOverlay, ProgressBar loadingSpinner,
      ImageView loadingSplash, ConstraintLayout splashGroup,
      FGWebView webview) {
    this.rootView = rootView;
    this.appLogo = appLogo;
    this.appLogoGuideline = appLogoGuideline;
    this.companyLogo = companyLogo;
    this.launchGradient = launchGradient;
    this.launchSplash = launchSplash;
    this.loadingBarFill = loadingBarFill;
    this.loadingBarFrame = loadingBarFrame;
    this.loadingBarGuideline = loadingBarGuideline;
    this.loadingSlowMessage = loadingSlowMessage;
    this.loadingSlowOverlay = loadingSlowOverlay;
    this.loadingSpinner = loadingSpinner;
    this.loadingSplash = loadingSplash;
    this.splashGroup = splashGroup;
    this.webview = webview;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root gets no parent-derived layout params and is not attached anywhere.
   */
  public static ActivityMainBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityMainBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The parent is passed with false, so the root gets layout params from the parent without
    // being added to it. addView below does the attaching, and it needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityMainBinding bind(View rootView) {
    // Declared outside the block so that its last value, the id that failed, can still be read
    // after a break.
    int id;
    // Leaving this block by break means a required view was not found; the block never ends by
    // falling through, because its last statement is a return.
    missingId: {
      id = R.id.appLogo;
      ImageView appLogo = ViewBindings.findChildViewById(rootView, id);
      if (appLogo == null) {
        break missingId;
      }

      id = R.id.appLogoGuideline;
      Guideline appLogoGuideline = ViewBindings.findChildViewById(rootView, id);
      if (appLogoGuideline == null) {
        break missingId;
      }

      id = R.id.companyLogo;
      ImageView companyLogo = ViewBindings.findChildViewById(rootView, id);
      if (companyLogo == null) {
        break missingId;
      }

      id = R.id.launchGradient;
      LinearLayout launchGradient = ViewBindings.findChildViewById(rootView, id);
      if (launchGradient == null) {
        break missingId;
      }

      id = R.id.launchSplash;
      ConstraintLayout launchSplash = ViewBindings.findChildViewById(rootView, id);
      if (launchSplash == null) {
        break missingId;
      }

      id = R.id.loadingBarFill;
      ImageView loadingBarFill = ViewBindings.findChildViewById(rootView, id);
      if (loadingBarFill == null) {
        break missingId;
      }

      id = R.id.loadingBarFrame;
      ImageView loadingBarFrame = ViewBindings.findChildViewById(rootView, id);
      if (loadingBarFrame == null) {
        break missingId;
      }

      id = R.id.loadingBarGuideline;
      Guideline loadingBarGuideline = ViewBindings.findChildViewById(rootView, id);
      if (loadingBarGuideline == null) {
        break missingId;
      }

      id = R.id.loadingSlowMessage;
      TextView loadingSlowMessage = ViewBindings.findChildViewById(rootView, id);
      if (loadingSlowMessage == null) {
        break missingId;
      }

      id = R.id.loadingSlowOverlay;
      ConstraintLayout loadingSlowOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingSlowOverlay == null) {
        break missingId;
      }

      id = R.id.loadingSpinner;
      ProgressBar loadingSpinner = ViewBindings.findChildViewById(rootView, id);
      if (loadingSpinner == null) {
        break missingId;
      }

      id = R.id.loadingSplash;
      ImageView loadingSplash = ViewBindings.findChildViewById(rootView, id);
      if (loadingSplash == null) {
        break missingId;
      }

      id = R.id.splashGroup;
      ConstraintLayout splashGroup = ViewBindings.findChildViewById(rootView, id);
      if (splashGroup == null) {
        break missingId;
      }

      id = R.id.webview;
      FGWebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      // The root is cast here, so a root that is not a ConstraintLayout throws ClassCastException
      // rather than the missing-view exception.
      return new ActivityMainBinding((ConstraintLayout) rootView, appLogo, appLogoGuideline,
          companyLogo, launchGradient, launchSplash, loadingBarFill, loadingBarFrame,
          loadingBarGuideline, loadingSlowMessage, loadingSlowOverlay, loadingSpinner, loadingSplash,
          splashGroup, webview);
    }
    // Full resource name, e.g. "com.cymetor.scratchnwinlotto:id/webview".
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown for the first missing view only; later ids are never checked.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
