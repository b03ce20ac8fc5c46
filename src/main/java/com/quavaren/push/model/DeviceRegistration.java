/*
 * Carries the fields of a device registration for push messaging, built once and never changed,
 * and serialized with Moshi. The @Json annotations map the camel-case fields to snake_case names
 * such as app_id and device_id, and platform is always set to "android".
 */
package com.quavaren.push.model;

import com.squareup.moshi.Json;

public class DeviceRegistration {

    /**
     * Package-private so Event can stamp the same platform value.
     */
    static final String PLATFORM_ANDROID = "android";

    private final String platform;
    @Json(name = "app_id")
    private final String appId;
    @Json(name = "app_version")
    private final String appVersion;
    private final String token;
    @Json(name = "device_id")
    private final String deviceId;
    @Json(name = "device_type")
    private final String deviceType;

    public DeviceRegistration(String appId, String appVersion, String token, String deviceId, String deviceType) {
        this.platform = PLATFORM_ANDROID;
        this.appId = appId;
        this.appVersion = appVersion;
        this.token = token;
        this.deviceId = deviceId;
        this.deviceType = deviceType;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getPlatform() {
        return platform;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        // The output includes the push token, so it ends up in any log this string is written to.
        return "DeviceRegistration{" +
                "platform='" + platform + '\'' +
                ", appId='" + appId + '\'' +
                ", appVersion='" + appVersion + '\'' +
                ", token='" + token + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", deviceType='" + deviceType + '\'' +
                '}';
    }
}
