/*
 * Abstract Volley Request that adds signing headers: subclasses pass an AuthInfo to the
 * constructor and supply parsing and delivery. getHeaders builds a fresh map for each call. With
 * no AuthInfo the request goes out with no added headers. The put helper leaves out any identity
 * header whose value is null instead of sending it empty.
 */
package com.quavaren.volley;

import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.Response;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A Wallaby request signed with the AuthInfo: key and secret as HTTP Basic credentials, the
 * installation, site and library as X-Wallaby-* headers.
 */
public abstract class AuthRequest<T> extends Request<T> {

    /** The key, secret and identity strings used to sign Wallaby requests. */
    public static class AuthInfo {
        /**
         * The five identity strings may be null, and getHeaders skips each null one.
         */
        public final String key, secret, installationId, siteShortName, siteVersion, libName, libVersion;

        public AuthInfo(String key, String secret, String installationId, String siteShortName,
                        String siteVersion, String libName, String libVersion) {
            this.key = key;
            this.secret = secret;
            this.installationId = installationId;
            this.siteShortName = siteShortName;
            this.siteVersion = siteVersion;
            this.libName = libName;
            this.libVersion = libVersion;
        }
    }

    private final AuthInfo _authInfo;

    protected AuthRequest(int method, String url, AuthInfo authInfo, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        _authInfo = authInfo;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        if (_authInfo == null) return headers;
        // Example: key k and secret s become "k:s", which UTF-8 and Base64 encoding turn into
        // "azpz". NO_WRAP keeps line breaks out, because a newline would break the header value.
        String credentials = _authInfo.key + ":" + _authInfo.secret;
        headers.put("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        put(headers, "X-Wallaby-Installation", _authInfo.installationId);
        put(headers, "X-Wallaby-Site", _authInfo.siteShortName);
        put(headers, "X-Wallaby-Site-Version", _authInfo.siteVersion);
        put(headers, "X-Wallaby-Library", _authInfo.libName);
        put(headers, "X-Wallaby-Library-Version", _authInfo.libVersion);
        return headers;
    }

    private static void put(Map<String, String> headers, String name, String value) {
        if (value != null) headers.put(name, value);
    }
}
