/*
 * Reads a tab container's navigation bar settings and builds a TabContainerFragment whose
 * arguments hold this feature and its child features from the host. Both colour settings fall back
 * to the feature's own colours, which the base constructor has already filled, so a config may
 * leave them out.
 */
package com.quavaren.wallaby.feature;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.TabContainerFragment;

/**
 * Up to five tabs, one per child feature (features whose parent is this one). navHeight is in dp
 * (0 keeps the layout's); navStyle 2 solid, 3 outline, 4 arrow, else none; initialChildIndex
 * indexes the children in sorted order.
 */
public class TabContainer extends Feature {
    public final int navHeight, navBackgroundColor, navStyle, navSelectionColor, initialChildIndex;
    public final boolean navAtTop, imageShown, imageScaleFill, textShown, firstChildHidden;

    public TabContainer(JsonObject json) {
        super(json);
        navHeight = getSettingInt(_settings, "navHeight", 0);
        navAtTop = getSettingBoolean(_settings, "navAtTop", false);
        // For example, with neither navBackgroundColor, colors.titleBackground nor
        // colors.background set, the bar ends up white through FeatureColors' fallback chain.
        navBackgroundColor = getSettingColor(_settings, "navBackgroundColor", _colors._titleBackground);
        navStyle = getSettingInt(_settings, "navStyle", 0);
        navSelectionColor = getSettingColor(_settings, "navSelectionColor", _colors._highlight);
        imageShown = getSettingBoolean(_settings, "imageShown", true);
        imageScaleFill = getSettingBoolean(_settings, "imageScaleFill", false);
        textShown = getSettingBoolean(_settings, "textShown", true);
        initialChildIndex = getSettingInt(_settings, "initialChildIndex", 0);
        firstChildHidden = getSettingBoolean(_settings, "firstChildHidden", false);
    }

    @Override
    protected Fragment createFragment(FeatureSupportInterface support) {
        Fragment fragment = new TabContainerFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", this);
        // The host looks up the tabs by this feature's id; the argument keys are written out here,
        // not taken from constants.
        args.putParcelableArrayList("com.quavaren.wallaby.CONTENTS", support.getFeaturesWithParent(_id));
        fragment.setArguments(args);
        return fragment;
    }
}
