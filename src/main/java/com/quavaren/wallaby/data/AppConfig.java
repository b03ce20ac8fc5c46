/*
 * The constructor parses the config JSON once. A missing status counts as 1, Gson fills Settings
 * and the strings map, and apis and features are built entry by entry, dropping ones that fail,
 * with features then sorted. The lookups go through features(), which prefers _filteredFeatures
 * once filterFeatures has run, so signing out hides login-only features from them.
 * getRegistrationApi and getRegistrationFeature read the unfiltered lists. AppConfigRequest
 * fetches the config and, on a network error, can hand back Volley's cached copy.
 */
package com.quavaren.wallaby.data;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.volley.AuthRequest;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.RegistrationApi;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.Registration;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The Wallaby config: {"status":1, "settings":{...}, "apis":[...], "features":[...], "strings":{...}}.
 * Two configs are equal when their JSON is.
 */
public class AppConfig {

    /** The "settings" object, read by Gson by field name. */
    public static class Settings {
        /**
         * Gson leaves missing keys at Java defaults: false for booleans and null for strings and
         * objects.
         */
        public boolean celsius;
        public String storeUrl;
        public SplashAd splashAd;
        public boolean menuFullScreen;
        public String mainText, header, headerSecond;
        public boolean tallHeader, hideHeaderLine;
        public String logo;
        public boolean noTopMenu;
        public String menuColor, menuText;
        public boolean menuLight;
        public boolean googleAssistant;
        public String googleAssistantName, googleAssistantLocation;
        public boolean weather, sleepTimer;
    }

    /**
     * The splash ad: type "image" (imageUrl, link, imageClickable), "google_app_open" or
     * "google_interstitial" (adUnitId); timeLimitSeconds; limitHours (0 = only the 30-minute floor,
     * -1 = once per launch, &gt;0 = hours between, other negative = never); isWifiOnly.
     */
    public static class SplashAd {
        public String type, imageUrl, link, adUnitId;
        /**
         * Both are 0 when absent. Under the rules above, a limitHours of 0 keeps only the
         * 30-minute floor.
         */
        public int timeLimitSeconds, limitHours;
        public boolean imageClickable, isWifiOnly;
    }

    /**
     * The parsed tree, kept whole. It is the only input to equals and hashCode.
     */
    public final JsonObject _json;
    public int _status;
    public Settings _settings;
    public List<Api> _apis;
    public List<Feature> _features;
    /**
     * Null until filterFeatures runs. After that it replaces _features for every lookup that goes
     * through features().
     */
    public List<Feature> _filteredFeatures;
    /**
     * Null when "strings" is absent, so getString then returns null for every key.
     */
    public Map<String, String> _strings;

    public AppConfig(String json) {
        // Throws if the text is not valid JSON or its top level is not an object.
        _json = JsonParser.parseString(json).getAsJsonObject();
        Gson gson = new Gson();
        JsonElement status = _json.get("status");
        _status = status == null ? 1 : status.getAsInt();
        _settings = gson.fromJson(_json.get("settings"), Settings.class);
        if (_settings == null) _settings = new Settings();
        _strings = gson.fromJson(_json.get("strings"), new TypeToken<Map<String, String>>() { }.getType());
        JsonElement apis = _json.get("apis");
        if (apis != null && apis.isJsonArray()) {
            _apis = new ArrayList<>();
            for (JsonElement e : apis.getAsJsonArray()) {
                // Throws if an entry is not an object. Entries fromJson cannot build are dropped.
                Api api = Api.fromJson(e.getAsJsonObject());
                if (api != null) _apis.add(api);
            }
        }
        JsonElement features = _json.get("features");
        if (features != null && features.isJsonArray()) {
            _features = new ArrayList<>();
            for (JsonElement e : features.getAsJsonArray()) {
                Feature feature = Feature.fromJson(e.getAsJsonObject());
                if (feature != null) _features.add(feature);
            }
            // Sorted by Feature's own ordering, so "first" in the lookups below means first in
            // that order.
            Collections.sort(_features);
        }
    }

    private List<Feature> features() {
        // A filtered list wins even when it is empty, which hides every feature.
        List<Feature> features = _filteredFeatures != null ? _filteredFeatures : _features;
        // With neither list, callers get an empty list, and their loops run zero times.
        return features != null ? features : Collections.emptyList();
    }

