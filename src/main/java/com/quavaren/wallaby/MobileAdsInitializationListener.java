/*
 * Receives the callback passed to MobileAds.initialize and ignores the reported initialization
 * status, doing nothing when initialization completes.
 */
package com.quavaren.wallaby;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAdsInitializationListener implements OnInitializationCompleteListener {
    @Override
    public final void onInitializationComplete(InitializationStatus initializationStatus) {
    }
}
