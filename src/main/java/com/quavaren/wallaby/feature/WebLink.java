package com.quavaren.wallaby.feature;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.WebLinkFragment;

/**
 * A link to a web page (settings "link"), opened in the app through the host's showWebsite.
 */
public class WebLink extends Feature {

    private final String _link;

    public WebLink(JsonObject json) {
        super(json);
        _link = getSettingString(_settings, "link");
    }

    @Override
    protected Fragment createFragment(FeatureSupportInterface support) {
        Fragment fragment = new WebLinkFragment();
        fragment.setArguments(WebLinkFragment.createArguments(_colors.getBackground(), _colors.getForeground(), _link));
        return fragment;
    }

    @Override
    public void onSelected(Activity activity, FeatureSupportInterface support) {
        support.showWebsite(_colors.getForeground(), _colors.getBackground(), _link);
    }
}
