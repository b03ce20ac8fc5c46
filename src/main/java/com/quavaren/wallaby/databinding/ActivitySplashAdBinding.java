package com.quavaren.wallaby.databinding;

import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.volley.toolbox.NetworkImageView;

/**
 * Only the remaining-time text is kept; the other views are taken but not stored.
 */
public final class ActivitySplashAdBinding {

    public final TextView textSplashAdRemaining;

    public ActivitySplashAdBinding(@NonNull ConstraintLayout rootView,
                                   @NonNull TextView buttonSkip, @NonNull NetworkImageView imageAd,
                                   @NonNull TextView textSplashAdRemaining) {
        this.textSplashAdRemaining = textSplashAdRemaining;
    }
}
