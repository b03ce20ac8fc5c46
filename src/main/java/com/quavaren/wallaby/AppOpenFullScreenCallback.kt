/*
 * Relays full-screen events of an app open ad back to its SplashAdManager, reached through the
 * load callback that created this object. Showing only logs, while dismissal and failure to show
 * both call close(), so the splash ends either way.
 */
package com.quavaren.wallaby

import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

internal class AppOpenFullScreenCallback(private val loadCallback: AppOpenLoadCallback) :
    FullScreenContentCallback() {
    override fun onAdShowedFullScreenContent() {
        Log.d("SplashAdManager", "onAdShowedFullScreenContent")
    }

    override fun onAdDismissedFullScreenContent() {
        Log.d("SplashAdManager", "onAdDismissedFullScreenContent")
        loadCallback.manager.close()
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        Log.d(
                "SplashAdManager",
                "onAdFailedToShowFullScreenContent: " + adError.code + " - " + adError.message
        )
        loadCallback.manager.close()
    }

}
