/*
 * Turns a feature's JSON settings into its list of setting rows, and carries changes of those
 * settings inside the process through local broadcasts. Each SettingType holds its display
 * strings, whether it is an on/off switch and whether it shows a status, plus the MIME type that
 * keys its broadcasts. broadcastSettingChange sends an intent with that type and the remark as URI
 * data. registerSettingChangeReceiverForSetting builds a matching filter, so a receiver registered
 * for one setting gets only that setting's changes.
 */
package com.quavaren.wallaby.feature;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A settings feature: the ordered rows of its screen (settings "items", SettingType names) and the
 * local "setting changed" broadcasts. The MIME type carries the setting after MIME_PREFIX (22
 * characters) and the opaque "setting:" URI carries the remark ("on"/"off" or a value name).
 */
public class AppSettingsCommon extends Feature {
    private static final String ACTION_SETTING_CHANGE = "com.quavaren.wallaby.SETTING_CHANGE";
    private static final String MIME_PREFIX = "vnd.quavaren.settings/";

    /**
     * PUSH_SUBSCRIPTIONS and PUSH_SUBSCRIPTIONS_WITH_STATUS share name and description strings and
     * differ only in the status flag. They still get distinct MIME types, so their broadcasts stay
     * apart.
     */
    public enum SettingType {
        WEATHER(R.string.setting_weather_name, R.string.setting_weather_description, true, false),
        AUTOSTART(R.string.setting_autostart_name, R.string.setting_autostart_description, true, false),
        AUTOPLAY_AUDIO(R.string.setting_autoplay_audio_name, R.string.setting_autoplay_audio_description, true, false),
        AUTOPLAY_VIDEO(R.string.setting_autoplay_video_name, R.string.setting_autoplay_video_description, true, false),
        REMEMBER_LAST_STREAM(R.string.setting_remember_last_stream_name, R.string.setting_remember_last_stream_description, true, false),
        GOOGLE_PRIVACY(R.string.setting_google_privacy_name, R.string.setting_google_privacy_description, true, false),
        PUSH_NOTIFICATIONS(R.string.setting_push_notifications_name, R.string.setting_push_notifications_description, true, false),
        PLAYBACK_QUALITY(R.string.setting_playback_quality_name, R.string.setting_playback_quality_description, false, false),
        PUSH_SUBSCRIPTIONS(R.string.setting_push_subscriptions_name, R.string.setting_push_subscriptions_description, false, false),
        PUSH_SUBSCRIPTIONS_WITH_STATUS(R.string.setting_push_subscriptions_name, R.string.setting_push_subscriptions_description, false, true),
        WEATHER_UNIT(R.string.setting_weather_unit_name, R.string.setting_weather_unit_description, false, false);

        private final int _nameId, _descriptionId;
        private final boolean _onOff, _status;

        SettingType(int nameId, int descriptionId, boolean onOff, boolean status) {
            _nameId = nameId;
            _descriptionId = descriptionId;
            _onOff = onOff;
            _status = status;
        }

        @StringRes public int getNameId() { return _nameId; }

        @StringRes public int getDescriptionId() { return _descriptionId; }

        public boolean isOnOff() { return _onOff; }

        public boolean hasStatus() { return _status; }

        /**
         * Lowercases with Locale.US so the type does not depend on the device language. For
         * example, WEATHER_UNIT gives "vnd.quavaren.settings/weather_unit".
         */
        String mimeType() { return MIME_PREFIX + name().toLowerCase(Locale.US); }
    }

    /**
     * Rows come in the order of the "items" array, and duplicates are kept.
     */
    public ArrayList<SettingType> _allSettings = new ArrayList<>();
    /** Set once the settings screen has added the push and privacy rows to _allSettings. */
    public boolean _addedStaticSettings;

    public AppSettingsCommon(JsonObject json) {
        super(json);
        // If "items" is absent or not an array, the list stays empty.
        JsonElement items = _settings.get("items");
        if (items != null && items.isJsonArray()) {
            // Names must match the enum constants exactly. An unknown name makes valueOf throw
            // IllegalArgumentException, which aborts construction of the feature.
            for (JsonElement item : items.getAsJsonArray()) _allSettings.add(SettingType.valueOf(item.getAsString()));
        }
    }

    /**
     * Maps the flag to "on" or "off". For example, WEATHER with true sends data "setting:on" with
     * type "vnd.quavaren.settings/weather".
     */
    public static void broadcastSettingChange(Context context, SettingType type, boolean on) {
        broadcastSettingChange(context, type, on ? "on" : "off");
    }

    /**
     * The remark becomes the scheme-specific part of an opaque "setting:" URI. Receivers read it
     * from the intent data, and its MIME type says which setting changed.
     */
    public static void broadcastSettingChange(Context context, SettingType type, String remark) {
        Intent intent = new Intent(ACTION_SETTING_CHANGE);
        // setType/setData would each clear the other
        intent.setDataAndType(Uri.fromParts("setting", remark, null), type.mimeType());
        // LocalBroadcastManager delivers only to receivers registered through it in this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /** Registers the receiver for changes of one setting, or of every setting when type is null. */
    public static void registerSettingChangeReceiverForSetting(Context context, @Nullable SettingType type, BroadcastReceiver receiver) {
        // A broadcast must match the action, the "setting" scheme and the MIME type;
        // broadcastSettingChange always sets all three.
        IntentFilter filter = new IntentFilter(ACTION_SETTING_CHANGE);
        filter.addDataScheme("setting");
        try {
            // A null type uses the wildcard subtype, so the receiver gets every setting. Both type
            // strings contain a slash, which addDataType requires.
            filter.addDataType(type == null ? MIME_PREFIX + "*" : type.mimeType());
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // Rethrows the checked exception as unchecked so callers need no try block.
            throw new IllegalArgumentException(e);
        }
        // The receiver stays registered until it is unregistered through the same
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }
}
