/*
 * fromJson maps an entry's "type" text to an ApiType and builds the matching subclass, returning
 * null for entries it cannot build. toJsonString and fromJsonString round-trip a list through each
 * entry's raw _json, so a list can be stored as a string and rebuilt. The settings are never null,
 * so lookups need no null check.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavaren.wallaby.feature.Feature;

import java.util.ArrayList;
import java.util.List;

/** One entry of the config's "apis" array: its type and its "settings" object. */
public abstract class Api {

    public final ApiType _type;
    public final JsonObject _json;
    protected final JsonObject _settings;

    protected Api(ApiType type, JsonObject json) {
        _type = type;
        _json = json;
        JsonElement settings = json.get("settings");
        // A missing or non-object "settings" becomes an empty object, so every setting lookup
        // simply finds nothing.
        _settings = settings != null && settings.isJsonObject() ? settings.getAsJsonObject() : new JsonObject();
    }

    /** The setting, or null when absent. */
    public String getSettingString(String key) {
        return Feature.getSettingString(_settings, key);
    }

    public boolean getSettingsBoolean(String key, boolean def) {
        return Feature.getSettingBoolean(_settings, key, def);
    }

    /** The api of the JSON's "type"; null for an unknown type or an OAuth api missing a setting. */
    public static Api fromJson(JsonObject json) {
        ApiType type;
        try {
            // The text must match an enum name exactly. A name with no match throws
            // IllegalArgumentException, and a missing type makes valueOf(null) throw
            // NullPointerException; both return null.
            type = ApiType.valueOf(Feature.getSettingString(json, "type"));
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
        switch (type) {
            case APTIVADA: return new Aptivada(json);
            case OAUTH:
                try {
                    // Per the method's contract, this constructor rejects an entry that lacks a
                    // required setting.
                    return new OAuth(json);
                } catch (IllegalArgumentException e) {
                    return null;
                }
            case FACEBOOK: return new Facebook(json);
            default: return new GenericApi(type, json);
        }
    }

    public static String toJsonString(List<Api> apis) {
        // A null list gives a null string, and fromJsonString maps null back to null.
        if (apis == null) return null;
        JsonArray array = new JsonArray();
        // Writes the raw entry rather than the parsed fields, so settings that no subclass reads
        // still survive the round trip.
        for (Api api : apis) array.add(api._json);
        return array.toString();
    }

    public static List<Api> fromJsonString(String json) {
        if (json == null) return null;
        List<Api> apis = new ArrayList<>();
        // Throws if the text is not a JSON array or if an element is not an object.
        for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) {
            Api api = fromJson(e.getAsJsonObject());
            // Unbuildable entries are skipped, so the result can be shorter than the stored array.
            if (api != null) apis.add(api);
        }
        return apis;
    }
}
