/*
 * Holds references to the splash ad layout's views. inflate builds the layout and passes it to
 * bind, which finds the close button, ad image and remaining-time text by ID, in that order, and
 * constructs the binding; if any is absent, bind throws naming the first missing ID.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.android.volley.toolbox.NetworkImageView;
import com.sagacom.lazer1033.R;

/**
 * Holds the root, image, close button and remaining-time text of the splash ad screen.
 */
public final class ActivitySplashAdBinding {

    public final ConstraintLayout rootView;

    public final TextView buttonSplashAdClose;

    public final NetworkImageView imageSplashAd;

    public final TextView textSplashAdRemaining;

    public ActivitySplashAdBinding(@NonNull ConstraintLayout rootView,
                                   @NonNull TextView buttonSplashAdClose, @NonNull NetworkImageView imageSplashAd,
                                   @NonNull TextView textSplashAdRemaining) {
        this.rootView = rootView;
        this.buttonSplashAdClose = buttonSplashAdClose;
        this.imageSplashAd = imageSplashAd;
        this.textSplashAdRemaining = textSplashAdRemaining;
    }

    public ConstraintLayout getRoot() { return rootView; }

    /**
     * Inflates with no parent and no attachment, then binds, so the caller must add getRoot to a
     * view hierarchy itself.
     */
    public static ActivitySplashAdBinding inflate(@NonNull LayoutInflater inflater) {
        return bind(inflater.inflate(R.layout.activity_splash_ad, null, false));
    }

    public static ActivitySplashAdBinding bind(@NonNull View rootView) {
        int id;
        // id is overwritten before each lookup, so after a break it still holds the ID that was
        // not found.
        missingId: {
            id = R.id.button_splash_ad_close;
            TextView buttonSplashAdClose = ViewBindings.findChildViewById(rootView, id);
            if (buttonSplashAdClose == null) break missingId;
            id = R.id.image_splash_ad;
            NetworkImageView imageSplashAd = ViewBindings.findChildViewById(rootView, id);
            if (imageSplashAd == null) break missingId;
            id = R.id.text_splash_ad_remaining;
            TextView textSplashAdRemaining = ViewBindings.findChildViewById(rootView, id);
            if (textSplashAdRemaining == null) break missingId;
            // Casts the root to ConstraintLayout, so a root of another type throws
            // ClassCastException even when all three children exist.
            return new ActivitySplashAdBinding((ConstraintLayout) rootView, buttonSplashAdClose,
                    imageSplashAd, textSplashAdRemaining);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
