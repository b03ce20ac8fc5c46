package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

/** An api that needs no fields beyond its settings. */
public class GenericApi extends Api {
    public GenericApi(ApiType type, JsonObject json) {
        // Used for JACAPUSH, GOOGLE_ANALYTICS and any other type without its own class.
        super(type, json);
    }
}
