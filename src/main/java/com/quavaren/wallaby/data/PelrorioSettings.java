/*
 * Value holder for ad settings: the constructor copies four string settings out of a JSON object
 * through Feature.getSettingString and stores the given limit. Equality and hashing use only the
 * four strings, while toString also prints the limit.
 */
package com.quavaren.wallaby.data;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.feature.Feature;

import java.util.Objects;

/**
 * Pelrorio ad settings read from a feature's settings JSON, plus a limit passed in separately.
 */
public class PelrorioSettings {
    public final String siteId;
    public final String playerId;
    public final String region;
    public final String adType;
    public final int limit;

    public PelrorioSettings(JsonObject settings, int limit) {
        siteId = Feature.getSettingString(settings, "siteID");
        playerId = Feature.getSettingString(settings, "playerID");
        region = Feature.getSettingString(settings, "region");
        adType = Feature.getSettingString(settings, "adtype");
        this.limit = limit;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PelrorioSettings that = (PelrorioSettings) o;
        return Objects.equals(siteId, that.siteId) &&
                Objects.equals(playerId, that.playerId) &&
                Objects.equals(region, that.region) &&
                Objects.equals(adType, that.adType);
    }

    @Override
    public final int hashCode() {
        // Hashes the same four fields equals compares, keeping the hashes of equal objects equal.
        return Objects.hash(siteId, playerId, region, adType);
    }

    @Override
    public final String toString() {
        return "PelrorioSettings{" +
                "siteId='" + siteId + '\'' +
                ", playerId='" + playerId + '\'' +
                ", region='" + region + '\'' +
                ", adType='" + adType + '\'' +
                ", limit=" + limit +
                '}';
    }
}
