/* Stands in for the voice-ad SDK's ad request. */
package com.pelrorio.adman;

public class AdmanRequest {
    public static class Builder {
        public Integer siteId;
        public Integer playerId;
        public Region region;
        public Type type;

        public AdmanRequest build() {
            return new AdmanRequest();
        }
    }
}
