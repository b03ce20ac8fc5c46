/*
 * Groups the views of the app settings screen in final fields so callers use them without repeated
 * lookups. There is no lookup code here: whoever builds it supplies every view, and getRoot
 * returns the layout that holds them.
 */
package com.quavaren.wallaby.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Holds the views of the app settings screen; the fragment looks them up and passes them in.
 */
public final class FragmentAppSettingsBinding {

    @NonNull
    public final ConstraintLayout rootView;

    public final TextView appSettingsCreatedBy;

    public final View appSettingsDivider;

    public final ListView appSettingsList;

    public final ImageView appSettingsLogo;

    public final TextView appSettingsTitle;

    public final TextView appSettingsVersion;

    public FragmentAppSettingsBinding(@NonNull ConstraintLayout rootView,
                                      @NonNull TextView appSettingsCreatedBy, @NonNull View appSettingsDivider,
                                      @NonNull ListView appSettingsList, @NonNull ImageView appSettingsLogo,
                                      @NonNull TextView appSettingsTitle, @NonNull TextView appSettingsVersion) {
        this.rootView = rootView;
        this.appSettingsCreatedBy = appSettingsCreatedBy;
        this.appSettingsDivider = appSettingsDivider;
        this.appSettingsList = appSettingsList;
        this.appSettingsLogo = appSettingsLogo;
        this.appSettingsTitle = appSettingsTitle;
        this.appSettingsVersion = appSettingsVersion;
    }

    /**
     * Returns the same ConstraintLayout passed to the constructor, which is the top view to
     * attach.
     */
    @NonNull
    public ConstraintLayout getRoot() { return rootView; }
}
