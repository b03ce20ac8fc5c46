/*
 * Static helpers that build a Volley RequestQueue whose network layer is an OkHttpClient, and that
 * hold one bitmap cache for the whole process. newOkHttpRequestQueue wraps the client in
 * OkHttpStack, which BasicNetwork calls for each request the disk cache can't answer. The stack
 * turns the Volley request into an OkHttp call and turns the reply back into Volley's
 * HttpResponse. getSharedImageCache creates the cache on first use and hands that same instance to
 * every later caller, guarded by the class lock.
 */
package com.quavaren.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Volley set up over the app's OkHttpClient, and the process-wide image cache. */
public final class QuavaRenVolley {

    /**
     * Created once by getSharedImageCache and only read or written under the class lock.
     */
    private static ImageLoader.ImageCache sImageCache;

    private QuavaRenVolley() {
    }

    /** A started queue that sends through the client (so its interceptors apply), cached on disk. */
    public static RequestQueue newOkHttpRequestQueue(Context context, OkHttpClient client) {
        RequestQueue queue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
                new BasicNetwork(new OkHttpStack(client)));
        // Requests are dispatched only after start, which launches Volley's cache and network
        // threads.
        queue.start();
        return queue;
    }

    /** The shared bitmap cache: an LruCache of an eighth of the heap. */
    public static synchronized ImageLoader.ImageCache getSharedImageCache() {
        if (sImageCache == null) {
            // The limit is in bytes because sizeOf reports byte counts. Example: a 256 MB heap
            // gives 32 MB, which holds about four 1080x1920 ARGB_8888 bitmaps of about 8 MB each.
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
            sImageCache = new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            };
        }
        return sImageCache;
    }

    static final class OkHttpStack extends BaseHttpStack {
        /** Volley's method codes 0 to 7, as HTTP methods. */
        private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE", "PATCH"};
        private final OkHttpClient _client;

        OkHttpStack(OkHttpClient client) {
            _client = client;
        }

        @Override
        public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
                throws IOException, AuthFailureError {
            okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());
            // Request headers go in first and BasicNetwork's additionalHeaders (cache validators)
            // second; header() replaces, so on a name clash the additional value wins.
            for (Map.Entry<String, String> h : request.getHeaders().entrySet()) builder.header(h.getKey(), h.getValue());
            for (Map.Entry<String, String> h : additionalHeaders.entrySet()) builder.header(h.getKey(), h.getValue());
            byte[] body = request.getBody();
            // DEPRECATED_GET_OR_POST is -1 and can't index METHODS, so it becomes POST only when a
            // body exists. Codes 0 to 7 index the array directly.
            String method = request.getMethod() == Request.Method.DEPRECATED_GET_OR_POST
                    ? (body == null ? "GET" : "POST") : METHODS[request.getMethod()];
            // OkHttp rejects a null body for POST, PUT and PATCH, so an empty array is sent
            // instead. GET and HEAD must carry none, so their null body is kept.
            if (body == null && (method.equals("POST") || method.equals("PUT") || method.equals("PATCH"))) body = new byte[0];
            // getBodyContentType supplies the media type, for example
            // "application/x-www-form-urlencoded; charset=UTF-8" for a plain Volley Request.
            builder.method(method, body == null ? null : RequestBody.create(body, MediaType.parse(request.getBodyContentType())));
            int timeout = request.getTimeoutMs();
            // newBuilder shares the original client's connection pool and interceptors, so only
            // the timeouts differ. Connect, read and write each get the request's full timeout.
            OkHttpClient client = _client.newBuilder().connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(timeout, TimeUnit.MILLISECONDS).writeTimeout(timeout, TimeUnit.MILLISECONDS).build();
            Response response = client.newCall(builder.build()).execute();
            List<Header> headers = new ArrayList<>();
            for (int i = 0; i < response.headers().size(); i++) {
                headers.add(new Header(response.headers().name(i), response.headers().value(i)));
            }
            ResponseBody responseBody = response.body();
            if (responseBody == null) return new HttpResponse(response.code(), headers);
            // contentLength is -1 when unknown. The body stream is passed on open, for
            // BasicNetwork to read.
            return new HttpResponse(response.code(), headers, (int) responseBody.contentLength(), responseBody.byteStream());
        }

    }
}
