/*
 * Describes a tracking event for one push message on one device, either Clicked or Received,
 * serialized with Moshi under snake_case names where annotated. The constructor is private, so the
 * two factory methods are the only way to build one, and each sets the platform to the same value
 * DeviceRegistration uses.
 */
package com.quavaren.push.model;

import com.squareup.moshi.Json;

public class Event {
    private static final String CLICKED = "Clicked";
    private static final String RECEIVED = "Received";

    @Json(name = "message_id")
    private final String messageId;
    @Json(name = "device_id")
    private final String deviceId;
    private final String event;
    private final String platform;

    private Event(String messageId, String deviceId, String event) {
        this.messageId = messageId;
        this.deviceId = deviceId;
        this.event = event;
        this.platform = DeviceRegistration.PLATFORM_ANDROID;
    }

    public static Event newClicked(String messageId, String deviceId) {
        return new Event(messageId, deviceId, CLICKED);
    }

    public static Event newReceived(String messageId, String deviceId) {
        return new Event(messageId, deviceId, RECEIVED);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getEvent() {
        return event;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getPlatform() {
        return platform;
    }

    @Override
    public String toString() {
        // Platform is left out of this text.
        return "Event{" +
                "messageId=" + messageId +
                ", deviceId='" + deviceId + '\'' +
                ", event='" + event + '\'' +
                '}';
    }
}
