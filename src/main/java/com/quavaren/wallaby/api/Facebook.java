/*
 * Reads the app id from the settings once, at construction; it is null when the setting is absent.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

/** The Facebook app id ("application_id"). */
public class Facebook extends Api {
    public final String _applicationId;

    public Facebook(JsonObject json) {
        super(ApiType.FACEBOOK, json);
        _applicationId = getSettingString("application_id");
    }
}
