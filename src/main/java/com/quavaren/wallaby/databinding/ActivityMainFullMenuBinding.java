package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;

import androidx.annotation.NonNull;

import com.sagacom.lazer1033.R;

/**
 * Holds the views of the main activity with the full-screen menu; the same views as
 * {@link ActivityMainBinding}.
 */
public final class ActivityMainFullMenuBinding extends ActivityMainBinding {

    private ActivityMainFullMenuBinding(@NonNull ActivityMainBinding views) {
        super(views);
    }

    @NonNull
    public static ActivityMainFullMenuBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is passed, so the root's layout_ attributes in the XML are not turned into
        // layout params here.
        return new ActivityMainFullMenuBinding(bind(inflater.inflate(R.layout.activity_main_full_menu, null, false)));
    }
}
