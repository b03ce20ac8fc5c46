/*
 * Builds one entry of the app's features from its JSON and lets the host turn it into a fragment.
 * fromJson reads "type" and picks the subclass. The base constructor fills the shared fields, then
 * each subclass constructor reads its own keys from _settings. The host calls onSelected or
 * fragmentForContainer, and both go through createFragment. A Feature crosses Bundles and Intents
 * as its raw JSON string, and CREATOR rebuilds it through fromJson, so a copy comes from a fresh
 * parse of the stored JSON, not from the current field values.
 */
package com.quavaren.wallaby.feature;

import android.app.Activity;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu/config item built from one entry of the config's "features" array. Subclasses read their
 * own keys from {@link #_settings} and build their fragment in {@link #createFragment}.
 */
public abstract class Feature implements Parcelable, Comparable<Feature> {

    public enum DisplayType { MENU_ITEM, HOME_SCREEN, BOTTOM_NAV }

    public enum DetailDisplayType { FULLSCREEN, NORMAL }

    public enum FeatureType { AUDIO_PLAYER, APP_SETTINGS, FORM_TO_EMAIL, TAB_CONTAINER, REGISTRATION }

    /**
     * Missing "id", "parent" and "order" become 0; getSettingInt parses the value's text, so both
     * "7" and 7 give 7.
     */
    public int _id, _parent, _order;
    public FeatureType _type;
    public String _name;
    public String _image;
    public DisplayType _displayType;
    public DetailDisplayType _detailDisplayType;
    public List<String> _deepLinks;
    public FeatureColors _colors;
    public boolean _showTitle, _titleAlignStart, _requiresLogin;
    public JsonObject _json;
    public JsonObject _settings;

    protected Feature(JsonObject json) {
        _json = json;
        _id = getSettingInt(json, "id", 0);
        _parent = getSettingInt(json, "parent", 0);
        _order = getSettingInt(json, "order", 0);
        // valueOf throws IllegalArgumentException for a name outside the enum; fromJson only
        // builds subclasses for the five names it matches, so that path never reaches here with an
        // unknown type.
        _type = FeatureType.valueOf(getSettingString(json, "type"));
        _name = getSettingString(json, "name");
        _image = getSettingString(json, "image");
        String display = getSettingString(json, "displayType");
        // An absent display or detail type falls back to MENU_ITEM or NORMAL, but a present,
        // unknown name throws.
        _displayType = display == null ? DisplayType.MENU_ITEM : DisplayType.valueOf(display);
        String detail = getSettingString(json, "detailDisplayType");
        _detailDisplayType = detail == null ? DetailDisplayType.NORMAL : DetailDisplayType.valueOf(detail);
        // _deepLinks stays null, not empty, when "deepLinks" is missing or is not an array.
        JsonElement links = json.get("deepLinks");
        if (links != null && links.isJsonArray()) {
            _deepLinks = new ArrayList<>();
            for (JsonElement link : (JsonArray) links) _deepLinks.add(link.getAsString());
        }
        // getObject never returns null, so FeatureColors uses its own defaults when "colors" is
        // absent, and _settings is never null, so subclasses can call _settings.get directly.
        _colors = new FeatureColors(getObject(json, "colors"));
        _showTitle = getSettingBoolean(json, "showTitle", true);
        _titleAlignStart = getSettingBoolean(json, "titleAlignStart", false);
        _requiresLogin = getSettingBoolean(json, "requiresLogin", false);
        _settings = getObject(json, "settings");
    }

    /** The feature of the JSON's "type", or null for an unknown type. */
    public static Feature fromJson(JsonObject json) {
        String type = getSettingString(json, "type");
        if (type == null) return null;
        switch (type) {
            case "AUDIO_PLAYER": return new AudioPlayer(json);
            case "APP_SETTINGS": return new AppSettings(json);
            case "FORM_TO_EMAIL": return new FormToEmail(json);
            case "TAB_CONTAINER": return new TabContainer(json);
            case "REGISTRATION": return new Registration(json);
            default: return null;
        }
    }

    static JsonObject getObject(JsonObject json, String key) {
        JsonElement e = json.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    public static String getSettingString(JsonObject settings, String key) {
        JsonElement e = settings == null ? null : settings.get(key);
        // A JSON null counts the same as a missing key.
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    public static int getSettingInt(JsonObject settings, String key, int def) {
        String s = getSettingString(settings, key);
        // The text is trimmed first, so " 12 " gives 12; text that is not an integer throws
        // NumberFormatException.
        return s == null ? def : Integer.parseInt(s.trim());
    }

    public static boolean getSettingBoolean(JsonObject settings, String key, boolean def) {
        String s = getSettingString(settings, key);
        // parseBoolean is true only for "true" in any case; any other present text, such as "yes"
        // or "1", gives false rather than the default.
        return s == null ? def : Boolean.parseBoolean(s.trim());
    }

    /** A colour setting, "#RRGGBB" or "#AARRGGBB" (the "#" may be left out). */
    public static int getSettingColor(JsonObject settings, String key, int def) {
        String s = getSettingString(settings, key);
        // Here an empty string also counts as missing. For example, "FF0000" becomes "#FF0000"
        // before parsing, and text Color.parseColor cannot read throws.
        if (s == null || s.isEmpty()) return def;
        return Color.parseColor(s.startsWith("#") ? s : "#" + s);
    }

    public FeatureColors getColors() { return _colors; }

    public String getName() { return _name; }

    public boolean getShowTitle() { return _showTitle; }

    public boolean isTitleAlignStart() { return _titleAlignStart; }

    /** The feature's own fragment, or null when it has none. */
    protected Fragment createFragment(FeatureSupportInterface support) {
        // With no fragment, onSelected shows nothing and fragmentForContainer returns null.
        return null;
    }

    /** The fragment that shows this feature; a home screen comes inside a FeatureContainerFragment. */
    public Fragment fragmentForContainer(FeatureSupportInterface support, boolean inContainer) {
        Fragment fragment = createFragment(support);
        // Only a home-screen feature shown outside a container is wrapped; passing inContainer
        // true avoids nesting one container in another. The wrapper takes the fragment already
        // made, so createFragment is not called twice.
        if (fragment != null && _displayType == DisplayType.HOME_SCREEN && !inContainer) {
            return FeatureContainerFragment.newInstance(this, fragment);
        }
        return fragment;
    }

    /** Opens the feature: home goes home, others show their fragment through the host. */
    public void onSelected(Activity activity, FeatureSupportInterface support) {
        // Home features never reach createFragment here; the host's showHome decides what appears.
        if (_displayType == DisplayType.HOME_SCREEN) {
            support.showHome();
            return;
        }
        Fragment fragment = createFragment(support);
        if (fragment != null) support.showFeatureFragment(this, fragment);
    }

    @Override
    public int compareTo(Feature o) {
        // Sorts by order, with id as tiebreak: order 1 id 9 comes before order 2 id 3, which comes
        // before order 2 id 5.
        return _order != o._order ? Integer.compare(_order, o._order) : Integer.compare(_id, o._id);
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the JSON is written, so public fields changed after construction are not carried
        // across.
        dest.writeString(_json.toString());
    }

    public static final Creator<Feature> CREATOR = new Creator<Feature>() {
        @Override
        public Feature createFromParcel(Parcel in) {
            // Gives null if the stored type is not one fromJson knows.
            return fromJson(JsonParser.parseString(in.readString()).getAsJsonObject());
        }

        @Override
        public Feature[] newArray(int size) { return new Feature[size]; }
    };
}
