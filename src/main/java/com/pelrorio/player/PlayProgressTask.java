/*
 * Runs on the Timer's background thread at each tick that VideoPlayer.play schedules, and does
 * nothing itself except post a progress refresh of the wrapped player to that player's handler.
 */
package com.pelrorio.player;

import java.util.TimerTask;

class PlayProgressTask extends TimerTask {

    public final VideoPlayer player;

    public PlayProgressTask(VideoPlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        // Progress updates are delivered on the player's handler thread
        this.player.handler.post(new Runnable() {
            @Override
            public void run() {
                player.startPlayProgressUpdater();
            }
        });
    }
}
