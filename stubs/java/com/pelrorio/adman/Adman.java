/*
 * Stands in for the voice-ad SDK's ad service: a plain stand-in that has no ads, so every load
 * answers that no ad is available.
 */
package com.pelrorio.adman;

import android.content.Context;

import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.player.IAudioPlayer;

import java.util.ArrayList;
import java.util.List;

public class Adman implements IAudioPlayer.StateListener, IAudioPlayer.ProgressListener {
    public final Dispatcher dispatcher = new Dispatcher();

    public Adman(Context context, AdmanRequest request) {
    }

    public void bindModule(Object module) {
    }

    public void unbindModule(Object module) {
    }

    public void load(boolean preload) {
        dispatcher.dispatch(new AdmanEvent(AdmanEvent.Type.NONE));
    }

    public void sendCanShow() {
    }

    public void skip() {
    }

    public void reset() {
    }

    @Override
    public void onStateChange(IAudioPlayer.State state) {
    }

    @Override
    public void onProgressChange(int position, int duration) {
    }

    public static class Dispatcher {
        private final List<AdmanEvent.Listener> listeners = new ArrayList<>();

        public void addListener(String type, AdmanEvent.Listener listener, int priority) {
            listeners.add(listener);
        }

        void dispatch(AdmanEvent event) {
            for (AdmanEvent.Listener listener : new ArrayList<>(listeners)) listener.onAdmanEvent(event);
        }
    }
}
