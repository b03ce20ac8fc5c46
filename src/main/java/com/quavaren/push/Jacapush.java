package com.quavaren.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.quavaren.push.model.DeviceRegistration;
import com.quavaren.push.model.Event;
import com.quavaren.push.model.Message;
import com.quavaren.push.model.Subscription;
import com.quavaren.push.model.SubscriptionUpdate;
import com.quavaren.push.model.Topic;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.ApiType;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Client of the push server: registers this device's token, shows the messages it sends and
 * reports them, and reads and changes the device's topic subscriptions. The server's address and
 * the app id come from the config's JACAPUSH API, or from resources before a config was stored.
 */
public final class Jacapush {
    private static final String TAG = "Jacapush";
    /**
     * The context stays null until initialize. registerDevice and the event reports check for it;
     * the other methods need it set.
     */
    private static final Jacapush INSTANCE = new Jacapush();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /** The tap intent's extra that holds the Message. */
    public static final String EXTRA_MESSAGE = "com.quavaren.push.MESSAGE";

    /** Receives a server answer on the main thread; null when the server could not answer. */
    public interface Callback<T> {
        void onResult(T result);
    }

    private final OkHttpClient http = new OkHttpClient();
    private final Moshi moshi = new Moshi.Builder().add(new KotlinJsonAdapterFactory()).build();
    private final Handler main = new Handler(Looper.getMainLooper());
    private Context context;

    public static Jacapush getInstance() {
        return INSTANCE;
    }

    /** The application calls this when push is on, before messages or tokens arrive. */
    public void initialize(Context context) {
        this.context = context.getApplicationContext();
    }

    /** A random id made once per install. */
    public String getDeviceId() {
        // Kept in the "jacapush" preferences, so clearing app data makes a new id and the server
        // sees a new device.
        SharedPreferences prefs = context.getSharedPreferences("jacapush", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }

    /** Nothing is reported while push is off (no context). */
    public void registerDevice(String token) {
        if (context == null) return;
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        // No type and no callback: the answer is only logged.
        send(post("devices", DeviceRegistration.class, new DeviceRegistration(setting("app_id", R.string.jacapush_app_id), version, token, getDeviceId(), Build.MODEL)), null, null);
    }

    /**
     * Shows the message's body, and its picture when it has one; a tap opens the app with the
     * message, viewing the message's link when it has one.
     */
    public void onMessageReceived(Context context, Message message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channel = context.getString(R.string.jacapush_channel_id);
        // Channels exist from API 26. Creating an existing channel again does not duplicate it.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(channel, context.getString(R.string.jacapush_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // With a link, the launch intent becomes ACTION_VIEW on that link, still aimed at the
        // app's own launch activity.
        if (message.getLinkUrl() != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(message.getLinkUrl()));
        intent.putExtra(EXTRA_MESSAGE, message);
        // The same message id replaces its earlier notification. It reuses the PendingIntent
        // request code, whose extras FLAG_UPDATE_CURRENT overwrites. Different ids with equal
        // hashes share both.
        int id = message.getId().hashCode();
        // Fetched before notify, so the notification waits for the download. A failed fetch falls
        // back to the big-text style.
        Bitmap picture = message.getMediaUrl() != null ? fetchPicture(message.getMediaUrl()) : null;
        manager.notify(id, new NotificationCompat.Builder(context, channel)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentText(message.getBody())
                .setLargeIcon(picture)
                .setStyle(picture != null ? new NotificationCompat.BigPictureStyle().bigPicture(picture).setSummaryText(message.getBody())
                        : new NotificationCompat.BigTextStyle().bigText(message.getBody()))
                .setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build());
        // Checks the field, not the parameter. The notification is shown either way, but the
        // received event is sent only after initialize.
        if (this.context != null) send(post("events", Event.class, Event.newReceived(message.getId(), getDeviceId())), null, null);
    }

    /** Reports a tap on the message's notification, unless push is off. */
    public void onMessageClicked(Message message) {
        if (context != null) send(post("events", Event.class, Event.newClicked(message.getId(), getDeviceId())), null, null);
    }

    /** The picture at the address (this runs on the messaging service's worker thread); null if it cannot be had. */
    private Bitmap fetchPicture(String url) {
        // The try block closes the response. IllegalArgumentException covers an address the
        // request builder rejects.
        try (Response response = http.newCall(new Request.Builder().url(url).build()).execute()) {
            // decodeStream gives null for data that is not an image, and then no picture is shown.
            return response.isSuccessful() ? BitmapFactory.decodeStream(response.body().byteStream()) : null;
        } catch (IOException | IllegalArgumentException e) {
            Log.w(TAG, url + " failed", e);
            return null;
        }
    }

    /** The app's topics. */
    public void getTopics(Callback<List<Topic>> callback) {
        // Paths are appended directly, so the server setting must end with a slash.
        String url = server() + "topics?app_id=" + Uri.encode(setting("app_id", R.string.jacapush_app_id));
        send(new Request.Builder().url(url).build(), Types.newParameterizedType(List.class, Topic.class), callback);
    }

    /** This device's subscriptions; a topic not listed is not subscribed. */
    public void getSubscriptions(Callback<List<Subscription>> callback) {
        String url = server() + "subscriptions?device_id=" + Uri.encode(getDeviceId());
        send(new Request.Builder().url(url).build(), Types.newParameterizedType(List.class, Subscription.class), callback);
    }

    /** Sends the update through WorkManager, which retries until the server takes it. */
    public void updateSubscriptions(SubscriptionUpdate update) {
        // The update goes through toWorkData, so it is queued work that is kept if the process
        // dies.
        WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(SubscriptionWorker.class).setInputData(update.toWorkData()).build());
    }

