/*
 * Adds two display flags to the common settings feature and supplies the fragment that shows the
 * settings screen, passing this feature to it as an argument.
 */
package com.quavaren.wallaby.feature;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.AppSettingsFragment;

/** The app settings feature; settings "hasVersion" and "hasCredits" show the version and credits lines. */
public class AppSettings extends AppSettingsCommon {
    /**
     * Read once in the constructor from the feature's settings, with true passed as the default.
     */
    public boolean _hasVersion, _hasCredits;

    public AppSettings(JsonObject json) {
        super(json);
        _hasVersion = getSettingBoolean(_settings, "hasVersion", true);
        _hasCredits = getSettingBoolean(_settings, "hasCredits", true);
    }

    /**
     * Stores this feature under the key "com.quavaren.wallaby.FEATURE", which the fragment must
     * use to read it back. The Bundle is sized for that one entry.
     */
    @Override
    protected Fragment createFragment(FeatureSupportInterface support) {
        Fragment fragment = new AppSettingsFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.FEATURE", this);
        fragment.setArguments(args);
        return fragment;
    }
}
