package com.quavaren.wallaby.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.content.IntentCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.quavaren.wallaby.feature.Feature

/**
 * What is playing, sent as the local broadcast "com.quavaren.wallaby.NOW_PLAYING": the texts for
 * the playing and stopped states, an image, the feature that plays, the config string key of the
 * sleep timer menu's title, and the fragment (class name and arguments) that shows it.
 */
class NowPlayingBroadcast(
    @JvmField val _playingText: String?,
    @JvmField val _stoppedText: String?,
    @JvmField val _imageUrl: String?,
    @JvmField val _timerMenuLabelKey: String?,
    @JvmField val _feature: Feature,
    @JvmField val _fragmentClass: String?,
    @JvmField val _fragmentArguments: Bundle?
) {

    fun send(context: Context) {
        // These extra keys must match the ones read in onReceive.
        val intent = Intent(ACTION)
            .putExtra("playingText", _playingText)
            .putExtra("stoppedText", _stoppedText)
            .putExtra("imageUrl", _imageUrl)
            .putExtra("timerMenuLabelKey", _timerMenuLabelKey)
            .putExtra("feature", _feature)
            .putExtra("fragmentClass", _fragmentClass)
            .putExtra("fragmentArguments", _fragmentArguments)
        // A local broadcast reaches only receivers registered with LocalBroadcastManager in this
        // process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /** Turns the broadcast's Intent back into a NowPlayingBroadcast. */
    abstract class NowPlayingBroadcastReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // Without a feature the broadcast is dropped. The other extras may each be null.
            val feature = IntentCompat.getParcelableExtra(intent, "feature", Feature::class.java) ?: return
            onReceive(
                NowPlayingBroadcast(
                    intent.getStringExtra("playingText"), intent.getStringExtra("stoppedText"),
                    intent.getStringExtra("imageUrl"), intent.getStringExtra("timerMenuLabelKey"), feature,
                    intent.getStringExtra("fragmentClass"), intent.getBundleExtra("fragmentArguments")
                )
            )
        }

        /**
         * Subclasses implement this overload, not the Intent one.
         */
        abstract fun onReceive(broadcast: NowPlayingBroadcast)
    }

    companion object {
        /**
         * Receivers filter on this action.
         */
        const val ACTION = "com.quavaren.wallaby.NOW_PLAYING"
    }
}
