/*
 * Tests several small pieces one by one: TritonAd's JSON round trip and equality, two OkHttp
 * interceptors, Firebase's ComponentMonitor, a helper class, the Parcel and work-data round trips
 * of the push models, and two MainCommonActivity helpers. The interceptor tests run either against
 * an in-process chain that never reaches the network or against a local HttpServer on a free port.
 * Each test sets up its own objects after Host.setUp.
 */
package com.quavaren.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.tracing.ComponentMonitor;
import com.quavaren.wallaby.MainCommonActivityClickListener;
import com.quavaren.wallaby.MainCommonActivityTitleFormatter;
import com.quavaren.media.interceptors.CacheRedirectsInterceptor;
import com.quavaren.media.interceptors.ConfirmContentLengthInterceptor;
import com.quavaren.push.model.Message;
import com.quavaren.push.model.Subscription;
import com.quavaren.push.model.SubscriptionUpdate;
import com.sagacom.lazer1033.MainActivity;
import com.sagacom.lazer1033.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

import j$.com.android.tools.r8.a;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import standin.Host;
import standin.WallabyStandIn;

@RunWith(RobolectricTestRunner.class)
public class SmallPiecesTest {
    @Before
    public void setUp() {
        Host.setUp();
    }

    private static Bundle cuePoint(String title) {
        // The cue holds an int, a double and a string, so equality is tested across several value
        // types.
        Bundle cue = new Bundle();
        cue.putInt("ad_id", 7);
        cue.putDouble("length", 30.5);
        cue.putString("title", title);
        return cue;
    }

    @Test
    public void tritonAdSurvivesJsonAndComparesByCuePoint() throws Exception {
        TritonAd ad = new TritonAd(cuePoint("Spot"), new Date(1000), "Station", 2);
        // The ad is rebuilt from its own JSON. Equal hash codes then show that the round trip
        // keeps every field equality uses.
        TritonAd back = new TritonAd(ad.toJson());
        assertEquals(ad, back);
        assertEquals(ad.hashCode(), back.hashCode());
        assertEquals(1000, back.getPlayedAt().getTime());
        assertEquals("Station", back.getStreamName());
        assertEquals(2, back.getStreamId());
        // Differing only in the cue's title makes the two ads unequal.
        assertNotEquals(ad, new TritonAd(cuePoint("Other"), new Date(1000), "Station", 2));
        Bundle one = cuePoint("Spot"), two = cuePoint("Spot");
        one.putBundle("extra", cuePoint("Nested"));
        two.putBundle("extra", cuePoint("Nested"));
        // Equal nested bundles with different played-at times still compare equal: equality
        // follows the cue point's content into nested bundles and ignores the play time.
        assertEquals(new TritonAd(one, new Date(1), "Station", 2), new TritonAd(two, new Date(2), "Station", 2));
    }

    private static Response bodyOf(String content, long declaredLength) throws IOException {
        // The body holds `content` but claims declaredLength bytes, so the two can be made to
        // disagree.
        ResponseBody body = new ResponseBody() {
            private final Buffer buffer = new Buffer().writeUtf8(content);

            public MediaType contentType() { return null; }

            public long contentLength() { return declaredLength; }

            public BufferedSource source() { return buffer; }
        };
        // Interceptors run in the order they are added, so ConfirmContentLengthInterceptor wraps
        // the response from the second one. The second builds a 200 itself and never calls
        // proceed, so no network is reached.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new ConfirmContentLengthInterceptor())
                .addInterceptor(chain -> new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                        .code(200).message("OK").body(body).build()).build();
        return client.newCall(new Request.Builder().url("http://127.0.0.1:18080/media").build()).execute();
    }

    @Test
    public void confirmContentLengthFailsAShortBody() throws IOException {
        // "abc" against a declared 10 fails on read with IOException, while exactly 10 bytes read
        // through unchanged.
        assertThrows(IOException.class, () -> bodyOf("abc", 10).body().string());
        assertEquals("abcdefghij", bodyOf("abcdefghij", 10).body().string());
    }

