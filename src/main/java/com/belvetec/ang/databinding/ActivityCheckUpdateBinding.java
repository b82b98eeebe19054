/*
 * Looks up the check-update screen's views once and keeps typed references to them. Callers get an
 * instance from inflate or bind, then reach the checkbox, the clickable row and the version text
 * through the public fields. Both inflate overloads end in bind, and bind is the only place an
 * instance is built. So a binding never exists with a view missing: either every view is found or
 * bind throws.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvetec.ang.R;

/**
 * Holds the views of activity_check_update that CheckUpdateActivity uses; the root is a LinearLayout.
 */
public final class ActivityCheckUpdateBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * Found under the root by R.id.checkPreRelease; like the other fields, it is never null once
     * the binding exists.
     */
    @NonNull
    public final CheckBox checkPreRelease;

    @NonNull
    public final LinearLayout layoutCheckUpdate;

    @NonNull
    public final TextView tvVersion;

    /**
     * Private, so every instance comes from bind after all three lookups have succeeded.
     */
    private ActivityCheckUpdateBinding(@NonNull LinearLayout rootView, @NonNull CheckBox checkPreRelease,
                                       @NonNull LinearLayout layoutCheckUpdate, @NonNull TextView tvVersion) {
        this.rootView = rootView;
        this.checkPreRelease = checkPreRelease;
        this.layoutCheckUpdate = layoutCheckUpdate;
        this.tvVersion = tvVersion;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityCheckUpdateBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, LayoutInflater does not apply the root's layout_ attributes; the caller
        // sets the root's size when placing it, for example through setContentView.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityCheckUpdateBinding inflate(@NonNull LayoutInflater inflater,
                                                     @Nullable ViewGroup parent, boolean attachToParent) {
        // The view is inflated unattached and then added by hand, so the inflated layout itself is
        // what bind receives; when attachToParent is true, parent must not be null.
        View root = inflater.inflate(R.layout.activity_check_update, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityCheckUpdateBinding bind(@NonNull View rootView) {
        int id;
        // Each step writes id before its lookup, so a break leaves id holding the view that was
        // not found, and the search stops at the first miss in this order.
        missingId: {
            id = R.id.checkPreRelease;
            CheckBox checkPreRelease = ViewBindings.findChildViewById(rootView, id);
            if (checkPreRelease == null) {
                break missingId;
            }

            id = R.id.layoutCheckUpdate;
            LinearLayout layoutCheckUpdate = ViewBindings.findChildViewById(rootView, id);
            if (layoutCheckUpdate == null) {
                break missingId;
            }

            id = R.id.tvVersion;
            TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
            if (tvVersion == null) {
                break missingId;
            }

            // The cast requires the layout's root to be a LinearLayout; any other root type throws
            // ClassCastException here.
            return new ActivityCheckUpdateBinding((LinearLayout) rootView, checkPreRelease, layoutCheckUpdate, tvVersion);
        }
        // Turns the numeric id into its resource name, so the exception names the view, for
        // example the tvVersion entry.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
