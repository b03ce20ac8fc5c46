/*
 * Plays a VAST video creative with ExoPlayer behind the IAudioPlayer interface, and reports a
 * simple state machine and playback progress to Adman listeners. The constructor configures the
 * player, and one second later, on the main thread, prepare() loads the portrait or landscape URL
 * chosen by the current orientation. PlayerEventListener.onEvents maps ExoPlayer playback states
 * onto the MediaPlayer-style callbacks onPrepared, onCompletion and onError, which move state
 * through changeState. While the video plays, a PlayProgressTask on the shared Timer posts
 * progress every 500 ms through handler. tTask holds that task, and pause, stop, completion and
 * error cancel it.
 */
package com.pelrorio.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.BasePlayer;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.extractor.DefaultExtractorsFactory;

import com.pelrorio.adman.Adman;
import com.pelrorio.adman.Utils;
import com.pelrorio.vast.model.VASTMedia;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayer implements IAudioPlayer, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Used to read the screen orientation in prepare and onError, and to build the ExoPlayer and
     * its track selector.
     */
    public final Context context;
    /**
     * Passed to setPlayWhenReady at construction, and checked by onPrepared so that play is called
     * as soon as the media is READY.
     */
    public boolean autoplay = false;
    public Adman completeListener;
    public IAudioPlayer.StateListener stateListener = null;
    public IAudioPlayer.ProgressListener progressListener = null;
    /**
     * Null until the first changeState, and changeState notifies only when the new value differs
     * from this one.
     */
    public IAudioPlayer.State state = null;
    /**
     * Created lazily by play on the calling thread's Looper; PlayProgressTask posts each progress
     * refresh to it.
     */
    public Handler handler;
    /**
     * Set by play to the scheduled progress task and cleared whenever that task is cancelled;
     * onEvents uses it to tell a READY after a stall from a first READY.
     */
    public TimerTask tTask;
    public VASTMedia portrait;
    public VASTMedia landscape;
    public String tag_name;
    /**
     * Created once in the constructor, and cancelled and nulled by dispose; play schedules
     * progress tasks on it.
     */
    public Timer timer;
    /**
     * Shared by the constructor, which caps the video size, and onEvents, which overrides the text
     * track selection. Both start from its current parameters, so earlier settings are kept.
     */
    public final DefaultTrackSelector mTrackSelector;
    /**
     * Set to null by dispose; onPrepared, startPlayProgressUpdater and the delayed prepare test
     * for null to detect disposal.
     */
    public ExoPlayer exoPlayer;

    /**
     * Registered on the ExoPlayer in the constructor. onEvents does all the work, and every other
     * callback only logs at verbose level.
     */
    public class PlayerEventListener implements Player.Listener {

        @Override
        public void onAudioAttributesChanged(AudioAttributes audioAttributes) {
            Log.v("Adman.VideoPlayer", "onAudioAttributesChanged");
        }

        @Override
        public void onAvailableCommandsChanged(Player.Commands commands) {
            Log.v("Adman.VideoPlayer", "onAvailableCommandsChanged");
        }

        @Override
        public void onCues(CueGroup cueGroup) {
            Log.v("Adman.VideoPlayer", "onCues");
        }

        /**
         * A playback state change takes precedence, so the error branch runs only when a batch has
         * a player error but no state change. An error that also moves the player to IDLE is still
         * reported through the IDLE branch unless state is STOPPED.
         */
        @Override
        public void onEvents(Player player, Player.Events events) {
            Log.i("Adman.VideoPlayer", "onEvents, events: " + events);

            if (events.contains(Player.EVENT_PLAYBACK_STATE_CHANGED)) {

                int playbackState = player.getPlaybackState();
                Log.i("Adman.VideoPlayer", "onPlaybackStateChanged: " + playbackState);
                if (playbackState == Player.STATE_READY) {

                    // Starts from the current parameters so that the maximum video size set in the
                    // constructor stays in force.
                    DefaultTrackSelector.Parameters.Builder parametersBuilder = mTrackSelector.buildUponParameters();
                    // Null until the selector has mapped tracks for the current media; in that
                    // case no text override is made.
                    androidx.media3.exoplayer.trackselection.MappingTrackSelector.MappedTrackInfo mappedTrackInfo = mTrackSelector.getCurrentMappedTrackInfo();

                    if (mappedTrackInfo != null) {
                        int rendererCount = mappedTrackInfo.getRendererCount();

                        for (int rendererIndex = 0; rendererIndex < rendererCount; rendererIndex++) {

                            // Force the last track of the text renderer to be selected
                            if (mappedTrackInfo.getRendererType(rendererIndex) == C.TRACK_TYPE_TEXT) {
                                TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);

                                if (trackGroups != null) {
                                    int groupIndex = -1;
                                    int trackIndex = -1;

                                    // Each pass overwrites both indexes, so they end on the last
                                    // track of the last non-empty group. For example, group sizes
                                    // 2, 3 and 0 give groupIndex 1 and trackIndex 2. With no
                                    // tracks at all, both stay -1 and nothing is overridden.
                                    for (int g = 0; g < trackGroups.length; g++) {
                                        TrackGroup group = trackGroups.get(g);
                                        for (int t = 0; t < group.length; t++) {
                                            trackIndex = t;
                                            groupIndex = g;
                                        }
                                    }

                                    if (groupIndex != -1) {

                                        // Clears any earlier override for this renderer,
                                        // re-enables the renderer in case it was disabled, then
                                        // pins the chosen track. The new parameters take effect
                                        // through setParameters.
                                        parametersBuilder.clearSelectionOverride(rendererIndex, trackGroups).setRendererDisabled(rendererIndex, false).setSelectionOverride(rendererIndex, trackGroups, new DefaultTrackSelector.SelectionOverride(groupIndex, trackIndex));
                                        mTrackSelector.setParameters(parametersBuilder.build());
                                    }
                                }
                            }
                        }
                    }

                    // READY after a stall while playing (the progress task still runs) plays on.
                    if (VideoPlayer.this.tTask != null) {
                        VideoPlayer.this.changeState(IAudioPlayer.State.PLAYING);
                    } else {
                        // Any READY while no progress task runs, including the first one after
                        // prepare, goes through onPrepared, which reports READY and plays if
                        // autoplay is set.
                        VideoPlayer.this.onPrepared(null);
                    }

                } else if (playbackState == Player.STATE_BUFFERING) {

                    // The progress task, if one is running, is not cancelled here, which is what
                    // lets the next READY take the PLAYING path.
                    VideoPlayer.this.changeState(IAudioPlayer.State.BUFFERING);

                } else if (playbackState == Player.STATE_ENDED) {

                    // ENDED goes through the MediaPlayer-style completion callback, and the null
                    // argument is never read.
                    VideoPlayer.this.onCompletion(null);

                } else if (playbackState == Player.STATE_IDLE && VideoPlayer.this.state != IAudioPlayer.State.STOPPED) {
                    // IDLE after our own stop() is no error.

                    VideoPlayer.this.onError(null, 0, 0);
                }

            } else if (events.contains(Player.EVENT_PLAYER_ERROR)) {
                // The player may hold no error object, in which case the log shows the text null
                // instead of a message.
                PlaybackException playerError = player.getPlayerError();
                Log.e("Adman.VideoPlayer", "onPlayerError: " + (playerError != null ? playerError.getLocalizedMessage() : "null"));
                if (playerError != null) {
                    playerError.printStackTrace();
                }
                // onError reads neither the player argument nor the what and extra codes, so null
                // and zeros are passed.
                VideoPlayer.this.onError(null, 0, 0);
            }
        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            Log.v("Adman.VideoPlayer", "onIsLoadingChanged");
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            Log.v("Adman.VideoPlayer", "onIsPlayingChanged");
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            Log.v("Adman.VideoPlayer", "onLoadingChanged");
        }

        @Override
        public void onMediaItemTransition(MediaItem mediaItem, int reason) {
            Log.v("Adman.VideoPlayer", "onMediaItemTransition");
        }

        @Override
        public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
            Log.v("Adman.VideoPlayer", "onMediaMetadataChanged");
        }

        @Override
        public void onMetadata(Metadata metadata) {
            Log.v("Adman.VideoPlayer", "onMetadata");
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            Log.v("Adman.VideoPlayer", "onPlayWhenReadyChanged");
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            Log.v("Adman.VideoPlayer", "onPlaybackParametersChanged");
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            Log.v("Adman.VideoPlayer", "onPlaybackStateChanged");
        }

        @Override
        public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
            Log.v("Adman.VideoPlayer", "onPlaybackSuppressionReasonChanged");
        }

        @Override
        public void onPlayerError(PlaybackException playbackException) {
            Log.v("Adman.VideoPlayer", "onPlayerError");
        }

        @Override
        public void onPlayerErrorChanged(PlaybackException playbackException) {
            Log.v("Adman.VideoPlayer", "onPlayerErrorChanged");
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Log.v("Adman.VideoPlayer", "onPlaybackStateChanged-");
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            Log.v("Adman.VideoPlayer", "onPositionDiscontinuity-");
        }

        @Override
        public void onRenderedFirstFrame() {
            Log.v("Adman.VideoPlayer", "onRenderedFirstFrame");
        }

        @Override
        public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
            Log.v("Adman.VideoPlayer", "onSkipSilenceEnabledChanged");
        }

        @Override
        public void onSurfaceSizeChanged(int width, int height) {
            Log.v("Adman.VideoPlayer", "onSurfaceSizeChanged");
        }

        @Override
        public void onTimelineChanged(androidx.media3.common.Timeline timeline, int reason) {
            Log.v("Adman.VideoPlayer", "onTimelineChanged");
        }

        @Override
        public void onTracksChanged(Tracks tracks) {
            Log.v("Adman.VideoPlayer", "onTracksChanged");
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            Log.v("Adman.VideoPlayer", "onVideoSizeChanged");
        }

        @Override
        public void onVolumeChanged(float volume) {
            Log.v("Adman.VideoPlayer", "onVolumeChanged");
        }

        @Override
        public void onCues(List<Cue> cues) {
            Log.v("Adman.VideoPlayer", "onCues-");
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            Log.v("Adman.VideoPlayer", "onPositionDiscontinuity");
        }
    }

    /**
     * Stores the media and listeners, builds an ExoPlayer with an adaptive track selector and the
     * default load control, and schedules prepare one second later on the main thread. It returns
     * before anything is loaded, with state still null.
     */
    public VideoPlayer(final Context context, VASTMedia portrait, VASTMedia landscape, boolean autoplay, Adman stateListener, Adman progressListener, Adman completeListener) {
        this.context = context;
        this.autoplay = autoplay;
        this.stateListener = stateListener;
        this.progressListener = progressListener;
        this.completeListener = completeListener;
        this.portrait = portrait;
        this.landscape = landscape;
        // A null start makes the first changeState, to PREPARE, always notify the listener.
        this.state = null;

        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        mTrackSelector = new DefaultTrackSelector(context, trackSelectionFactory);

        DefaultLoadControl loadControl = new DefaultLoadControl();

        // Keep video resolution below 720p
        DefaultTrackSelector.Parameters.Builder builder = mTrackSelector.buildUponParameters();
        // The limit of 1279 by 719 is just under 1280 by 720, so 1280x720 renditions are excluded
        // as well.
        builder.setMaxVideoSize(1279, 719);

        mTrackSelector.setParameters(builder.build());

        ExoPlayer.Builder playerBuilder = new ExoPlayer.Builder(context);

        playerBuilder.setTrackSelector(this.mTrackSelector);
        playerBuilder.setLoadControl(loadControl);

        this.exoPlayer = playerBuilder.build();

        this.exoPlayer.addListener(new PlayerEventListener());
        // With autoplay set, ExoPlayer begins playback on its own once it is ready. Without
        // autoplay, only play() requests playback.
        this.exoPlayer.setPlayWhenReady(this.autoplay);
        this.timer = new Timer();

        // The prepare runs on the main Looper whatever thread built the player, so the constructor
        // itself never loads media.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // dispose() may have released the player during the delay.
                if (exoPlayer != null) prepare();
            }
        }, 1000L);
    }

    /**
     * Notifies only on real transitions. onChangeState runs before the field is updated, so it
     * still sees the old state, and the listener is read once into a local so the null check and
     * the call use the same reference.
     */
    public void changeState(IAudioPlayer.State state) {
        Log.d("Adman.VideoPlayer", "changeState: " + state);
        if (this.state != state) {
            onChangeState(this.state, state);
            this.state = state;
            IAudioPlayer.StateListener stateListener = this.stateListener;
            if (stateListener != null) {
                stateListener.onStateChange(state);
            }
        }
    }

    /**
     * Chooses the source type from the URL. If the last path segment contains m3u8, as in
     * .../master.m3u8?t=1 whose last segment is master.m3u8, an HLS source is built; otherwise a
     * progressive source is built for single files such as MP4. Both fetch through
     * DefaultHttpDataSource.
     */
    public static BaseMediaSource buildMediaSource(String url) {

        Uri uri = Uri.parse(url);
        DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory();

        if (uri.getLastPathSegment().contains("m3u8")) {
            DefaultHlsExtractorFactory extractor = new DefaultHlsExtractorFactory();
            HlsMediaSource.Factory hlsFactory = new HlsMediaSource.Factory(factory);

            // Lets the HLS source prepare from the playlist information without first downloading
            // media segments.
            hlsFactory.setAllowChunklessPreparation(true);
            // The argument sets the minimum retry count for a failed load to 3 before the error
            // reaches the player.
            hlsFactory.setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(3));
            hlsFactory.setExtractorFactory(extractor);

            return hlsFactory.createMediaSource(new MediaItem.Builder().setUri(url).build());
        }

        DefaultExtractorsFactory defaultExtractorsFactory = new DefaultExtractorsFactory();
        ProgressiveMediaSource.Factory progressiveMediaSourceFactory = new ProgressiveMediaSource.Factory(factory, defaultExtractorsFactory);

        progressiveMediaSourceFactory.setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(3));

        MediaItem mediaItem = new MediaItem.Builder().setUri(url).build();
        // localConfiguration is filled in because the builder was given a URI; the check throws if
        // it were missing.
        Assertions.checkNotNull(mediaItem.localConfiguration);

        return progressiveMediaSourceFactory.createMediaSource(mediaItem);
    }

    @Override
    public void dispose() {
        Log.d("Adman.VideoPlayer", "dispose");
        // Teardown is posted to the main thread so it runs after any work already queued there;
        // a delayed prepare still to come finds the player gone. The listeners are cleared first
        // so that stop() sends no STOPPED event to them.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                VideoPlayer.this.stateListener = null;
                VideoPlayer.this.progressListener = null;

                // stop cancels the progress task, and stops ExoPlayer only when PLAYING or PAUSED;
                // the release below frees the player in every case.
                VideoPlayer.this.stop();

                if (VideoPlayer.this.exoPlayer != null) {
                    VideoPlayer.this.exoPlayer.release();
                    // onPrepared and startPlayProgressUpdater check this null to skip work once
                    // the player is gone.
                    VideoPlayer.this.exoPlayer = null;
                }

                if (VideoPlayer.this.timer != null) {
                    VideoPlayer.this.timer.cancel();
                    // cancel ends the timer thread and discards the scheduled tasks, and purge
                    // drops the cancelled tasks from its queue.
                    VideoPlayer.this.timer.purge();
                    VideoPlayer.this.timer = null;
                }
            }
        });
    }

    @Override
    public int getDuration() {
        // ExoPlayer reports milliseconds as a long, and the value is narrowed to int for the
        // interface.
        return (int) this.exoPlayer.getDuration();
    }

    @Override
    public int getPosition() {
        return (int) this.exoPlayer.getCurrentPosition();
    }

    @Override
    public IAudioPlayer.State getState() {
        return this.state;
    }

    /**
     * Empty hook that startPlayProgressUpdater calls with the position and duration in
     * milliseconds before the progress listener is told.
     */
    public void onChangeProgress(int position, int duration) {
    }

    /**
     * Called by changeState before the new state is stored. Entering PLAYING sends one progress
     * update at once, so listeners do not wait for the first timer tick.
     */
    public void onChangeState(IAudioPlayer.State oldState, IAudioPlayer.State newState) {
        Log.d("Adman.VideoPlayer", "state: " + newState);
        if (newState == IAudioPlayer.State.PLAYING) {
            startPlayProgressUpdater();
        }
    }

    /**
     * Invoked from onEvents with a null argument when ExoPlayer reports ENDED, and the argument is
     * not read. The task is cancelled before listeners see STOPPED, and STOPPED also keeps a later
     * IDLE from being reported as an error.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d("Adman.VideoPlayer", "complete");
        TimerTask timerTask = this.tTask;
        if (timerTask != null) {
            timerTask.cancel();
            this.tTask = null;
        }
        changeState(IAudioPlayer.State.STOPPED);
    }

    /**
     * The URL is picked by the orientation at the time of the error and is used only for the log.
     * No caller in this class reads the return value.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String errorUrl;
        if (Utils.isPortraitOrientation(this.context)) {
            errorUrl = this.portrait.url;
        } else {
            errorUrl = this.landscape.url;
        }
        Log.e("Adman.VideoPlayer", "onError, url: " + errorUrl);

        TimerTask timerTask = this.tTask;
        if (timerTask != null) {
            timerTask.cancel();
            this.tTask = null;
        }
        changeState(IAudioPlayer.State.ERROR);
        return false;
    }

    /**
     * Guards against a READY event that arrives after dispose has released the player.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (this.exoPlayer == null) {
            Log.d(this.tag_name, "VideoPlayer has been disposed");
            return;
        }
        changeState(IAudioPlayer.State.READY);
        // play accepts READY, which was just set, so with autoplay playback always starts here.
        if (this.autoplay) {
            play();
        }
    }

    /**
     * The progress task is cancelled in any state, but ExoPlayer is paused and PAUSED reported
     * only from PLAYING. A call in BUFFERING or READY just stops the progress updates.
     */
    @Override
    public void pause() {
        Log.d("Adman.VideoPlayer", "pause");
        TimerTask timerTask = this.tTask;
        if (timerTask != null) {
            timerTask.cancel();
            this.tTask = null;
        }
        if (this.state == IAudioPlayer.State.PLAYING) {
            this.exoPlayer.setPlayWhenReady(false);
            changeState(IAudioPlayer.State.PAUSED);
        }
    }

    /**
     * Starts only from PAUSED or READY, and does nothing in any other state, including PLAYING, so
     * a repeated call does not schedule a second task.
     */
    public void play() {
        Log.d("Adman.VideoPlayer", "play, state: " + this.state);
        if (this.state == IAudioPlayer.State.PAUSED || this.state == IAudioPlayer.State.READY) {
            // PLAYING is reported before playback is requested, and through onChangeState this
            // also pushes an immediate progress update.
            changeState(IAudioPlayer.State.PLAYING);
            this.exoPlayer.setPlayWhenReady(true);
            // new Handler() binds to the calling thread's Looper, so play must run on a thread
            // that has one. The first caller's thread then receives every later progress refresh.
            if (this.handler == null) {
                this.handler = new Handler();
            }
            PlayProgressTask playProgressTask = new PlayProgressTask(this);
            this.tTask = playProgressTask;
            // The first tick fires without delay and then every 500 ms, each one posting
            // startPlayProgressUpdater to handler.
            this.timer.schedule(playProgressTask, 0L, 500L);
        }
    }

    /**
     * The orientation is read at this call only, to choose the URL. Seeking the current item to 0
     * before prepare makes loading start from the beginning, and only an IllegalStateException is
     * caught and turned into ERROR.
     */
    public void prepare() {
        String urlForPrepare;
        if (Utils.isPortraitOrientation(this.context)) {
            urlForPrepare = this.portrait.url;
        } else {
            urlForPrepare = this.landscape.url;
        }
        Log.d("Adman.VideoPlayer", "prepare, url: " + urlForPrepare);

        changeState(IAudioPlayer.State.PREPARE);
        try {
            BaseMediaSource videoSource = buildMediaSource(urlForPrepare);
            this.exoPlayer.setMediaSource(videoSource);

            BasePlayer basePlayer = (BasePlayer) exoPlayer;
            basePlayer.seekTo(basePlayer.getCurrentMediaItemIndex(), 0L);

            this.exoPlayer.prepare();
        } catch (IllegalStateException e) {
            Log.e(this.tag_name, "Fail to prepare mp3", e);
            changeState(IAudioPlayer.State.ERROR);
        }
    }

    @Override
    public void resume() {
        Log.d("Adman.VideoPlayer", "resume");
        // Same as play, so it resumes only from PAUSED or READY.
        play();
    }

    @Override
    public void rewind() {
        Log.d("Adman.VideoPlayer", "rewind");
        // Seeks to the start only while PLAYING or PAUSED, and leaves the state and any progress
        // task as they are.
        if (this.state == IAudioPlayer.State.PLAYING || this.state == IAudioPlayer.State.PAUSED) {

            BasePlayer basePlayer = (BasePlayer) exoPlayer;
            basePlayer.seekTo(basePlayer.getCurrentMediaItemIndex(), 0L);
        }
    }

    @Override
    public void setVolume(float volume) {
        // Forwarded straight to ExoPlayer, which takes 0 for silent up to 1 for full volume.
        this.exoPlayer.setVolume(volume);
    }

    /**
     * Runs on the handler thread from PlayProgressTask, and directly from onChangeState. The null
     * checks skip the update after dispose, and position and duration are read again for the
     * listener after the hook.
     */
    public void startPlayProgressUpdater() {
        Log.d("Adman.VideoPlayer", "startPlayProgressUpdater");
        if (this.exoPlayer != null) {
            onChangeProgress((int) exoPlayer.getCurrentPosition(), (int) this.exoPlayer.getDuration());
        }
        if (this.progressListener != null && this.exoPlayer != null) {
            this.progressListener.onProgressChange((int) exoPlayer.getCurrentPosition(), (int) this.exoPlayer.getDuration());
        }
    }

    @Override
    public void stop() {
        Log.d("Adman.VideoPlayer", "stop");
        // The progress task is cancelled in any state. ExoPlayer is stopped and STOPPED reported
        // only from PLAYING or PAUSED, so in READY or BUFFERING the player and state are left
        // unchanged.
        TimerTask timerTask = this.tTask;
        if (timerTask != null) {
            timerTask.cancel();
            this.tTask = null;
        }
        if (this.state == IAudioPlayer.State.PLAYING || this.state == IAudioPlayer.State.PAUSED) {
            this.exoPlayer.stop();
            changeState(IAudioPlayer.State.STOPPED);
        }
    }


}
