/*
 * Receives Firebase Cloud Messaging callbacks and passes them to the Jacapush singleton. A
 * message's data payload becomes a Message, which needs message_id and body; link_url and
 * media_url are optional and may be null. Refreshed tokens are forwarded for device registration.
 */
package com.quavaren.push;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quavaren.push.model.Message;

import java.util.Map;

public class MessagingService extends FirebaseMessagingService {
    private static final String DATA_BODY = "body";
    private static final String DATA_ID = "message_id";
    private static final String DATA_LINK_URL = "link_url";
    private static final String DATA_MEDIA_URL = "media_url";
    private static final String TAG = "MessagingService";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "onMessageReceived " + message.getMessageType() + " " + message.getMessageId() + " from " + message.getFrom());
        Map<String, String> data = message.getData();
        String id = data.get("message_id");
        String body = data.get("body");
        // Messages without an id or a body are logged and dropped, never delivered.
        if (id == null || body == null) {
            Log.d(TAG, "data missing message_id and/or body");
        } else {
            Message msg = new Message(id, body, data.get("link_url"), data.get(DATA_MEDIA_URL));
            Jacapush.getInstance().onMessageReceived(this, msg);
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "onNewToken: " + token);
        Jacapush.getInstance().registerDevice(token);
    }
}
