/*
 * Holds one ad cue point as a playlist item, with its play time, stream name and stream id, and
 * round-trips it through JSON under the short keys c, t, p and d. The JSON constructor rebuilds
 * the cue point Bundle with jsonToBundle, and toJson writes it back with JSONObject.wrap. Two ads
 * are equal when their cue point Bundles hold the same keys and values; play time and stream are
 * ignored.
 */
package com.quavaren.media;

import android.os.Bundle;
import android.util.Log;

import androidx.collection.ArraySet;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class TritonAd extends PlaylistItem {

    public final Bundle _cuePoint;
    public final Date _playedAt;
    public final String _streamName;
    public final int _streamId;

    public TritonAd(Bundle cuePoint, Date playedAt, String streamName, int streamId) {
        _cuePoint = cuePoint;
        _playedAt = playedAt;
        _streamName = streamName;
        _streamId = streamId;
    }

    /**
     * The keys c, t and p are required and throw JSONException when absent, while d falls back to
     * stream id 0.
     */
    public TritonAd(JSONObject json) throws JSONException {
        this(jsonToBundle(json.getJSONObject("c")),
             new Date(json.getLong("t")),
             json.getString("p"),
             json.optInt("d", 0));
    }

    /**
     * Types each value by trying numbers first: optDouble gives NaN for values that are not
     * numeric, and optInt falls back to Integer.MIN_VALUE.
     */
    private static Bundle jsonToBundle(JSONObject json) throws JSONException {
        Bundle bundle = new Bundle(json.length());
        final Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            final double _double = json.optDouble(key);
            final int _int = json.optInt(key, Integer.MIN_VALUE);
            final String _string = json.optString(key);
            Log.d("TritonAd", "jsonToBundle " + key + ": " + _string + " / " + _double + " / " + _int);
            if (!Double.isNaN(_double)) {
                // A whole number such as 5 is stored as an int; 2.5 gives optInt 2, which differs,
                // so it is stored as a double.
                if (_int == _double) {
                    bundle.putInt(key, _int);
                } else {
                    bundle.putDouble(key, _double);
                }
            } else if (_string != null){
                // Non-numeric values, including nested objects, are stored as their string form.
                bundle.putString(key, _string);
            }
        }
        return bundle;
    }

    @Override
    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        JSONObject cp = new JSONObject();
        for (final String key : _cuePoint.keySet()) {
            cp.put(key, JSONObject.wrap(_cuePoint.get(key)));
        }
        return json.put("c", cp)
                .put("t", _playedAt.getTime())
                .put("d", _streamId)
                .put("p", _streamName);
    }

    @Override
    public final Date getPlayedAt() {
        return _playedAt;
    }

    @Override
    public final String getStreamName() {
        return _streamName;
    }

    @Override
    public final int getStreamId() {
        return _streamId;
    }

    @Override
    public final int getPlaylistItemType() {
        return 3;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TritonAd ad = (TritonAd) o;
        return equalBundles(_cuePoint, ad._cuePoint);
    }

    @Override
    public final int hashCode() {
        // Only the key set is hashed, which stays consistent with equals because equal Bundles
        // always have the same keys.
        return _cuePoint.keySet().hashCode();
    }

    public static boolean equalBundles(Bundle one, Bundle two) {
        // The key union below then also catches Bundles of equal size whose keys differ, since any
        // key missing from either side returns false.
        if (one.size() != two.size()) {
            return false;
        }

        Set<String> keys = new ArraySet<>(one.keySet());
        keys.addAll(two.keySet());

        for (String key : keys) {
            if (one.containsKey(key) && two.containsKey(key)) {
                Object a = one.get(key);
                Object b = two.get(key);
                // Nested bundles are compared by content above, not by the identity equals of
                // Bundle below.
                if (a instanceof Bundle && b instanceof Bundle && !equalBundles((Bundle) a, (Bundle) b)) {
                    return false;
                }
                // Null only matches null; other values that are not both Bundles are compared with
                // equals.
                if (a == null) {
                    if (b != null) {
                        return false;
                    }
                } else if (!(a instanceof Bundle && b instanceof Bundle) && !a.equals(b)) {
                    return false;
                }
            } else {
                return false;
            }
        }

        return true;
    }
}
