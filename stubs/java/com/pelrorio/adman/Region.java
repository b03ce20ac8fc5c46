/* Stands in for the voice-ad SDK's ad-server regions. */
package com.pelrorio.adman;

import java.util.HashMap;
import java.util.Map;

public enum Region {
    GLOBAL;

    public static final Map<String, Region> valuesByName = new HashMap<>();

    static {
        for (Region region : values()) valuesByName.put(region.name(), region);
    }
}
