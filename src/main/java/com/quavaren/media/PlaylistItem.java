package com.quavaren.media;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item played on a stream: when it played, on which stream, its JSON form and its type code.
 */
public abstract class PlaylistItem {

    /**
     * Throws when a field cannot be written to the JSON object.
     */
    public abstract JSONObject toJson() throws JSONException;

    public abstract Date getPlayedAt();

    public abstract String getStreamName();

    public abstract int getStreamId();

    public abstract int getPlaylistItemType();
}
