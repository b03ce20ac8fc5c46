/*
 * Fragment built in code from an AudioPlayer parcelled in its arguments. onCreate makes an
 * AudioManager subclass whose playback and connect callbacks refresh the button label and resend
 * the broadcast. When the feature settings hold a pelrorio object, onCreate also makes a
 * PelrorioUtil that calls onPelrorioComplete to start the stream. The button reference is cleared
 * along with the view, while the audio manager and ad helper are released in onDestroy.
 */
package com.quavaren.wallaby

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.BundleCompat
import androidx.fragment.app.Fragment
import com.quavaren.wallaby.data.PelrorioSettings
import com.quavaren.wallaby.feature.AudioPlayer
import com.quavaren.wallaby.feature.FeatureSupportInterface
import com.quavaren.wallaby.util.AudioManager
import com.quavaren.wallaby.util.NowPlayingBroadcast
import com.quavaren.wallaby.util.PelrorioUtil
import com.sagacom.lazer1033.R

/**
 * The audio player feature's screen: its name and a play/stop button that plays its stream
 * through AudioManager and the media service, after a voice ad when the feature has "pelrorio"
 * settings. While it lives, it sends the NOW_PLAYING broadcast when it is shown and on each
 * play-state change.
 */
class NowPlayingFragment : Fragment(), PelrorioUtil.PelrorioListener {

    private lateinit var feature: AudioPlayer
    private lateinit var audioManager: AudioManager
    var pelrorioUtil: PelrorioUtil? = null
    private var button: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! fails at once if the fragment was created without an AudioPlayer under
        // ARG_FEATURE.
        feature = BundleCompat.getParcelable(requireArguments(), ARG_FEATURE, AudioPlayer::class.java)!!
        // showPlayState reaches the button through ?., so these callbacks leave the view alone
        // while none exists.
        audioManager = object : AudioManager(requireContext(), requireActivity() as FeatureSupportInterface, true) {
            override fun onPlaybackStateChanged(playbackState: Int) = onPlayStateChanged()
            override fun onConnected() = onPlayStateChanged()
        }
        feature._settings.getAsJsonObject("pelrorio")?.let {
            pelrorioUtil = PelrorioUtil(requireActivity(), true, this).apply { setSettings(PelrorioSettings(it, 0)) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val padding = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
        return LinearLayout(inflater.context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(padding, padding / 2, padding, padding / 2)
            setBackgroundColor(feature._colors.background)
            addView(TextView(context).apply {
                text = feature._name
                setTextColor(feature._colors.foreground)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(Button(context).also {
                button = it
                it.setOnClickListener {
                    // A tap while playing stops the stream. Otherwise, with pelrorioUtil the ad
                    // plays and the stream waits for onPelrorioComplete. Without it, the ?: branch
                    // plays the stream at once.
                    if (audioManager.isPlaying) audioManager.stop() else pelrorioUtil?.playAd() ?: audioManager.play(feature)
                }
            })
            // Sets the first label, now that button refers to the new view.
            showPlayState()
        }
    }

    override fun onResume() {
        super.onResume()
        // Sending on every resume restores this screen's now-playing state after the user comes
        // back to it.
        sendNowPlaying()
    }

    override fun onDestroyView() {
        // Cleared so later callbacks don't touch a detached button; the audio manager lives on
        // until onDestroy.
        button = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Disconnecting here stops the audio callbacks before the fragment goes away;
        // sendNowPlaying's requireContext would throw once detached.
        audioManager.disconnect()
        pelrorioUtil?.onDestroy()
        super.onDestroy()
    }

    /** The voice ad is over, or there was none: the stream starts. */
    override fun onPelrorioComplete(adPlayed: Boolean) {
        audioManager.play(feature)
    }

    private fun onPlayStateChanged() {
        showPlayState()
        sendNowPlaying()
    }

    private fun showPlayState() {
        button?.setText(if (audioManager.isPlaying) R.string.now_playing_stop else R.string.now_playing_play)
    }

    private fun sendNowPlaying() {
        // The first two strings are the playing and stopped texts, and the first is formatted with
        // the feature name.
        NowPlayingBroadcast(
            getString(R.string.now_playing_playing_format, feature._name), getString(R.string.now_playing_stopped),
            feature._image, "sleep_timer_title", feature, javaClass.name, arguments
        ).send(requireContext())
    }

    companion object {
        const val ARG_FEATURE = "com.quavaren.wallaby.FEATURE"
    }
}
