package com.quavaren.wallaby.feature;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.NowPlayingFragment;

/**
 * The station's live audio stream, with a stream URL per quality in its settings ("streamUrl",
 * "streamUrlHigh", "streamUrlLow"), shown by a NowPlayingFragment.
 */
public class AudioPlayer extends Feature {

    public enum StreamQuality { DEFAULT, HIGH, LOW }

    private final String _streamUrl, _streamUrlHigh, _streamUrlLow;

    public AudioPlayer(JsonObject json) {
        super(json);
        // _settings is never null (a missing "settings" gives an empty object), so a missing key
        // leaves the field null, not the call failing.
        _streamUrl = getSettingString(_settings, "streamUrl");
        _streamUrlHigh = getSettingString(_settings, "streamUrlHigh");
        _streamUrlLow = getSettingString(_settings, "streamUrlLow");
    }

    /** The stream for the quality; the default stream when the feature has none for it. */
    public String getStreamUrl(StreamQuality quality) {
        // DEFAULT maps to null here, so it and any quality without its own URL fall back to
        // "streamUrl". The result is null when that is missing too.
        String url = quality == StreamQuality.HIGH ? _streamUrlHigh : quality == StreamQuality.LOW ? _streamUrlLow : null;
        return url != null ? url : _streamUrl;
    }

    @Override
    protected Fragment createFragment(FeatureSupportInterface support) {
        Fragment fragment = new NowPlayingFragment();
        Bundle args = new Bundle(1);
        // The feature travels as a Parcelable, and Feature parcels only its JSON. A parcelled copy
        // is rebuilt through fromJson.
        args.putParcelable(NowPlayingFragment.ARG_FEATURE, this);
        fragment.setArguments(args);
        return fragment;
    }
}
