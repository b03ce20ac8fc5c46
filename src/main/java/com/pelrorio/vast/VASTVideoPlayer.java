/*
 * Extends the video player so that playback of a VAST ad is reported through a VASTDispatcher:
 * state changes become impression, start, pause, resume and error events, completion becomes a
 * complete event, and progress becomes one callback per whole second and per whole percent played.
 * The counters positionValue and positionPValue carry the last reported position between progress
 * calls, so each second and percent is reported once even when updates skip several.
 */
package com.pelrorio.vast;

import android.content.Context;
import android.media.MediaPlayer;

import com.pelrorio.adman.Adman;
import com.pelrorio.player.IAudioPlayer;
import com.pelrorio.player.VideoPlayer;
import com.pelrorio.vast.model.VASTEvent;
import com.pelrorio.vast.model.VASTMedia;

public class VASTVideoPlayer extends VideoPlayer {

    public final VASTDispatcher dispatcher;

    public int positionValue;
    public int positionPValue;

    /**
     * Starts true only when a dispatcher was given; setDispatchEnabled can change it later.
     */
    public boolean dispatchEnabled;

    public VASTVideoPlayer(Context context, VASTMedia mediaAd, VASTMedia mediaDefault, VASTDispatcher dispatcher, boolean autoplay, Adman stateListener, Adman progressListener, Adman completeListener) {
        super(context, mediaAd, mediaDefault, autoplay, stateListener, progressListener, completeListener);

        this.dispatcher = dispatcher;
        this.positionValue = 0;
        this.positionPValue = 0;
        this.dispatchEnabled = dispatcher != null;
    }

    @Override
    public final void onChangeProgress(int current, int duration) {
        // The current and duration arguments are not used; the position is read from exoPlayer and
        // cut to whole seconds, so 3700 ms gives 3.
        int position = Math.round(exoPlayer.getCurrentPosition() / 1000L);
        // Played share as a rounded percent, e.g. 3700 of 10000 ms gives 37.
        int positionP = Math.round((float) exoPlayer.getCurrentPosition() / (float) exoPlayer.getDuration() * 100);

        if(dispatchEnabled) {
            // Report every whole second and percent passed since the last update
            while (++positionValue <= position)
                dispatcher.onProgress(positionValue);

            while (++positionPValue <= positionP)
                dispatcher.onProgressPercent(positionPValue);
        }
        // The counters are reset here even while dispatch is off, so turning it back on reports
        // only new progress and not a backlog.
        positionValue = position;
        positionPValue = positionP;
    }

    @Override
    public final void onChangeState(IAudioPlayer.State oldState, IAudioPlayer.State newState) {
        super.onChangeState(oldState, newState);

        if(dispatchEnabled) {
            // The first move from READY to PLAYING reports impression before start.
            if (oldState == IAudioPlayer.State.READY && newState == IAudioPlayer.State.PLAYING) {
                dispatcher.dispatch(VASTEvent.impression);
                dispatcher.dispatch(VASTEvent.start);
            }

            if (oldState == IAudioPlayer.State.PLAYING && newState == IAudioPlayer.State.PAUSED)
                dispatcher.dispatch(VASTEvent.pause);

            if (oldState == IAudioPlayer.State.PAUSED && newState == IAudioPlayer.State.PLAYING)
                dispatcher.dispatch(VASTEvent.resume);

            if (newState == IAudioPlayer.State.ERROR)
                dispatcher.dispatch(VASTEvent.error);
        }
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        // Complete is reported before the base class handles the completion.
        if(dispatchEnabled)
            dispatcher.dispatch(VASTEvent.complete);
        super.onCompletion(mediaPlayer);
    }

    @Override
    public final void setDispatchEnabled(boolean dispatchEnabled) {
        this.dispatchEnabled = dispatchEnabled;
    }
}
