/*
 * Binds the team screen layout's views to typed fields: a back button, two invite text buttons, an
 * empty-state text, a content container and the team list. Both inflate overloads inflate the
 * layout detached and hand it to bind, which can also be used on a view inflated elsewhere. bind
 * resolves each child by id and passes them to the private constructor, which only stores them.
 * getRoot exposes the layout root, which teamRoot also references.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
 * Each bind call yields a new instance whose final fields are assigned once, so a binding stays
 * tied to the view tree it was built from.
 */
public final class ActivityTeamBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final FrameLayout btnBack;

    @NonNull
    public final TextView btnCopyInviteLink;

    @NonNull
    public final TextView btnMoreInviteWays;

    @NonNull
    public final TextView emptyText;

    @NonNull
    public final LinearLayout teamContent;

    @NonNull
    public final RecyclerView teamList;

    /**
     * Same object as rootView; bind sets it by casting the root, not by an id lookup.
     */
    @NonNull
    public final FrameLayout teamRoot;

    private ActivityTeamBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout btnBack,
                                @NonNull TextView btnCopyInviteLink, @NonNull TextView btnMoreInviteWays,
                                @NonNull TextView emptyText, @NonNull LinearLayout teamContent,
                                @NonNull RecyclerView teamList, @NonNull FrameLayout teamRoot) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.btnCopyInviteLink = btnCopyInviteLink;
        this.btnMoreInviteWays = btnMoreInviteWays;
        this.emptyText = emptyText;
        this.teamContent = teamContent;
        this.teamList = teamList;
        this.teamRoot = teamRoot;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityTeamBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent and without attaching, leaving it to the caller to place
        // getRoot() in the view hierarchy.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityTeamBinding inflate(@NonNull LayoutInflater inflater,
                                              @Nullable ViewGroup parent, boolean attachToParent) {
        // attach is kept false so inflate returns the layout root rather than the parent, which
        // bind requires; the manual addView below does the attaching instead.
        View root = inflater.inflate(R.layout.activity_team, parent, false);
        // When attachToParent is true, parent must be non-null or addView fails.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityTeamBinding bind(@NonNull View rootView) {
        // On the first missing child view, jump out and report its resource name.
        int id;
        // Each lookup stores its id before searching, so a break leaves id naming the view that
        // failed; if teamList were absent, id would be R.id.teamList at the throw. Only the first
        // missing view in this order is reported.
        missingId: {
            id = R.id.btnBack;
            FrameLayout btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) {
                break missingId;
            }

            id = R.id.btnCopyInviteLink;
            TextView btnCopyInviteLink = ViewBindings.findChildViewById(rootView, id);
            if (btnCopyInviteLink == null) {
                break missingId;
            }

            id = R.id.btnMoreInviteWays;
            TextView btnMoreInviteWays = ViewBindings.findChildViewById(rootView, id);
            if (btnMoreInviteWays == null) {
                break missingId;
            }

            id = R.id.emptyText;
            TextView emptyText = ViewBindings.findChildViewById(rootView, id);
            if (emptyText == null) {
                break missingId;
            }

            id = R.id.teamContent;
            LinearLayout teamContent = ViewBindings.findChildViewById(rootView, id);
            if (teamContent == null) {
                break missingId;
            }

            id = R.id.teamList;
            RecyclerView teamList = ViewBindings.findChildViewById(rootView, id);
            if (teamList == null) {
                break missingId;
            }

            // Cast runs after every lookup succeeds; a root that is not a FrameLayout throws
            // ClassCastException here instead of the missing-view exception.
            FrameLayout teamRoot = (FrameLayout) rootView;

            return new ActivityTeamBinding((FrameLayout) rootView, btnBack, btnCopyInviteLink, btnMoreInviteWays,
                    emptyText, teamContent, teamList, teamRoot);
        }
        // Reached only by break; converts the failing id to its resource name for the exception
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
