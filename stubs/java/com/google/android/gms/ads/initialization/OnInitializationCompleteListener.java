// Stands in for Google Mobile Ads (play-services-ads): only the members the app calls; every load answers "no fill".
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
