/* Stands in for the voice-ad SDK's player interface. */
package com.pelrorio.player;

public interface IAudioPlayer {
    enum State { PREPARE, READY, PLAYING, PAUSED, BUFFERING, STOPPED, ERROR }

    interface StateListener { void onStateChange(State state); }

    interface ProgressListener { void onProgressChange(int position, int duration); }

    void dispose();
    int getDuration();
    int getPosition();
    State getState();
    void pause();
    void resume();
    void rewind();
    void setVolume(float volume);
    void stop();

    /** Turns tracking on or off; players that send no tracking ignore it. */
    default void setDispatchEnabled(boolean enabled) {
    }
}
