// Stands in for Google Mobile Ads (play-services-ads): only the members the app calls; every load answers "no fill".
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Calls back at once, unlike the SDK's asynchronous start.
        listener.onInitializationComplete(new InitializationStatus() { });
    }
}