    private String setting(String key, int fallback) {
        String apis = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("apis", null);
        if (apis != null) {
            for (Api api : Api.fromJsonString(apis)) {
                // The first JACAPUSH API that has a value for the key wins. The stored config is
                // parsed again on every call, so a newly saved one applies at once.
                if (api._type == ApiType.JACAPUSH && api.getSettingString(key) != null) return api.getSettingString(key);
            }
        }
        return context.getString(fallback);
    }

    private String server() {
        return setting("server", R.string.jacapush_server);
    }

    private <T> Request post(String path, Class<T> type, T body) {
        return new Request.Builder().url(server() + path).post(RequestBody.create(moshi.adapter(type).toJson(body), JSON)).build();
    }

    private <T> void send(Request request, Type type, Callback<T> callback) {
        http.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.w(TAG, request.url() + " failed", e);
                // Callbacks always run on the main thread, with null on a network failure.
                if (callback != null) main.post(() -> callback.onResult(null));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // Closes the response even when parsing throws.
                try (Response r = response) {
                    Log.d(TAG, request.url() + ": " + response.code());
                    // The result is null when no type was given or the status is not 2xx. The body
                    // is parsed on OkHttp's thread, before posting.
                    T result = type != null && response.isSuccessful() ? moshi.<T>adapter(type).fromJson(response.body().source()) : null;
                    if (callback != null) main.post(() -> callback.onResult(result));
                }
            }
        });
    }

    /** Posts one SubscriptionUpdate to the push server. */
    public static class SubscriptionWorker extends Worker {
        public SubscriptionWorker(@NonNull Context context, @NonNull WorkerParameters params) {
            super(context, params);
        }

        @NonNull
        @Override
        public Result doWork() {
            SubscriptionUpdate update = SubscriptionUpdate.fromWorkData(getInputData());
            // Uses INSTANCE, whose context server() reads, so initialize must have run in this
            // process.
            try (Response response = INSTANCE.http.newCall(INSTANCE.post("subscriptions", SubscriptionUpdate.class, update)).execute()) {
                // Any non-2xx status, including 4xx, retries with WorkManager's backoff. doWork
                // never reports failure.
                return response.isSuccessful() ? Result.success() : Result.retry();
            } catch (IOException e) {
                return Result.retry();
            }
        }
    }
}
