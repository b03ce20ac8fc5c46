/*
 * Shows a splash ad chosen by configuration and tells the activity when it ends. start() picks the
 * ad kind: an image ad opens SplashAdActivity through an activity-result launcher, while app open
 * and interstitial ads are loaded by the callback classes, which show the ad and later call
 * close(). close() clears active, calls activity.onSplashAdComplete() and runs
 * onCompleteRunnables. The launcher callback and onImageClicked reach the same end and also open
 * webLink once when the image was tapped. The manager must be built before the activity reaches
 * CREATED, because the launcher is registered in init.
 */
package com.quavaren.wallaby

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.MailTo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.net.toUri
import androidx.lifecycle.Lifecycle
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.jacobsmedia.activity.VideoPlayerActivity
import com.quavaren.wallaby.data.AppConfig
import com.quavaren.wallaby.ui.SplashAdActivity

class SplashAdManager(val activity: MainCommonActivity) : PrerollDialogFragment.PrerollDialogListener2 {
    /**
     * Run in list order every time a splash finishes; nothing here clears the list.
     */
    val onCompleteRunnables = ArrayList<Runnable>(3)
    /**
     * Set only after start() returns true, and cleared by every end path.
     */
    var active = false
    /**
     * Link of the current image ad, consumed by the first path that opens it.
     */
    var webLink: String? = null
    /**
     * Cancelled from handler by onImageClicked before that method ends the splash itself.
     */
    val dismissRunnable = Runnable { close() }
    val handler = Handler(Looper.getMainLooper())
    val splashAdLauncher: ActivityResultLauncher<Intent>
    var appOpenAd: AppOpenAd? = null
    var interstitialAd: InterstitialAd? = null

    init {
        // Throws IllegalStateException once the activity is at CREATED or later, since
        // registerForActivityResult must be called before the activity starts.
        check(
            !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)
        ) {
            "Must create SplashAdManager before Activity.onCreated()"
        }

        splashAdLauncher = activity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            Log.d("SplashAdManager", "splash ad result ${result.resultCode}")
            // RESULT_IMAGE means the ad was tapped; only then is the pending webLink opened, and
            // it is cleared so it opens at most once.
            if (result.resultCode == SplashAdActivity.RESULT_IMAGE) {
                webLink?.let {
                    openLink(it)
                    webLink = null
                }
            }
            // Ends the splash whatever result code came back, tap or not.
            close()
        }
    }

    /**
     * Shows the configured splash ad: an image in SplashAdActivity, or a Google app open or
     * interstitial ad. Returns true when a splash now owns the screen; close() ends it.
     */
    fun start(settings: AppConfig.Settings): Boolean {
        // No splash configured: returns false and leaves every field unchanged.
        val ad = settings.splashAd ?: return false
        when (ad.type) {
            "image" -> {
                // Stored before launching so the result callback can open it after a tap.
                webLink = ad.link
                splashAdLauncher.launch(
                    Intent(activity, SplashAdActivity::class.java).setData(ad.imageUrl.toUri())
                        .putExtra(SplashAdActivity.EXTRA_TIME_LIMIT_SECONDS, ad.timeLimitSeconds)
                        .putExtra(SplashAdActivity.EXTRA_IS_IMAGE_CLICKABLE, ad.imageClickable)
                )
            }
            "google_app_open" -> AppOpenAd.load(activity, ad.adUnitId, AdRequest.Builder().build(), AppOpenLoadCallback(this))
            "google_interstitial" ->
                InterstitialAd.load(activity, ad.adUnitId, AdRequest.Builder().build(), InterstitialLoadCallback(this))
            else -> return false
        }
        // Also set for the Google ad types, whose loads are still running. For example,
        // "google_interstitial" returns true at once, and a failed load later reaches close()
        // through InterstitialLoadCallback.
        active = true
        return true
    }

    /** Splash results arrive through splashAdLauncher, so nothing is left to do here. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    /**
     * The order matters: active is cleared before the activity is notified, then the completion
     * runnables run.
     */
    internal fun close() {
        active = false
        activity.onSplashAdComplete()
        onCompleteRunnables.forEach(Runnable::run)
    }

    fun openLink(link: String) {
        when {
            // A mailto link becomes ACTION_SEND, with the to and cc addresses as one-element
            // arrays and the body and subject as extras; a missing mail app is ignored.
            MailTo.isMailTo(link) -> {
                val mailTo = MailTo.parse(link)
                val intent = Intent(Intent.ACTION_SEND)
                mailTo.to?.let { intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(it)) }
                intent.putExtra(Intent.EXTRA_TEXT, mailTo.body)
                intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.subject)
                mailTo.cc?.let { intent.putExtra(Intent.EXTRA_CC, arrayOf(it)) }
                intent.type = "message/rfc822"
                try {
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                }
            }
            // ACTION_DIAL only opens the dialer with the number filled in.
            link.startsWith("tel:") -> {
                val uri = Uri.parse(link)
                val intent = Intent(Intent.ACTION_DIAL, uri)
                try {
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                }
            }
            else -> {
                val ext = MimeTypeMap.getFileExtensionFromUrl(link)
                val type =
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
                if (type?.startsWith("video/") == true) {
                    activity.startActivity(
                        Intent(
                            activity,
                            VideoPlayerActivity::class.java
                        ).setData(link.toUri())
                    )
                } else {
                    if (type?.startsWith("audio/") == true) {
                        val intent = Intent(Intent.ACTION_VIEW)
                        // normalizeMimeType lowercases the type and strips parameters before
                        // matching.
                        intent.setDataAndType(link.toUri(), Intent.normalizeMimeType(type))
                        try {
                            activity.startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                        }
                    } else {
                        // Covers any link whose extension maps to no known type, as well as
                        // non-media types.
                        val intent = Intent(Intent.ACTION_VIEW, link.toUri())
                        try {
                            activity.startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                        }
                    }
                }
            }
        }
    }
    /**
     * Cancels the pending dismiss, then posts the end of the splash to the main looper, so it runs
     * after this call returns. The link opens immediately, before that posted completion runs.
     */
    override fun onImageClicked() {
        handler.removeCallbacks(dismissRunnable)
        handler.post {
            active = false
            activity.onSplashAdComplete()
            onCompleteRunnables.forEach(Runnable::run)
        }
        webLink?.let {
            openLink(it)
            webLink = null
        }
    }
}
