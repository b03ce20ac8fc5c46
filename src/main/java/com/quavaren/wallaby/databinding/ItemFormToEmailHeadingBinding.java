/*
 * Wraps the heading row of a form, whose layout is one TextView that is both the root and the
 * heading.
 */
package com.quavaren.wallaby.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Holds the heading row of a form; the row's root is its only view.
 */
public final class ItemFormToEmailHeadingBinding {

    @NonNull
    public final TextView rootView;

    public final TextView textFormToEmailHeading;

    public ItemFormToEmailHeadingBinding(@NonNull TextView rootView, @NonNull TextView textFormToEmailHeading) {
        this.rootView = rootView;
        this.textFormToEmailHeading = textFormToEmailHeading;
    }

    @NonNull
    public TextView getRoot() { return rootView; }

    /**
     * Does no id lookup, so it never throws for a missing view. A root that is not a TextView
     * throws ClassCastException.
     */
    public static ItemFormToEmailHeadingBinding bind(@NonNull View rootView) {
        TextView textFormToEmailHeading = (TextView) rootView;
        return new ItemFormToEmailHeadingBinding(textFormToEmailHeading, textFormToEmailHeading);
    }
}
