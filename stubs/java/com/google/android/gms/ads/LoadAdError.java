// Stands in for Google Mobile Ads (play-services-ads): only the members the app calls; every load answers "no fill".
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) { super(code, message, domain); }
}