    @Test
    public void cacheRedirectsSendsTheSecondRequestToTheTarget() throws IOException {
        // Synchronized because the HttpServer handler runs on the server's own threads.
        List<String> paths = Collections.synchronizedList(new ArrayList<>());
        // Port 0 lets the system choose a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            if (exchange.getRequestURI().getPath().equals("/old")) exchange.getResponseHeaders().set("Location", "/new");
            // Only /old redirects, with a relative Location of /new. A length of -1 sends no body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/old") ? 302 : 200, -1);
            exchange.close();
        });
        server.start();
        try {
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new CacheRedirectsInterceptor()).build();
            Request request = new Request.Builder().url("http://127.0.0.1:" + server.getAddress().getPort() + "/old").build();
            // The first call follows the redirect normally, so the server sees /old and then /new.
            client.newCall(request).execute().close();
            // The same request made again goes straight to /new, which shows the redirect was
            // remembered.
            client.newCall(request).execute().close();
            assertEquals(Arrays.asList("/old", "/new", "/new"), paths);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void componentMonitorWrapsNamedComponentsOnly() {
        Component<String> named = Component.builder(String.class).name("named").factory(c -> "made").build();
        Component<Integer> unnamed = Component.builder(Integer.class).factory(c -> 1).build();
        List<Component<?>> out = new ComponentMonitor().processRegistrar(() -> Arrays.asList(named, unnamed));
        // The named component's factory is replaced by a wrapper.
        assertNotSame(named.getFactory(), out.get(0).getFactory());
        // Every method of this container returns null, which is enough because the factory under
        // test ignores its container.
        ComponentContainer container = (ComponentContainer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ComponentContainer.class}, (p, m, args) -> null);
        // The wrapper still delegates to the original factory and keeps the provided interfaces.
        assertEquals("made", out.get(0).getFactory().create(container));
        assertEquals(named.getProvidedInterfaces(), out.get(0).getProvidedInterfaces());
        // A component with no name is passed back as the same object.
        assertSame(unnamed, out.get(1));
    }

    @Test
    public void r8HelpersKeepOverflowFloorAndOrderRules() {
        assertThrows(ArithmeticException.class, () -> a.e(Long.MAX_VALUE, 1));
        assertThrows(ArithmeticException.class, () -> a.l(Long.MIN_VALUE, 1));
        assertThrows(ArithmeticException.class, () -> a.k(Long.MIN_VALUE, -1));
        assertEquals(6, a.k(2, 3));
        assertEquals(2, a.i(-7, 3));
        assertEquals(-3, a.j(-7, 3));
        assertEquals(-2, a.j(-6, 3));
        List<String> calls = new ArrayList<>();
        a.c(v -> calls.add("first " + v), v -> calls.add("second " + v)).accept(5);
        a.a((x, y) -> calls.add("one"), (x, y) -> calls.add("two")).accept("x", "y");
        assertEquals(Arrays.asList("first 5", "second 5", "one", "two"), calls);
        assertThrows(NullPointerException.class, () -> a.g(new Object[]{"a", null}));
    }

    @Test
    public void messageSurvivesAParcelAndUpdateSurvivesWorkData() {
        Message message = new Message("m1", "Hello", null, "http://127.0.0.1/image.png");
        Parcel parcel = Parcel.obtain();
        message.writeToParcel(parcel, 0);
        // Rewinding to 0 lets CREATOR read what was just written; without it, reading would start
        // at the end.
        parcel.setDataPosition(0);
        assertEquals(message, Message.CREATOR.createFromParcel(parcel));
        SubscriptionUpdate update = new SubscriptionUpdate("device", Arrays.asList(new Subscription("news", true), new Subscription("contests", false)));
        // The round through work data keeps the device and both subscriptions, including the one
        // whose flag is false.
        assertEquals(update, SubscriptionUpdate.fromWorkData(update.toWorkData()));
    }

    @Test
    public void helperClickListenerTogglesTheDrawerAndTitleFormatterCapitalises() throws InterruptedException {
        WallabyStandIn.reset();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The config loads asynchronously, so this polls up to 400 times 50 ms apart until it is
        // set.
        for (int i = 0; i < 400 && activity.get_appConfig() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull(activity.get_appConfig());
        DrawerLayout drawer = activity.binding.getDrawerLayout();
        MainCommonActivityClickListener toggle = new MainCommonActivityClickListener(activity, 2);
        boolean[] open = new boolean[3];
        for (int i = 0; i < open.length; i++) {
            if (i == 1) activity.set_isRegistrationLoginActive(true); // during login it closes but does not open
            toggle.onClick(activity.binding.getToolbar());
            // Advancing the clock runs the drawer's delayed animation steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            drawer.computeScroll(); // the next frame: the drawer's slide settles
            shadowOf(Looper.getMainLooper()).idle();
            open[i] = drawer.isDrawerOpen(GravityCompat.START);
        }
        // The first click opens the drawer. With login active, the second click closes it and the
        // third cannot open it again.
        assertTrue(Arrays.toString(open), Arrays.equals(new boolean[]{true, false, false}, open));

        // Only one format resource is given, so the Random has a single choice.
        MainCommonActivityTitleFormatter titles = new MainCommonActivityTitleFormatter(activity, "Station", new int[]{R.string.action_example_1_format}, new Random());
        // The double space is collapsed, the words are capitalised and the station name comes
        // after "on".
        assertEquals("Hey Google, Play The Top Hits on Station", titles.apply("play the top  hits"));
        // As the assertion shows, "app" is handled on its own and becomes an "open" phrase with
        // the station name.
        assertEquals("Hey Google, open Station", titles.apply("app"));
    }
}
