/*
 * Runs one lazily built ExoPlayer in a service that in-process clients bind to and call directly
 * through LocalBinder. play looks up the stored quality, asks the feature for the matching stream
 * URL and starts it. The player's listener maps each change to a state code and passes it to the
 * registered callbacks only when the code changes.
 */
package com.quavaren.media.companion

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.quavaren.wallaby.feature.AudioPlayer

/**
 * The playback service: plays an audio player feature's stream in the quality the user chose and
 * publishes its playback state to the bound clients as PlaybackState codes.
 */
open class MediaCompanionService : Service() {

    inner class LocalBinder : Binder() {
        val service: MediaCompanionService get() = this@MediaCompanionService
    }

    private val listeners = ArrayList<(Int) -> Unit>()
    private var player: ExoPlayer? = null
    /**
     * This is 0 until the first publish. After that it is 1 for idle or ended, 2 for ready but
     * paused, 3 for playing, 6 for buffering and 7 for an error.
     */
    var state = 0
        private set

    /**
     * publish never produces 4 or 5, so in practice this is true for 3 and 6.
     */
    val isPlaying: Boolean
        get() = state in 3..6

    override fun onBind(intent: Intent): IBinder = LocalBinder()

    fun addListener(listener: (Int) -> Unit) { listeners.add(listener) }

    fun removeListener(listener: (Int) -> Unit) { listeners.remove(listener) }

    fun play(feature: AudioPlayer?) {
        val quality = getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getString("com.quavaren.wallaby.STREAM_QUALITY", null)
        // A missing preference means DEFAULT, and a stored name that is not a StreamQuality
        // constant makes valueOf throw. A null feature or URL returns without touching the player.
        val url = feature?.getStreamUrl(AudioPlayer.StreamQuality.valueOf(quality ?: "DEFAULT")) ?: return
        // Built once and kept, so its listener is added only once.
        val player = player ?: ExoPlayer.Builder(this).build().also {
            player = it
            // these callbacks come at once, inside the call that changed the player
            it.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) = publish(it)
                override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) = publish(it)
                override fun onPlayerErrorChanged(error: PlaybackException?) = publish(it)
            })
        }
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.play()
    }

    fun stop() {
        // Keeps the player for the next play; it goes idle, which publishes 1.
        player?.stop()
    }

    private fun publish(player: Player) {
        val code = when {
            // Checked first, so an error wins over any playbackState.
            player.playerError != null -> 7
            player.playbackState == Player.STATE_BUFFERING -> 6
            player.playbackState == Player.STATE_READY -> if (player.playWhenReady) 3 else 2
            else -> 1
        }
        if (code != state) {
            state = code
            // Iterates a copy so a callback may add or remove listeners without breaking the loop.
            listeners.toList().forEach { it(code) }
        }
    }

    override fun onDestroy() {
        player?.release()
        player = null
        super.onDestroy()
    }
}
