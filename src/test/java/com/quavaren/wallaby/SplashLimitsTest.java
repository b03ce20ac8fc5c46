/*
 * Checks when the activity launches SplashAdActivity, counting such launches in its queue of
 * started activities. setUp starts on a cellular network and expects exactly one splash from the
 * first start. Tests age the stored "splash_ad_timestamp" by moving it back, then trigger a new
 * check, either by pause and resume or by passing an edited config to onResponse. Each count
 * empties the queue, so each result counts only the launches since the last count.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.ui.SplashAdActivity;
import com.sagacom.lazer1033.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import standin.Host;
import standin.WallabyStandIn;

/** When checkSplashAd lets a splash start (30-minute floor, limitHours, once per launch, Wi-Fi only). */
@RunWith(RobolectricTestRunner.class)
public class SplashLimitsTest {
    /**
     * One minute in milliseconds, used to move the stored timestamp back.
     */
    private static final long MINUTE = 60 * 1000L;
    /**
     * Kept so resume() can pause and resume the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws InterruptedException {
        Host.setUp();
        WallabyStandIn.reset();
        // The network is set before the activity is built, so the first check already sees
        // cellular.
        network(NetworkCapabilities.TRANSPORT_CELLULAR);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        for (int i = 0; i < 400 && activity.get_appConfig() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        assertEquals("the sample (limitHours 0) shows on first start", 1, splashes());
    }

    /**
     * Gives the active network internet access. Only Wi-Fi also gets NOT_METERED, so a cellular
     * network counts as metered.
     */
    private void network(int transport) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (transport == NetworkCapabilities.TRANSPORT_WIFI) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** SplashAdActivity launches since the last call. */
    private int splashes() {
        // Empties the whole queue of started activities and counts only the SplashAdActivity
        // launches; other launches are dropped.
        int n = 0;
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && SplashAdActivity.class.getName().equals(i.getComponent().getClassName())) n++;
        }
        return n;
    }

    /** Makes the last splash {@code minutes} older than the one just stored. */
    private void lastSplashAgo(long minutes) {
        // A splash must already have been stored. Moving it back 31 minutes, for example,
        // subtracts 1,860,000 ms, and commit writes it synchronously.
        long last = prefs.getLong("splash_ad_timestamp", 0);
        assertTrue(last > 0);
        prefs.edit().putLong("splash_ad_timestamp", last - minutes * MINUTE).commit();
    }

    /** Returning to the app: onResume checks again. */
    private int resume() {
        // Pausing and resuming runs the check in onResume again.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        return splashes();
    }

    /** A new config from the server with these splash limits: onResponse checks again. */
    private int config(int limitHours, boolean wifiOnly) {
        // Edits limitHours and isWifiOnly under settings.splashAd on a deep copy, and the check
        // runs again when the copy is loaded.
        JsonObject json = activity.get_appConfig()._json.deepCopy();
        JsonObject ad = json.getAsJsonObject("settings").getAsJsonObject("splashAd");
        ad.addProperty("limitHours", limitHours);
        ad.addProperty("isWifiOnly", wifiOnly);
        activity.onResponse(new AppConfig(json.toString()));
        shadowOf(Looper.getMainLooper()).idle();
        return splashes();
    }

    @Test
    public void floorHoursNeverAndWifiOnly() {
        // The splash from setUp was just stored, so a resume within 30 minutes shows none.
        assertEquals("within the 30-minute floor", 0, resume());
        lastSplashAgo(31);
        // Thirty-one minutes is past the floor, and limitHours 0 adds no limit, so one splash
        // shows and its time is stored.
        assertEquals("limitHours 0: only the floor", 1, resume());

        lastSplashAgo(60);
        // With limitHours 2, a splash one hour old blocks a new one.
        assertEquals("limitHours 2, one hour on", 0, config(2, false));
        lastSplashAgo(121);
        // A splash 121 minutes old is past the two-hour limit, so one shows.
        assertEquals("limitHours 2, two hours on", 1, resume());

        lastSplashAgo(24 * 60);
        // A negative limit such as -2 never shows a splash, even a day after the last one.
        assertEquals("limitHours -2: never", 0, config(-2, false));

        lastSplashAgo(31);
        // A splash 31 minutes old would pass the floor, but isWifiOnly blocks it on the metered
        // cellular network.
        assertEquals("Wi-Fi only, on a metered cell network", 0, config(0, true));
        network(NetworkCapabilities.TRANSPORT_WIFI);
        // The resume keeps the config of 0 hours and Wi-Fi only; once on Wi-Fi the splash shows.
        assertEquals("Wi-Fi only, on Wi-Fi", 1, resume());
    }

    @Test
    public void limitMinusOneShowsOncePerLaunch() {
        lastSplashAgo(31);
        // The splash shown in setUp under limitHours 0 does not count, so the first check with -1
        // in this launch still shows one.
        assertEquals("first -1 check of a fresh launch", 1, config(-1, false));
        lastSplashAgo(24 * 60);
        // Even a day later, a second check in the same launch shows nothing under -1.
        assertEquals("second start in the same launch", 0, resume());
    }
}
