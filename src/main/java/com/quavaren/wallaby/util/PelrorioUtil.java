/*
 * Keeps one Adman ad loaded ahead of playback and reports each play request's outcome through
 * PelrorioListener. setSettings builds the Adman request and instance, binds the voice module and
 * an optional view, registers this object for Adman events and starts a load. onAdmanEvent records
 * the latest event type and a loaded flag that playAd reads to pick how to play. If playAd runs
 * before an ad has loaded, it sets playWhenLoaded and the next event that marks a load plays the
 * ad. Audio focus loss and onDestroy both stop the current ad through the shared adman field.
 */
package com.quavaren.wallaby.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.pelrorio.adman.Adman;
import com.pelrorio.adman.AdmanRequest;
import com.pelrorio.adman.Region;
import com.pelrorio.adman.Type;
import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.view.generic.DefaultAdmanView;
import com.pelrorio.adman.voice.AdmanVoice;
import com.quavaren.wallaby.data.PelrorioSettings;

import java.util.Locale;

/**
 * Keeps one Adman ad loaded ahead of time and tells the PelrorioListener whether an ad
 * actually played.
 */
public class PelrorioUtil implements AdmanEvent.Listener, AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = "PelrorioUtil";

    /**
     * Receives one completion call per handled play: true when an ad was shown or reported
     * finished, false when there was nothing to play.
     */
    public interface PelrorioListener {

        void onPelrorioComplete(boolean adPlayed);

    }

    public final Context context;

    /**
     * The view module is bound only when this is true and the context is also an Activity.
     */
    public final boolean canShowView;

    public Adman adman;

    /**
     * Set on every Adman event; playAd branches on its ordinal, so it must hold the event that set
     * adLoaded.
     */
    public AdmanEvent.Type lastEvent;

    public PelrorioSettings settings;

    /**
     * Set by playAd when nothing is loaded yet; onAdmanEvent clears it and retries playAd once an
     * event marks an ad loaded.
     */
    public boolean playWhenLoaded;

    public final PelrorioListener listener;

    public AdmanVoice admanVoice;

    public DefaultAdmanView admanView;

    /**
     * Set by load events and cleared when an ad is consumed, by the ordinal-4 event or by
     * rebuilding for new settings.
     */
    public boolean adLoaded;

    public PelrorioUtil(Context context, boolean canShowView,
                            PelrorioListener listener) {
        Log.d(TAG, "created canShowView = " + canShowView);
        this.context = context;
        this.canShowView = canShowView;
        this.listener = listener;
    }

    /**
     * Stops and resets the ad before unbinding modules; leaving adman null makes any later playAd
     * report false at once.
     */
    public final void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (adman != null) {
            adman.skip();
            adman.reset();
            adman.unbindModule(admanVoice);

            if (admanView != null) {
                admanView.close();
                adman.unbindModule(admanView);
                admanView = null;
            }

            adman = null;
            admanVoice = null;
        }
    }

    public final void setSettings(PelrorioSettings settings) {
        // Settings equal to the current ones keep the existing Adman and its preloaded ad; the
        // first call always builds.
        if (this.settings != null && this.settings.equals(settings)) {
            Log.d(TAG, "setSettings matched existing settings");
        } else {
            Log.d(TAG, "setSettings new settings: " + settings);
            this.settings = settings;
            if (adman != null) {
                // Clearing the flag stops playAd acting on the discarded instance's lastEvent,
                // while a pending playWhenLoaded carries over to the new instance.
                adLoaded = false;
                adman.skip();
                adman.reset();
                adman.unbindModule(admanVoice);

                if (admanView != null) {
                    admanView.close();
                    adman.unbindModule(admanView);
                }

                adman = null;
            }

            try {
                AdmanRequest.Builder builder = new AdmanRequest.Builder();
                // A null id becomes a non-numeric string, so Integer.valueOf throws
                // NumberFormatException, a subclass of IllegalArgumentException; the catch below
                // logs it and adman stays null, so playAd then reports false.
                builder.siteId = Integer.valueOf(settings.siteId != null ? settings.siteId : "bad site id");
                builder.playerId = Integer.valueOf(settings.playerId != null ? settings.playerId : "bad player id");
                builder.region = Region.valuesByName.get(settings.region != null ? settings.region : "GLOBAL");
                builder.type = Type.valueOf(settings.adType != null ? settings.adType.toUpperCase(Locale.US) : "VOICE");
                AdmanRequest request = builder.build();
                adman = new Adman(context, request);

                // The voice module is kept across rebuilds and only created once per instance
                // lifetime, until onDestroy clears it.
                if (admanVoice == null) {
                    admanVoice = new AdmanVoice(context);
                }
                adman.bindModule(admanVoice);

                if (canShowView && context instanceof Activity) {
                    if (admanView == null) {
                        admanView = new DefaultAdmanView((Activity) context);
                    }
                    adman.bindModule(admanView);
                }

                // Registering before load ensures the events from this load reach onAdmanEvent.
                adman.dispatcher.addListener(AdmanEvent.TYPE, this, 0);
                adman.load(false);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Error created adman", e);
            }
        }
    }

    @Override
    public final void onAdmanEvent(AdmanEvent event) {
        lastEvent = event.type;
        Log.d(TAG, "onAdmanEvent: " + event.type.name());
        // Cases are AdmanEvent.Type ordinals
        switch (lastEvent.ordinal()) {
            case 1:
            case 2:
            case 3:
                adLoaded = true;
                break;
            case 6:
                if (listener != null) {
                    listener.onPelrorioComplete(true);
                }
                adman.load(false);
                break;
            case 4:
                adLoaded = false;
                break;
        }

        // The flag is cleared before playAd so the deferred play happens only once.
        if (playWhenLoaded && adLoaded) {
            playWhenLoaded = false;
            playAd();
        }
    }

    public final void playAd() {
        if (adman == null) {
            Log.d(TAG, "playAd adman = null");
            if (listener != null) {
                listener.onPelrorioComplete(false);
            }
        } else {
            Log.d(TAG, "playAd loaded = " + adLoaded);
            if (adLoaded) {
                // Consuming the flag first means a second playAd call waits for the next load
                // event instead of replaying.
                adLoaded = false;
                // Cases are AdmanEvent.Type ordinals
                switch (lastEvent.ordinal()) {
                    case 1:
                        // After sendCanShow the listener is told true and the next ad is preloaded
                        // straight away.
                        adman.sendCanShow();
                        if (listener != null) {
                            listener.onPelrorioComplete(true);
                        }
                        adman.load(false);
                        break;
                    case 3:
                        adman.sendCanShow();
                        // The listener is not called here; onAdmanEvent reports true when the
                        // ordinal-6 event arrives, then preloads again.
                        adman.load(true);
                        break;
                    case 2:
                        // This branch reports false but still requests a fresh load for the next
                        // call.
                        if (listener != null) {
                            listener.onPelrorioComplete(false);
                        }
                        adman.load(false);
                        break;
                }

            } else {
                playWhenLoaded = true;
            }
        }
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        final String name;
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                name = "AUDIOFOCUS_GAIN";
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                name = "AUDIOFOCUS_LOSS";
                // Only a permanent loss drops the current ad and preloads another; transient
                // losses are just logged. Without an Adman there is no ad to drop.
                if (adman == null) break;
                // Order matters: stop and reset the current ad, then start loading a replacement.
                adman.skip();
                adman.reset();
                adman.load(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                name = "AUDIOFOCUS_LOSS_TRANSIENT";
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                name = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
                break;
            default:
                name = "";
                break;
        }
        // Unlisted focus codes log an empty name, but the numeric code is still printed.
        Log.d(TAG, "onAudioFocusChange: " + name + " (" + focusChange + ")");
    }
}
