/*
 * Binds the views of the activity_about layout into typed fields so callers can use them without
 * repeated lookups. Either inflate overload inflates the layout and passes its root to bind. bind
 * can also wrap a view that was inflated elsewhere. It looks up ten child views by id in a fixed
 * order and passes them, with the root, to the private constructor. The binding then keeps the
 * same view objects for its whole lifetime.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvetec.ang.R;

public final class ActivityAboutBinding implements ViewBinding {
    @NonNull
    public final LinearLayout aboutContent;
    @NonNull
    public final LinearLayout aboutSettingsRows;
    @NonNull
    public final LinearLayout actionAboutUs;
    @NonNull
    public final LinearLayout actionFaq;
    @NonNull
    public final LinearLayout actionGuide;
    @NonNull
    public final LinearLayout actionUpdate;
    @NonNull
    public final FrameLayout btnBack;
    @NonNull
    public final TextView tvSupportDevices;
    @NonNull
    public final TextView tvUpdateStatus;
    @NonNull
    public final TextView tvVersionValue;
    /**
     * Held privately and exposed only through getRoot. Its type is FrameLayout because bind casts
     * the view it was given to that class.
     */
    @NonNull
    private final FrameLayout rootView;

    private ActivityAboutBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout aboutContent, @NonNull LinearLayout aboutSettingsRows, @NonNull LinearLayout actionAboutUs, @NonNull LinearLayout actionFaq, @NonNull LinearLayout actionGuide, @NonNull LinearLayout actionUpdate, @NonNull FrameLayout btnBack, @NonNull TextView tvSupportDevices, @NonNull TextView tvUpdateStatus, @NonNull TextView tvVersionValue) {
        this.rootView = rootView;
        this.aboutContent = aboutContent;
        this.aboutSettingsRows = aboutSettingsRows;
        this.actionAboutUs = actionAboutUs;
        this.actionFaq = actionFaq;
        this.actionGuide = actionGuide;
        this.actionUpdate = actionUpdate;
        this.btnBack = btnBack;
        this.tvSupportDevices = tvSupportDevices;
        this.tvUpdateStatus = tvUpdateStatus;
        this.tvVersionValue = tvVersionValue;
    }

    /**
     * Narrows the ViewBinding return type to FrameLayout, so callers can use the root's layout
     * methods without casting.
     */
    @Override
    @NonNull
    public FrameLayout getRoot() {
        return this.rootView;
    }

    /**
     * Inflates with no parent and without attaching. With a null parent the inflater has nothing
     * to build layout params from, so layout_ attributes on the root tag have no effect here.
     */
    @NonNull
    public static ActivityAboutBinding inflate(@NonNull LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    @NonNull
    public static ActivityAboutBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent while forcing attachToRoot to false lets the inflater build layout params
        // that fit parent but leaves the root detached. The attach then happens only through the
        // explicit addView below, and the layout root is returned rather than parent.
        View root = layoutInflater.inflate(R.layout.activity_about, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // Whether or not it was attached, the root goes through the same checks as a view passed
        // to bind directly.
        return bind(root);
    }

    @NonNull
    public static ActivityAboutBinding bind(@NonNull View view) {
        // id always holds the id of the lookup in progress. On the first null lookup the nesting
        // falls through with id still naming that view, so the exception reports the first missing
        // view. Lookups only search below view, and each result is cast to the type the layout is
        // expected to declare. A mismatch throws ClassCastException, not the missing-view error.
        int id = R.id.aboutContent;
        LinearLayout aboutContent = ViewBindings.findChildViewById(view, id);
        if (aboutContent != null) {
            id = R.id.aboutSettingsRows;
            LinearLayout aboutSettingsRows = ViewBindings.findChildViewById(view, id);
            if (aboutSettingsRows != null) {
                id = R.id.actionAboutUs;
                LinearLayout actionAboutUs = ViewBindings.findChildViewById(view, id);
                if (actionAboutUs != null) {
                    id = R.id.actionFaq;
                    LinearLayout actionFaq = ViewBindings.findChildViewById(view, id);
                    if (actionFaq != null) {
                        id = R.id.actionGuide;
                        LinearLayout actionGuide = ViewBindings.findChildViewById(view, id);
                        if (actionGuide != null) {
                            id = R.id.actionUpdate;
                            LinearLayout actionUpdate = ViewBindings.findChildViewById(view, id);
                            if (actionUpdate != null) {
                                id = R.id.btnBack;
                                FrameLayout btnBack = ViewBindings.findChildViewById(view, id);
                                if (btnBack != null) {
                                    id = R.id.tvSupportDevices;
                                    TextView tvSupportDevices = ViewBindings.findChildViewById(view, id);
                                    if (tvSupportDevices != null) {
                                        id = R.id.tvUpdateStatus;
                                        TextView tvUpdateStatus = ViewBindings.findChildViewById(view, id);
                                        if (tvUpdateStatus != null) {
                                            id = R.id.tvVersionValue;
                                            TextView tvVersionValue = ViewBindings.findChildViewById(view, id);
                                            if (tvVersionValue != null) {
                                                // Every lookup has succeeded at this point. The root
                                                // cast runs last, so a layout whose root is not a
                                                // FrameLayout fails with ClassCastException only
                                                // after all ten children were found.
                                                return new ActivityAboutBinding((FrameLayout) view, aboutContent, aboutSettingsRows, actionAboutUs, actionFaq, actionGuide, actionUpdate, btnBack, tvSupportDevices, tvUpdateStatus, tvVersionValue);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null. The message uses the resource name of id, for
        // example the name of tvUpdateStatus if that view is absent.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
