package com.quavaren.wallaby.feature;

import android.app.Activity;

import com.google.gson.JsonObject;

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
    public void onSelected(Activity activity, FeatureSupportInterface support) {
        support.showWebsite(_colors.getForeground(), _colors.getBackground(), _link);
    }
}
