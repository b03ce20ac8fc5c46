/*
 * Holds the image and label views of a tab button layout. bind looks up the image first and then
 * the text by ID, wraps them with the root cast to LinearLayout, and throws naming the first ID it
 * could not find.
 */
package com.quavaren.wallaby.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.android.volley.toolbox.NetworkImageView;
import com.sagacom.lazer1033.R;

public final class ItemTabButtonBinding {

    @NonNull
    public final LinearLayout rootView;

    public final NetworkImageView imageItemTabButton;

    public final TextView textItemTabButton;

    public ItemTabButtonBinding(@NonNull LinearLayout rootView,
                                @NonNull NetworkImageView imageItemTabButton,
                                @NonNull TextView textItemTabButton) {
        this.rootView = rootView;
        this.imageItemTabButton = imageItemTabButton;
        this.textItemTabButton = textItemTabButton;
    }
    @NonNull public LinearLayout getRoot() { return rootView; }

    public static ItemTabButtonBinding bind(@NonNull View rootView) {
        // Holds the ID of the latest lookup, so the exception message names exactly the view that
        // failed.
        int id;
        missingId: {
            id = R.id.image_item_tab_button;
            NetworkImageView imageItemTabButton = ViewBindings.findChildViewById(rootView, id);
            if (imageItemTabButton == null) {
                break missingId;
            }

            id = R.id.text_item_tab_button;
            TextView textItemTabButton = ViewBindings.findChildViewById(rootView, id);
            if (textItemTabButton == null) {
                break missingId;
            }

            // A root that is not a LinearLayout throws ClassCastException here.
            return new ItemTabButtonBinding((LinearLayout) rootView, imageItemTabButton,
                    textItemTabButton);
        }
        // Resolves the numeric ID to its resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
