/*
 * Binds the views of the coupon selection screen layout to typed fields so callers can reach them
 * without repeated lookups. Both inflate overloads inflate the layout and pass it to bind, and
 * bind can also be called on a view inflated elsewhere. bind resolves each required child by id,
 * and the private constructor only stores what bind found. The result holds the layout root,
 * returned by getRoot, plus the back button, submit text, coupon list, content container,
 * empty-state text and code input.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvetec.ang.R;

/**
 * Each instance holds one reference per required view, and all fields are final and set once, so a
 * binding stays tied to the view tree it was built from.
 */
public final class ActivityCouponSelectBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final FrameLayout btnBack;

    @NonNull
    public final TextView btnSubmit;

    @NonNull
    public final RecyclerView couponList;

    @NonNull
    public final LinearLayout couponSelectContent;

    /**
     * Same object as rootView: bind fills it by casting the root itself rather than searching for
     * a child.
     */
    @NonNull
    public final FrameLayout couponSelectRoot;

    @NonNull
    public final TextView emptyText;

    @NonNull
    public final EditText etCode;

    private ActivityCouponSelectBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout btnBack,
                                        @NonNull TextView btnSubmit, @NonNull RecyclerView couponList,
                                        @NonNull LinearLayout couponSelectContent,
                                        @NonNull FrameLayout couponSelectRoot, @NonNull TextView emptyText,
                                        @NonNull EditText etCode) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.btnSubmit = btnSubmit;
        this.couponList = couponList;
        this.couponSelectContent = couponSelectContent;
        this.couponSelectRoot = couponSelectRoot;
        this.emptyText = emptyText;
        this.etCode = etCode;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityCouponSelectBinding inflate(@NonNull LayoutInflater inflater) {
        // Null parent and no attach: the layout is inflated detached, so the caller must add
        // getRoot() to a window or parent itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityCouponSelectBinding inflate(@NonNull LayoutInflater inflater,
                                                      @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attach false and adds the view by hand below, because LayoutInflater
        // returns the parent instead of the inflated root when asked to attach, and bind needs the
        // root; passing parent still lets the root's layout params be built from it.
        View root = inflater.inflate(R.layout.activity_coupon_select, parent, false);
        // A true attachToParent requires a non-null parent, since addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityCouponSelectBinding bind(@NonNull View rootView) {
        // On the first missing child view, jump out and report its resource name.
        int id;
        // The labelled block lets each failed lookup break out with id still holding the id that
        // failed; for example, if btnSubmit is absent, id equals R.id.btnSubmit when control
        // reaches the throw. Lookups run in a fixed order, so only the first missing view is
        // reported.
        missingId: {
            id = R.id.btnBack;
            FrameLayout btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) {
                break missingId;
            }

            id = R.id.btnSubmit;
            TextView btnSubmit = ViewBindings.findChildViewById(rootView, id);
            if (btnSubmit == null) {
                break missingId;
            }

            id = R.id.couponList;
            RecyclerView couponList = ViewBindings.findChildViewById(rootView, id);
            if (couponList == null) {
                break missingId;
            }

            id = R.id.couponSelectContent;
            LinearLayout couponSelectContent = ViewBindings.findChildViewById(rootView, id);
            if (couponSelectContent == null) {
                break missingId;
            }

            // The cast assumes the layout's root is a FrameLayout; any other root type throws
            // ClassCastException here rather than a missing-view error.
            FrameLayout couponSelectRoot = (FrameLayout) rootView;

            id = R.id.emptyText;
            TextView emptyText = ViewBindings.findChildViewById(rootView, id);
            if (emptyText == null) {
                break missingId;
            }

            id = R.id.etCode;
            EditText etCode = ViewBindings.findChildViewById(rootView, id);
            if (etCode == null) {
                break missingId;
            }

            return new ActivityCouponSelectBinding((FrameLayout) rootView, btnBack, btnSubmit, couponList,
                    couponSelectContent, couponSelectRoot, emptyText, etCode);
        }
        // Reached only through a break; turns the numeric id into its resource name so the
        // exception message names the absent view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
