/*
 * Binds the dialog_cellular_fallback layout, whose root is a ScrollView, and exposes two buttons
 * that use the platform ids android.R.id.button1 and button2 rather than app ids. inflate
 * delegates to bind, which finds both buttons before building the binding.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvetec.ang.R;

public final class DialogCellularFallbackBinding implements ViewBinding {
    @NonNull
    public final AppCompatButton button1;
    @NonNull
    public final AppCompatButton button2;
    @NonNull
    private final ScrollView rootView;

    private DialogCellularFallbackBinding(@NonNull ScrollView rootView, @NonNull AppCompatButton button1, @NonNull AppCompatButton button2) {
        this.rootView = rootView;
        this.button1 = button1;
        this.button2 = button2;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return this.rootView;
    }

    @NonNull
    public static DialogCellularFallbackBinding inflate(@NonNull LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    @NonNull
    public static DialogCellularFallbackBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = layoutInflater.inflate(R.layout.dialog_cellular_fallback, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogCellularFallbackBinding bind(@NonNull View view) {
        // id mirrors the view being looked up so the exception below names button1 or button2,
        // whichever is missing first.
        int id = android.R.id.button1;
        // Passes the platform constant directly instead of id. The value is the same, and id only
        // feeds the error message.
        AppCompatButton button1 = ViewBindings.findChildViewById(view, android.R.id.button1);
        if (button1 != null) {
            id = android.R.id.button2;
            AppCompatButton button2 = ViewBindings.findChildViewById(view, android.R.id.button2);
            if (button2 != null) {
                // Both buttons exist here. Casting the root to ScrollView fails with
                // ClassCastException if the layout root is of another type.
                return new DialogCellularFallbackBinding((ScrollView) view, button1, button2);
            }
        }
        // For example, if button1 is found but button2 is not, id was already set to
        // android.R.id.button2, so the message ends with android:id/button2.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