    public String getString(String key) {
        return _strings == null ? null : _strings.get(key);
    }

    /**
     * Returns the first home-screen feature in sorted order, or null when none is visible.
     */
    public Feature getHomeFeature() {
        for (Feature feature : features()) {
            if (feature._displayType == Feature.DisplayType.HOME_SCREEN) return feature;
        }
        return null;
    }

    public ArrayList<Feature> getFeaturesOfType(Feature.FeatureType type) {
        ArrayList<Feature> result = new ArrayList<>();
        for (Feature feature : features()) if (feature._type == type) result.add(feature);
        return result;
    }

    public ArrayList<Feature> getFeaturesWithParent(int parentId) {
        ArrayList<Feature> result = new ArrayList<>();
        for (Feature feature : features()) if (feature._parent == parentId) result.add(feature);
        return result;
    }

    public RegistrationApi getRegistrationApi() {
        // Returns the first entry that implements RegistrationApi; the order follows the config's
        // "apis" array.
        if (_apis != null) for (Api api : _apis) if (api instanceof RegistrationApi) return (RegistrationApi) api;
        return null;
    }

    public Registration getRegistrationFeature() {
        // Searches _features, so the registration feature is found even while filtering hides
        // login-only features.
        if (_features != null) for (Feature feature : _features) if (feature instanceof Registration) return (Registration) feature;
        return null;
    }

    /** True when an audio player carries "pelrorio" ad settings. */
    public boolean isPelrorioEnabled() {
        for (Feature feature : getFeaturesOfType(Feature.FeatureType.AUDIO_PLAYER)) {
            // Only visible audio players count, because getFeaturesOfType goes through features().
            if (feature._settings.has("pelrorio")) return true;
        }
        return false;
    }

    /** Leaves out the features for signed-in users while the client says nobody is signed in. */
    public void filterFeatures(RegistrationClient client) {
        if (_features == null) return;
        // A null client counts as signed in, so nothing is hidden. A client that reports no login
        // hides every feature with _requiresLogin.
        boolean signedOut = client != null && !client.isLoggedIn();
        // Rebuilt from _features on each call, so signing back in restores hidden features.
        _filteredFeatures = new ArrayList<>();
        for (Feature feature : _features) if (!signedOut || !feature._requiresLogin) _filteredFeatures.add(feature);
    }

    @Override
    public boolean equals(Object o) {
        // Only the JSON is compared, so configs with different filtering are still equal.
        return o instanceof AppConfig && _json.equals(((AppConfig) o)._json);
    }

    @Override
    public int hashCode() {
        return _json.hashCode();
    }

    /**
     * GET of the config, signed with the AuthInfo and cached by Volley; an error with a cached
     * copy is delivered as a VolleyErrorWithCachedResponse carrying the cached config.
     */
    public static class AppConfigRequest extends AuthRequest<AppConfig> {
        private final Response.Listener<AppConfig> _listener;

        public AppConfigRequest(Response.Listener<AppConfig> listener, Response.ErrorListener errorListener,
                                AuthInfo authInfo, String endpoint) {
            super(Request.Method.GET, endpoint, authInfo, errorListener);
            _listener = listener;
        }

        @Override
        protected Response<AppConfig> parseNetworkResponse(NetworkResponse response) {
            try {
                // Uses the charset from the response headers, or UTF-8 when none is given.
                String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                // Volley caches the response for as long as its cache headers allow.
                return Response.success(new AppConfig(json), HttpHeaderParser.parseCacheHeaders(response));
            } catch (Exception e) {
                // Any failure, including one thrown by the AppConfig constructor, is reported as a
                // ParseError.
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected VolleyError parseNetworkError(VolleyError volleyError) {
            // The entry Volley attached from its cache for this request, which can be null.
            Cache.Entry entry = getCacheEntry();
            if (entry != null && entry.data != null) {
                try {
                    // Decodes the cached bytes as UTF-8, whatever charset the live response named.
                    return new VolleyErrorWithCachedResponse(volleyError, new AppConfig(new String(entry.data, StandardCharsets.UTF_8)));
                } catch (RuntimeException e) {
                    // A cached copy that does not parse gives back the original network error.
                    return volleyError;
                }
            }
            return volleyError;
        }

        @Override
        protected void deliverResponse(AppConfig response) {
            // Volley's default delivery calls this on the main thread.
            _listener.onResponse(response);
        }
    }
}
