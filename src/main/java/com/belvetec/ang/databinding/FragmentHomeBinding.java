/*
 * Wraps the home screen layout so callers reach its views through typed final fields instead of
 * repeated id lookups. Callers either inflate R.layout.fragment_home through one of the two
 * inflate methods or pass an already inflated tree to bind. Both routes end in bind, which finds
 * every required child by id and then hands them all to the private constructor. The resulting
 * object holds only view references fixed at construction, and getRoot returns the top FrameLayout
 * for display. A layout missing any required id makes bind throw instead of returning a partly
 * filled binding.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.button.MaterialButton;
import com.belvetec.ang.R;

/**
 * Holds references only and tracks no view lifecycle, so any holder of an instance keeps the whole
 * view tree reachable for as long as it holds it.
 */
public final class FragmentHomeBinding implements ViewBinding {
  /**
   * Top of the inflated tree; bind casts the incoming view to FrameLayout, so a layout with
   * another root type cannot be bound.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Every public view field is final and set once by the constructor, and bind constructs the
   * object only after each lookup returned non-null, so none of them holds null.
   */
  @NonNull
  public final LinearLayout actionCustomer;

  @NonNull
  public final LinearLayout actionQuestion;

  @NonNull
  public final MaterialButton btnCancelConnection;

  @NonNull
  public final TextView btnRenewVip;

  @NonNull
  public final FrameLayout connectionLoadingMask;

  @NonNull
  public final ConstraintLayout homeContent;

  /**
   * Refers to the same object as rootView, because bind takes it from the root itself rather than
   * from a child lookup.
   */
  @NonNull
  public final FrameLayout homeRoot;

  @NonNull
  public final ImageView ivDisconnect;

  @NonNull
  public final ImageView ivHomeGroup;

  @NonNull
  public final ImageView ivServerFlag;

  @NonNull
  public final ProgressBar networkStatusProgress;

  @NonNull
  public final LinearLayout networkStatusRow;

  @NonNull
  public final LinearLayout nodeEntryArea;

  @NonNull
  public final FrameLayout promoBanner;

  @NonNull
  public final ViewPager2 promoBannerPager;

  @NonNull
  public final LinearLayout serverCard;

  @NonNull
  public final LinearLayout serverTab;

  @NonNull
  public final LinearLayout topNav;

  @NonNull
  public final TextView tvConnectionLoading;

  @NonNull
  public final TextView tvGlobalMode;

  @NonNull
  public final TextView tvNetworkStatus;

  @NonNull
  public final TextView tvServerDelay;

  @NonNull
  public final TextView tvServerName;

  @NonNull
  public final TextView tvSmartMode;

  @NonNull
  public final TextView tvVipExpireDate;

  @NonNull
  public final TextView tvVipRemaining;

  @NonNull
  public final TextView tvVipRemainingLabel;

  @NonNull
  public final TextView tvVipTitle;

  @NonNull
  public final LinearLayout vipCard;

