/*
 * Binds the form-to-email screen. inflate builds the layout, then bind finds the title text and
 * the item RecyclerView under its root. If either view is absent, bind fails at once with that
 * view's resource name. Otherwise it keeps both views in final fields.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.quavaren.wallaby.R;

/**
 * Holds the title and item list of the form-to-email screen.
 */
public final class FragmentFormToEmailBinding {

    @NonNull
    public final LinearLayout rootView;

    public final TextView textFormToEmailTitle;

    public final RecyclerView listFormToEmail;

    public FragmentFormToEmailBinding(@NonNull LinearLayout rootView, @NonNull TextView textFormToEmailTitle,
                                      @NonNull RecyclerView listFormToEmail) {
        this.rootView = rootView;
        this.textFormToEmailTitle = textFormToEmailTitle;
        this.listFormToEmail = listFormToEmail;
    }

    @NonNull
    public LinearLayout getRoot() { return rootView; }

    /**
     * The parent goes to the inflater only so the new view gets matching layout params; the view
     * is added to it afterwards. With attachToParent true, parent must be non-null, since
     * parent.addView on null throws NullPointerException.
     */
    public static FragmentFormToEmailBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                     boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_form_to_email, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * Looks the views up in fixed order, title first. id always holds the id being looked up, so
     * after a break it names the first missing view.
     */
    public static FragmentFormToEmailBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.text_form_to_email_title;
            TextView textFormToEmailTitle = ViewBindings.findChildViewById(rootView, id);
            if (textFormToEmailTitle == null) break missingId;
            id = R.id.list_form_to_email;
            RecyclerView listFormToEmail = ViewBindings.findChildViewById(rootView, id);
            if (listFormToEmail == null) break missingId;
            // A root that is not a LinearLayout throws ClassCastException here.
            return new FragmentFormToEmailBinding((LinearLayout) rootView, textFormToEmailTitle, listFormToEmail);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
