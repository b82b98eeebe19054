/*
 * Holds typed references to the home screen's views, built only when every one of the eighteen
 * views is found. The root is a LinearLayout holding the content area and four tabs. Each tab has
 * the same four parts: a LinearLayout, a FrameLayout chip, an ImageView and a TextView label.
 * inflate delegates to bind, and bind looks the views up in a fixed order and throws on the first
 * one it cannot find. Screen code reads the public fields and never needs findViewById.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvetec.ang.R;

/**
 * Holds the views of R.layout.activity_home: the fragment container and the four bottom
 * navigation tabs.
 */
public final class ActivityHomeBinding implements ViewBinding {
  /**
   * Private, and exposed only through getRoot, so the root's type stays LinearLayout for callers.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The area that screen code fills with the current page; it is found under
   * R.id.fragmentContainer.
   */
  @NonNull
  public final FrameLayout fragmentContainer;

  /**
   * The outer view of the Home tab; with navHomeChip, navHomeIcon and navHomeLabel it makes up one
   * tab.
   */
  @NonNull
  public final LinearLayout navHome;

  @NonNull
  public final FrameLayout navHomeChip;

  @NonNull
  public final ImageView navHomeIcon;

  @NonNull
  public final TextView navHomeLabel;

  /**
   * The Buy tab, with its chip, icon and label in the same four-view pattern as Home.
   */
  @NonNull
  public final LinearLayout navBuy;

  @NonNull
  public final FrameLayout navBuyChip;

  @NonNull
  public final ImageView navBuyIcon;

  @NonNull
  public final TextView navBuyLabel;

  /**
   * The Share tab, with the same container, chip, icon and label pattern.
   */
  @NonNull
  public final LinearLayout navShare;

  @NonNull
  public final FrameLayout navShareChip;

  @NonNull
  public final ImageView navShareIcon;

  @NonNull
  public final TextView navShareLabel;

  /**
   * The Me tab, the last group bind looks up; a miss here is reported only after every other view
   * has been found.
   */
  @NonNull
  public final LinearLayout navMe;

  @NonNull
  public final FrameLayout navMeChip;

  @NonNull
  public final ImageView navMeIcon;

  @NonNull
  public final TextView navMeLabel;

  /**
   * Private, so only bind can create a binding, and only after all eighteen lookups have
   * succeeded; every field is therefore non-null.
   */
  private ActivityHomeBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout fragmentContainer, @NonNull LinearLayout navHome, @NonNull FrameLayout navHomeChip, @NonNull ImageView navHomeIcon, @NonNull TextView navHomeLabel, @NonNull LinearLayout navBuy, @NonNull FrameLayout navBuyChip, @NonNull ImageView navBuyIcon, @NonNull TextView navBuyLabel, @NonNull LinearLayout navShare, @NonNull FrameLayout navShareChip, @NonNull ImageView navShareIcon, @NonNull TextView navShareLabel, @NonNull LinearLayout navMe, @NonNull FrameLayout navMeChip, @NonNull ImageView navMeIcon, @NonNull TextView navMeLabel) {
    this.rootView = rootView;
    this.fragmentContainer = fragmentContainer;
    this.navHome = navHome;
    this.navHomeChip = navHomeChip;
    this.navHomeIcon = navHomeIcon;
    this.navHomeLabel = navHomeLabel;
    this.navBuy = navBuy;
    this.navBuyChip = navBuyChip;
    this.navBuyIcon = navBuyIcon;
    this.navBuyLabel = navBuyLabel;
    this.navShare = navShare;
    this.navShareChip = navShareChip;
    this.navShareIcon = navShareIcon;
    this.navShareLabel = navShareLabel;
    this.navMe = navMe;
    this.navMeChip = navMeChip;
    this.navMeIcon = navMeIcon;
    this.navMeLabel = navMeLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root's layout_ attributes are not applied until the caller places the
    // view, for example with setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached and added afterwards, so bind gets the inflated root
    // itself; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHomeBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so when a break happens it names the first missing view in
    // this order; if navBuyIcon and navMeLabel were both absent, only navBuyIcon is reported.
    missingId: {
      id = R.id.fragmentContainer;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.navHome;
      LinearLayout navHome = ViewBindings.findChildViewById(rootView, id);
      if (navHome == null) {
        break missingId;
      }

      id = R.id.navHomeChip;
      FrameLayout navHomeChip = ViewBindings.findChildViewById(rootView, id);
      if (navHomeChip == null) {
        break missingId;
      }

      id = R.id.navHomeIcon;
      ImageView navHomeIcon = ViewBindings.findChildViewById(rootView, id);
      if (navHomeIcon == null) {
        break missingId;
      }

      id = R.id.navHomeLabel;
      TextView navHomeLabel = ViewBindings.findChildViewById(rootView, id);
      if (navHomeLabel == null) {
        break missingId;
      }

      id = R.id.navBuy;
      LinearLayout navBuy = ViewBindings.findChildViewById(rootView, id);
      if (navBuy == null) {
        break missingId;
      }

      id = R.id.navBuyChip;
      FrameLayout navBuyChip = ViewBindings.findChildViewById(rootView, id);
      if (navBuyChip == null) {
        break missingId;
      }

      id = R.id.navBuyIcon;
      ImageView navBuyIcon = ViewBindings.findChildViewById(rootView, id);
      if (navBuyIcon == null) {
        break missingId;
      }

      id = R.id.navBuyLabel;
      TextView navBuyLabel = ViewBindings.findChildViewById(rootView, id);
      if (navBuyLabel == null) {
        break missingId;
      }

      id = R.id.navShare;
      LinearLayout navShare = ViewBindings.findChildViewById(rootView, id);
      if (navShare == null) {
        break missingId;
      }

      id = R.id.navShareChip;
      FrameLayout navShareChip = ViewBindings.findChildViewById(rootView, id);
      if (navShareChip == null) {
        break missingId;
      }

      id = R.id.navShareIcon;
      ImageView navShareIcon = ViewBindings.findChildViewById(rootView, id);
      if (navShareIcon == null) {
        break missingId;
      }

      id = R.id.navShareLabel;
      TextView navShareLabel = ViewBindings.findChildViewById(rootView, id);
      if (navShareLabel == null) {
        break missingId;
      }

      id = R.id.navMe;
      LinearLayout navMe = ViewBindings.findChildViewById(rootView, id);
      if (navMe == null) {
        break missingId;
      }

      id = R.id.navMeChip;
      FrameLayout navMeChip = ViewBindings.findChildViewById(rootView, id);
      if (navMeChip == null) {
        break missingId;
      }

      id = R.id.navMeIcon;
      ImageView navMeIcon = ViewBindings.findChildViewById(rootView, id);
      if (navMeIcon == null) {
        break missingId;
      }

      id = R.id.navMeLabel;
      TextView navMeLabel = ViewBindings.findChildViewById(rootView, id);
      if (navMeLabel == null) {
        break missingId;
      }

      // The cast needs activity_home's root to be a LinearLayout, or this throws
      // ClassCastException even though every view was found.
      return new ActivityHomeBinding((LinearLayout) rootView, fragmentContainer, navHome, navHomeChip, navHomeIcon, navHomeLabel, navBuy, navBuyChip, navBuyIcon, navBuyLabel, navShare, navShareChip, navShareIcon, navShareLabel, navMe, navMeChip, navMeIcon, navMeLabel);
    }
    // Uses the resource name of the id that failed, so the NullPointerException message names the
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
