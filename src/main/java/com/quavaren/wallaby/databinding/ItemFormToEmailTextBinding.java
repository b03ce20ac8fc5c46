/*
 * Wraps the text row of a form, whose layout is one TextView that is both the root and the text.
 */
package com.quavaren.wallaby.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Holds the text row of a form; the row's root is its only view.
 */
public final class ItemFormToEmailTextBinding {

    @NonNull
    public final TextView rootView;

    public final TextView textFormToEmailItem;

    public ItemFormToEmailTextBinding(@NonNull TextView rootView, @NonNull TextView textFormToEmailItem) {
        this.rootView = rootView;
        this.textFormToEmailItem = textFormToEmailItem;
    }

    @NonNull
    public TextView getRoot() { return rootView; }

    /**
     * No lookup happens, so a missing view cannot be reported. A root that is not a TextView
     * throws ClassCastException.
     */
    public static ItemFormToEmailTextBinding bind(@NonNull View rootView) {
        TextView textFormToEmailItem = (TextView) rootView;
        return new ItemFormToEmailTextBinding(textFormToEmailItem, textFormToEmailItem);
    }
}
