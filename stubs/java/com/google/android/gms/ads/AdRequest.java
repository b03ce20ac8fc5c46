// Stands in for Google Mobile Ads (play-services-ads): only the members the app calls; every load answers "no fill".
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() { return new AdRequest(); }
    }
}