  /**
   * Private so that instances come only from bind, the one place that checks each argument was
   * found; it just stores the thirty references.
   */
  private FragmentHomeBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout actionCustomer,
      @NonNull LinearLayout actionQuestion, @NonNull MaterialButton btnCancelConnection,
      @NonNull TextView btnRenewVip, @NonNull FrameLayout connectionLoadingMask,
      @NonNull ConstraintLayout homeContent, @NonNull FrameLayout homeRoot,
      @NonNull ImageView ivDisconnect, @NonNull ImageView ivHomeGroup,
      @NonNull ImageView ivServerFlag, @NonNull ProgressBar networkStatusProgress,
      @NonNull LinearLayout networkStatusRow, @NonNull LinearLayout nodeEntryArea,
      @NonNull FrameLayout promoBanner, @NonNull ViewPager2 promoBannerPager,
      @NonNull LinearLayout serverCard, @NonNull LinearLayout serverTab,
      @NonNull LinearLayout topNav, @NonNull TextView tvConnectionLoading,
      @NonNull TextView tvGlobalMode, @NonNull TextView tvNetworkStatus,
      @NonNull TextView tvServerDelay, @NonNull TextView tvServerName,
      @NonNull TextView tvSmartMode, @NonNull TextView tvVipExpireDate,
      @NonNull TextView tvVipRemaining, @NonNull TextView tvVipRemainingLabel,
      @NonNull TextView tvVipTitle, @NonNull LinearLayout vipCard) {
    this.rootView = rootView;
    this.actionCustomer = actionCustomer;
    this.actionQuestion = actionQuestion;
    this.btnCancelConnection = btnCancelConnection;
    this.btnRenewVip = btnRenewVip;
    this.connectionLoadingMask = connectionLoadingMask;
    this.homeContent = homeContent;
    this.homeRoot = homeRoot;
    this.ivDisconnect = ivDisconnect;
    this.ivHomeGroup = ivHomeGroup;
    this.ivServerFlag = ivServerFlag;
    this.networkStatusProgress = networkStatusProgress;
    this.networkStatusRow = networkStatusRow;
    this.nodeEntryArea = nodeEntryArea;
    this.promoBanner = promoBanner;
    this.promoBannerPager = promoBannerPager;
    this.serverCard = serverCard;
    this.serverTab = serverTab;
    this.topNav = topNav;
    this.tvConnectionLoading = tvConnectionLoading;
    this.tvGlobalMode = tvGlobalMode;
    this.tvNetworkStatus = tvNetworkStatus;
    this.tvServerDelay = tvServerDelay;
    this.tvServerName = tvServerName;
    this.tvSmartMode = tvSmartMode;
    this.tvVipExpireDate = tvVipExpireDate;
    this.tvVipRemaining = tvVipRemaining;
    this.tvVipRemainingLabel = tvVipRemainingLabel;
    this.tvVipTitle = tvVipTitle;
    this.vipCard = vipCard;
  }

  /**
   * Returns the FrameLayout given to bind, the same view as homeRoot; callers attach it or return
   * it as the content view.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attach, so the root's layout_ attributes have no parent to build
    // LayoutParams from; use the three-argument form when the container is known.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always gets false for attaching, so parent only supplies LayoutParams for the
    // root; attaching, when requested, is done by the addView below, and the view tree is the same
    // either way.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    // With attachToParent true, parent is dereferenced here, so callers must pass a non-null
    // parent in that case; with false, parent may be null.
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate paths end in bind, so when attachToParent is true and a required id is missing,
    // the exception is thrown after the view has already been added to parent.
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // Each missing child view breaks out with its id, which is reported below.
    int id;
    // The labeled block lets any failed lookup jump past the return to the throw with id still
    // holding the id that was not found; lookups run in the order below, so when several views are
    // missing only the first in that order is reported.
    missingId: {
      id = R.id.actionCustomer;
      // ViewBindings.findChildViewById searches beneath rootView for the id and returns null when
      // nothing matches, which is the result each following check tests.
      LinearLayout actionCustomer = ViewBindings.findChildViewById(rootView, id);
      if (actionCustomer == null) {
        break missingId;
      }

      id = R.id.actionQuestion;
      LinearLayout actionQuestion = ViewBindings.findChildViewById(rootView, id);
      if (actionQuestion == null) {
        break missingId;
      }

      id = R.id.btnCancelConnection;
      MaterialButton btnCancelConnection = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelConnection == null) {
        break missingId;
      }

      id = R.id.btnRenewVip;
      TextView btnRenewVip = ViewBindings.findChildViewById(rootView, id);
      if (btnRenewVip == null) {
        break missingId;
      }

      id = R.id.connectionLoadingMask;
      FrameLayout connectionLoadingMask = ViewBindings.findChildViewById(rootView, id);
      if (connectionLoadingMask == null) {
        break missingId;
      }

      id = R.id.homeContent;
      ConstraintLayout homeContent = ViewBindings.findChildViewById(rootView, id);
      if (homeContent == null) {
        break missingId;
      }

      // homeRoot needs no lookup because the root itself fills that slot. A non-FrameLayout root
      // throws ClassCastException here only after the six lookups above have succeeded; if one of
      // those failed, the missing-view error is reported instead.
      FrameLayout homeRoot = (FrameLayout) rootView;

      id = R.id.ivDisconnect;
      ImageView ivDisconnect = ViewBindings.findChildViewById(rootView, id);
      if (ivDisconnect == null) {
        break missingId;
      }

      id = R.id.ivHomeGroup;
      ImageView ivHomeGroup = ViewBindings.findChildViewById(rootView, id);
      if (ivHomeGroup == null) {
        break missingId;
      }

      id = R.id.ivServerFlag;
      ImageView ivServerFlag = ViewBindings.findChildViewById(rootView, id);
      if (ivServerFlag == null) {
        break missingId;
      }

      id = R.id.networkStatusProgress;
      ProgressBar networkStatusProgress = ViewBindings.findChildViewById(rootView, id);
      if (networkStatusProgress == null) {
        break missingId;
      }

      id = R.id.networkStatusRow;
      LinearLayout networkStatusRow = ViewBindings.findChildViewById(rootView, id);
      if (networkStatusRow == null) {
        break missingId;
      }

      id = R.id.nodeEntryArea;
      LinearLayout nodeEntryArea = ViewBindings.findChildViewById(rootView, id);
      if (nodeEntryArea == null) {
        break missingId;
      }

      id = R.id.promoBanner;
      FrameLayout promoBanner = ViewBindings.findChildViewById(rootView, id);
      if (promoBanner == null) {
        break missingId;
      }

      id = R.id.promoBannerPager;
      ViewPager2 promoBannerPager = ViewBindings.findChildViewById(rootView, id);
      if (promoBannerPager == null) {
        break missingId;
      }

      id = R.id.serverCard;
      LinearLayout serverCard = ViewBindings.findChildViewById(rootView, id);
      if (serverCard == null) {
        break missingId;
      }

      id = R.id.serverTab;
      LinearLayout serverTab = ViewBindings.findChildViewById(rootView, id);
      if (serverTab == null) {
        break missingId;
      }

      id = R.id.topNav;
      LinearLayout topNav = ViewBindings.findChildViewById(rootView, id);
      if (topNav == null) {
        break missingId;
      }

      id = R.id.tvConnectionLoading;
      TextView tvConnectionLoading = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectionLoading == null) {
        break missingId;
      }

      id = R.id.tvGlobalMode;
      TextView tvGlobalMode = ViewBindings.findChildViewById(rootView, id);
      if (tvGlobalMode == null) {
        break missingId;
      }

      id = R.id.tvNetworkStatus;
      TextView tvNetworkStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvNetworkStatus == null) {
        break missingId;
      }

      id = R.id.tvServerDelay;
      TextView tvServerDelay = ViewBindings.findChildViewById(rootView, id);
      if (tvServerDelay == null) {
        break missingId;
      }

      id = R.id.tvServerName;
      TextView tvServerName = ViewBindings.findChildViewById(rootView, id);
      if (tvServerName == null) {
        break missingId;
      }

      id = R.id.tvSmartMode;
      TextView tvSmartMode = ViewBindings.findChildViewById(rootView, id);
      if (tvSmartMode == null) {
        break missingId;
      }

      id = R.id.tvVipExpireDate;
      TextView tvVipExpireDate = ViewBindings.findChildViewById(rootView, id);
      if (tvVipExpireDate == null) {
        break missingId;
      }

      id = R.id.tvVipRemaining;
      TextView tvVipRemaining = ViewBindings.findChildViewById(rootView, id);
      if (tvVipRemaining == null) {
        break missingId;
      }

      id = R.id.tvVipRemainingLabel;
      TextView tvVipRemainingLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvVipRemainingLabel == null) {
        break missingId;
      }

      id = R.id.tvVipTitle;
      TextView tvVipTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvVipTitle == null) {
        break missingId;
      }

      id = R.id.vipCard;
      LinearLayout vipCard = ViewBindings.findChildViewById(rootView, id);
      if (vipCard == null) {
        break missingId;
      }

      // Reached only when all twenty-eight lookups returned non-null; rootView is cast again for
      // the rootView field, giving rootView and homeRoot the same reference.
      return new FragmentHomeBinding((FrameLayout) rootView, actionCustomer, actionQuestion,
          btnCancelConnection, btnRenewVip, connectionLoadingMask, homeContent, homeRoot,
          ivDisconnect, ivHomeGroup, ivServerFlag, networkStatusProgress, networkStatusRow,
          nodeEntryArea, promoBanner, promoBannerPager, serverCard, serverTab, topNav,
          tvConnectionLoading, tvGlobalMode, tvNetworkStatus, tvServerDelay, tvServerName,
          tvSmartMode, tvVipExpireDate, tvVipRemaining, tvVipRemainingLabel, tvVipTitle, vipCard);
    }
    // id holds the value from the last assignment before the break, and getResourceName turns it
    // into the full resource name; for example, a missing tvServerDelay leaves id equal to
    // R.id.tvServerDelay and gives a name ending in id/tvServerDelay.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is raised as a NullPointerException carrying the resource name, so a layout edit
    // that drops or renames a required id fails here in bind rather than later on a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
