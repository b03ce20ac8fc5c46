/*
 * Plays one video full screen: onCreate builds an ExoPlayer, points it at a SurfaceView that fills
 * the window, and starts the intent's data URI at once; onDestroy releases the player.
 */
package com.jacobsmedia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;

/**
 * Plays the video at the intent's data URI full screen.
 */
public class VideoPlayerActivity extends Activity {
    private ExoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView surface = new SurfaceView(this);
        setContentView(surface);
        player = new ExoPlayer.Builder(this).build();
        player.setVideoSurfaceView(surface);
        player.setMediaItem(MediaItem.fromUri(getIntent().getData()));
        player.prepare();
        player.play();
    }

    @Override
    protected void onDestroy() {
        // Frees the player's decoders and threads; the player cannot be used after this.
        player.release();
        super.onDestroy();
    }
}
