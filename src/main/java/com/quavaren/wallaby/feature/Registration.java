package com.quavaren.wallaby.feature;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.registration.RegistrationClient;

/**
 * The sign-in feature: texts and link of the login screens and the play limit for users who are
 * not signed in. Its screen is the registration client's loyalty page.
 */
public class Registration extends Feature {

    public static class StreamLimitSettings {
        public int maxCount;
    }

    public final String _reasonText;
    public final String _legalButtonText;
    public final String _legalButtonLink;
    public final boolean streamLimited;
    public final StreamLimitSettings streamLimitSettings = new StreamLimitSettings();

    public Registration(JsonObject json) {
        super(json);
        _reasonText = getSettingString(_settings, "reasonText");
        _legalButtonText = getSettingString(_settings, "legalButtonText");
        _legalButtonLink = getSettingString(_settings, "legalButtonLink");
        // Any text other than "true" leaves the limit off.
        streamLimited = getSettingBoolean(_settings, "streamLimited", false);
        // A missing or null count gives 0.
        streamLimitSettings.maxCount = getSettingInt(_settings, "streamLimitMaxCount", 0);
    }

    @Override
    protected Fragment createFragment(FeatureSupportInterface support) {
        RegistrationClient client = support.getRegistrationClient();
        // Null when the host has no registration client. onSelected and fragmentForContainer then
        // show nothing.
        return client != null ? client.getLoyaltyFragment() : null;
    }
}
