package com.quavaren.wallaby.api;

import com.quavaren.wallaby.PushManagerInterface;
import com.quavaren.wallaby.PushProvider;
import com.quavaren.wallaby.data.AppConfig;

public enum ApiType {
    APTIVADA, OAUTH, FACEBOOK, JACAPUSH, GOOGLE_ANALYTICS;

    /** The config's api of the type; Jacapush only while the app has a push provider. */
    public static Api getApiOfType(ApiType type, AppConfig config, PushManagerInterface pushManager) {
        if (config == null || config._apis == null) return null;
        // Without a push provider the JACAPUSH api is hidden, even when it is configured.
        if (type == JACAPUSH && (pushManager == null || pushManager.getPushMessagingProvider() == PushProvider.NONE)) return null;
        // When a type is listed twice, the first one wins.
        for (Api api : config._apis) {
            if (api._type == type) return api;
        }
        return null;
    }
}
