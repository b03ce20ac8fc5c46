/*
 * Handles the outcome of AppOpenAd.load started by SplashAdManager.start: a loaded ad is kept on
 * the manager and shown on its activity, while a failed load closes the splash.
 */
package com.quavaren.wallaby

import android.util.Log
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd

internal class AppOpenLoadCallback(val manager: SplashAdManager) :
    AppOpenAd.AppOpenAdLoadCallback() {
    override fun onAdLoaded(ad: AppOpenAd) {
        Log.d("SplashAdManager", "onAdLoaded")
        manager.appOpenAd = ad
        // Attached before show() so that dismissal or a failed show reaches close().
        ad.fullScreenContentCallback = AppOpenFullScreenCallback(this)
        ad.show(manager.activity)
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        Log.d("SplashAdManager", "onAdFailedToLoad: " + loadAdError.message)
        manager.close()
    }
}
