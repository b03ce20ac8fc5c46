/*
 * Represents one push message (id, body and optional link and media URLs) as a Parcelable value
 * object so it can be passed between Android components. It is written and read as four strings in
 * a fixed order, and equality and hashing cover all four fields.
 */
package com.quavaren.push.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class Message implements Parcelable {
    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            // Reads the strings in the exact order writeToParcel writes them: id, body, linkUrl,
            // mediaUrl; changing the order in only one place swaps fields silently.
            return new Message(in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    private final String id;
    private final String body;
    private final String linkUrl;
    private final String mediaUrl;

    public Message(String id, String body, String linkUrl, String mediaUrl) {
        this.id = id;
        this.body = body;
        this.linkUrl = linkUrl;
        this.mediaUrl = mediaUrl;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Message message = (Message) o;
        // Objects.equals lets null fields such as a missing linkUrl compare equal to null.
        return Objects.equals(id, message.id) && Objects.equals(body, message.body) && Objects.equals(linkUrl, message.linkUrl) && Objects.equals(mediaUrl, message.mediaUrl);
    }

    public String getBody() {
        return body;
    }

    public String getId() {
        return id;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, body, linkUrl, mediaUrl);
    }

    @Override
    public String toString() {
        return "Message{" +
                "id=" + id +
                ", body='" + body + '\'' +
                ", linkUrl='" + linkUrl + '\'' +
                ", mediaUrl='" + mediaUrl + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must stay in step with createFromParcel.
        dest.writeString(id);
        dest.writeString(body);
        dest.writeString(linkUrl);
        dest.writeString(mediaUrl);
    }
}
