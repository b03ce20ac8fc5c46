/*
 * Handles the outcome of InterstitialAd.load started by SplashAdManager.start: a loaded ad is
 * stored on the manager, given a full-screen callback and shown on its activity, while a failed
 * load clears the stored ad and closes the splash.
 */
package com.quavaren.wallaby

import android.util.Log
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

internal class InterstitialLoadCallback(val manager: SplashAdManager) :
    InterstitialAdLoadCallback() {
    override fun onAdLoaded(ad: InterstitialAd) {
        Log.d("SplashAdManager", "onAdLoaded")
        manager.interstitialAd = ad
        ad.fullScreenContentCallback = InterstitialFullScreenCallback(this)
        ad.show(manager.activity)
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        Log.d("SplashAdManager", "onAdFailedToLoad: " + loadAdError.code + " - " + loadAdError.message)
        // The manager holds no interstitial reference after a failed load.
        manager.interstitialAd = null
        manager.close()
    }

}
