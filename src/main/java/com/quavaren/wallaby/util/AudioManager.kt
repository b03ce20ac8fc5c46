package com.quavaren.wallaby.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.quavaren.media.companion.MediaCompanionService
import com.quavaren.wallaby.WallabyMediaCompanionService
import com.quavaren.wallaby.feature.AudioPlayer
import com.quavaren.wallaby.feature.FeatureSupportInterface

/**
 * Client of the app's media service: binds to it with the application's context, so playback
 * outlives the activity, plays an audio player feature and reports the service's playback state
 * codes (0 none, 1 stopped, 2 paused, 3 playing, 6 buffering, 7 error).
 */
abstract class AudioManager(private val context: Context, private val support: FeatureSupportInterface, connect: Boolean) {

    private var service: MediaCompanionService? = null
    /**
     * Kept as one instance so removeListener gets the same object that addListener got.
     */
    private val stateListener = { state: Int -> onPlaybackStateChanged(state) }
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A binder of another type leaves service null, and onConnected is not called.
            service = (binder as? MediaCompanionService.LocalBinder)?.service ?: return
            service!!.addListener(stateListener)
            onConnected()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // The binding remains after this, and onServiceConnected runs again if the service
            // returns.
            service?.removeListener(stateListener)
            service = null
        }
    }

    init {
        // With connect = false nothing is bound. service stays null, so play and stop do nothing
        // and isPlaying is false.
        if (connect) context.applicationContext.bindService(Intent(context, WallabyMediaCompanionService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    val isPlaying: Boolean
        get() = service?.isPlaying == true

    /** Plays the feature's stream; by default the host's first audio player. */
    fun play(feature: AudioPlayer? = support.featuresOfType.firstOrNull() as? AudioPlayer) {
        // Before the service connects, the call is dropped, not queued.
        service?.play(feature)
    }

    fun stop() {
        service?.stop()
    }

    /** Stops the reports and lets the service go (for a client made with connect = true). */
    fun disconnect() {
        service?.removeListener(stateListener)
        service = null
        // unbindService throws IllegalArgumentException for a connection that was never bound.
        context.applicationContext.unbindService(connection)
    }

    abstract fun onPlaybackStateChanged(playbackState: Int)

    abstract fun onConnected()
}
