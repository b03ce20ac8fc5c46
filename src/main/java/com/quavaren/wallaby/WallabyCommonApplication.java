/*
 * Application base class that, at launch, sets up push messaging from a stored preference and,
 * when a resource flag allows, starts Mobile Ads initialization on its own thread. It lazily
 * builds and then reuses one OkHttpClient, one Volley RequestQueue built on that client, and one
 * image loader built on that queue, so the first getImageLoader call can create the whole chain.
 * It also holds advertising ID info set from outside and reads and writes the push-enabled
 * preference, while subclasses decide the push provider through initializePush.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.quavaren.media.companion.MediaFeatureProvider;
import com.quavaren.volley.CacheImageLoader;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.FeedItem;
import com.sagacom.lazer1033.R;

import java.util.ArrayList;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public abstract class WallabyCommonApplication extends MultiDexApplication implements PushManagerInterface, AdvertisingIdInterface, VolleyProvider, MediaFeatureProvider {

    public AppConfig appConfig;
    public ArrayList<FeedItem> _audioRssFeedItems;
    public CacheImageLoader _imageLoader;
    public RequestQueue _requestQueue;
    /**
     * Starts as NONE and is replaced in onCreate by whatever initializePush returns.
     */
    public PushProvider _pushProvider = PushProvider.NONE;
    public OkHttpClient okHttpClient;

    public AdvertisingIdClient.Info _advertisingIdInfo;

    public boolean _freshLaunch = true;

    @Override
    public final void onCreate() {
        super.onCreate();

        Log.d("WallabyApplication", "onCreate");

        // Reads the same "settings" key that isPushMessagingEnabled reads, defaulting to true when
        // the key was never written, so a fresh install starts with push on.
        _pushProvider = initializePush(getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("com.quavaren.wallaby.PUSH_MESSAGING_ENABLED", true));

        if (getResources().getBoolean(R.bool.settings_initialize_mobile_ads)) {
            // Runs on a new thread so onCreate returns without waiting for initialization; the
            // listener ignores the result.
            new Thread(() -> MobileAds.initialize(this, new MobileAdsInitializationListener())).start();
        }
    }

    /**
     * Initialize the push provider for the platform the app is running on.
     * @return The {@link com.quavaren.wallaby.PushProvider}
     */
    public abstract PushProvider initializePush(boolean pushEnabled);

    // <editor-fold defaultstate="collapsed" desc="Advertising ID">
    @Override
    public final String getAdvertisingId()
    {
        // Returns null when no info has been set yet or the user has limited ad tracking, so
        // callers get an ID only when both checks pass.
        return _advertisingIdInfo != null && !_advertisingIdInfo.isLimitAdTrackingEnabled()
            ? _advertisingIdInfo.getId()
            : null;
    }

    @Override
    public final void setAdvertisingIdInfo(AdvertisingIdClient.Info info) { this._advertisingIdInfo = info; }
    // </editor-fold>

    @Override
    public final ImageLoader getImageLoader() {
        // Built on first call; calling this also creates the request queue and OkHttp client if
        // they do not exist yet.
        if (_imageLoader == null) _imageLoader = new CacheImageLoader(getRequestQueue(), QuavaRenVolley.getSharedImageCache());
        return _imageLoader;
    }

    public final OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            PackageInfo packageInfo;
            String packageName = getPackageName();
            try {
                packageInfo = getPackageManager().getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                // The app's own package is looked up, so a missing name is treated as
                // unrecoverable rather than returned.
                throw new RuntimeException(e);
            }
            // Format is app name/versionName, library name/formatted library version, then Android
            // release, device model and build ID in parentheses.
            String userAgent = String.format(Locale.US, "%s/%s %s/%s (Android %s; %s Build/%s)",
                    getString(R.string.app_name),
                    packageInfo.versionName,
                    getString(R.string.wallaby_library_name),
                    getString(R.string.wallaby_library_version_format, getString(R.string.wallaby_version_code)),
                    Build.VERSION.RELEASE,
                    Build.MODEL,
                    Build.ID);
            OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();
            Interceptor userAgentInterceptor = chain -> {
                Request original = chain.request();
                // header replaces any User-Agent already on the request, so every call through
                // this client sends the same value.
                Request request = original.newBuilder()
                        .header("User-Agent", userAgent)
                        .build();
                return chain.proceed(request);
            };
            okBuilder.addInterceptor(userAgentInterceptor);
            okHttpClient = okBuilder.build();
        }
        return okHttpClient;
    }

    @Override
    public final RequestQueue getRequestQueue() {
        if (_requestQueue == null) {
            // Uses getOkHttpClient so Volley traffic carries the same User-Agent header.
            _requestQueue = QuavaRenVolley.newOkHttpRequestQueue(this, getOkHttpClient());
        }
        return _requestQueue;
    }

    @Override
    public final PushProvider getPushMessagingProvider() {
        return _pushProvider;
    }

    @Override
    public final boolean isPushMessagingEnabled() {
        return getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("com.quavaren.wallaby.PUSH_MESSAGING_ENABLED", true);
    }

    @Override
    public void setPushMessagingEnabled(boolean enabled) {
        // apply writes asynchronously and does not touch _pushProvider; onCreate reads the new
        // value on the next launch.
        getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putBoolean("com.quavaren.wallaby.PUSH_MESSAGING_ENABLED", enabled).apply();
    }

}
