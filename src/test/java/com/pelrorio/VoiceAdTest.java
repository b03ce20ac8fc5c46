/*
 * Tests three areas of the voice-ad code under Robolectric. The VASTVideoPlayer and VideoPlayer
 * tests swap each player's ExoPlayer for a dynamic proxy that reads position, duration and
 * playback state from the shared `exo` array and logs every call into `exoCalls`. The tests then
 * drive the player's own listener with synthetic events and check the resulting State sequence, or
 * the tracking paths that VastTrackingStandIn records. The PelrorioUtil tests feed AdmanEvents
 * straight in and collect each playAd answer into `answers`. The last test reaches a
 * package-private comparator through reflection.
 */
package com.pelrorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import androidx.media3.common.FlagSet;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.google.gson.JsonObject;
import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.player.IAudioPlayer.State;
import com.pelrorio.player.VideoPlayer;
import com.pelrorio.vast.VASTDispatcher;
import com.pelrorio.vast.VASTVideoPlayer;
import com.pelrorio.vast.model.VASTEvent;
import com.pelrorio.vast.model.VASTMedia;
import com.quavaren.wallaby.data.PelrorioSettings;
import com.quavaren.wallaby.util.PelrorioUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import standin.Host;
import standin.VastTrackingStandIn;

/** Voice ads: the VAST video player's tracking, the player's state rules, PelrorioUtil, the module order. */
@RunWith(RobolectricTestRunner.class)
public class VoiceAdTest {
    /**
     * Every tracking URL built below starts with this prefix, which is why assertTracked puts
     * "/vast/" in front of each expected name.
     */
    private static final String VAST = "http://127.0.0.1:18080/vast/";
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<VideoPlayer> players = new ArrayList<>();
    /** What the ExoPlayer under test reports: position and duration (ms), playback state. */
    private final long[] exo = {0, 10000, 1};
    /**
     * Each proxied call is logged as the method name plus its argument array, for example
     * "setPlayWhenReady[true]".
     */
    private final List<String> exoCalls = new ArrayList<>();

    @Before
    public void setUp() {
        Host.setUp();
        // The recorded calls live in a static list shared by every test, so it is emptied here;
        // otherwise assertTracked would also see the previous test's requests.
        VastTrackingStandIn.calls.clear();
    }

    @After
    public void tearDown() {
        // Every player made through withExo is disposed, and the looper is idled so that work
        // posted during disposal runs before the next test starts.
        for (VideoPlayer player : players) player.dispose();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- VASTVideoPlayer and VideoPlayer ----

    /** The player with its ExoPlayer replaced by one that reports `exo`, as media playing on a device would. */
    private <T extends VideoPlayer> T withExo(T player) {
        // The ExoPlayer built by the constructor is released before the field is replaced, so
        // nothing keeps holding it.
        player.exoPlayer.release();
        player.exoPlayer = (ExoPlayer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ExoPlayer.class}, (p, m, args) -> {
            exoCalls.add(m.getName() + (args == null ? "" : Arrays.toString(args)));
            // Only these three getters answer; every other method returns null. That is harmless
            // for void methods, but any unlisted method with a primitive return would fail while
            // unboxing.
            switch (m.getName()) {
                case "getCurrentPosition": return exo[0];
                case "getDuration": return exo[1];
                // The stored long is cast because getPlaybackState returns an int, and the proxy
                // must return a matching boxed type.
                case "getPlaybackState": return (int) exo[2];
                default: return null;
            }
        });
        players.add(player);
        return player;
    }

    /** ExoPlayer tells the player's listener of a playback state change (event 4) or an error (event 10). */
    private void exoReports(VideoPlayer player, int event, int playbackState) {
        // The state is written before the event is fired, so the listener reads the new value when
        // it asks the proxy for getPlaybackState. `player.new` binds the inner listener to this
        // player.
        exo[2] = playbackState;
        player.new PlayerEventListener().onEvents(player.exoPlayer, new Player.Events(new FlagSet.Builder().add(event).build()));
    }

    private static Map<Integer, List<String>> urls(String prefix, int... offsets) {
        // Maps each offset to a single URL, VAST + prefix + offset. For example, urls("p", 25)
        // maps 25 to the path ending "p25".
        Map<Integer, List<String>> map = new HashMap<>();
        for (int offset : offsets) map.put(offset, Collections.singletonList(VAST + prefix + offset));
        return map;
    }

    private VASTVideoPlayer vastPlayer(boolean autoplay) {
        Map<VASTEvent, List<String>> events = new EnumMap<>(VASTEvent.class);
        // Each VASTEvent gets one URL ending in "?ad=7", so a sent event shows up as a name such
        // as "start?ad=7".
        for (VASTEvent event : VASTEvent.values()) events.put(event, Collections.singletonList(VAST + event + "?ad=7"));
        // The second map holds whole seconds 1 to 5 and the third holds percents 1, 25, 26 and 50,
        // as the catch-up test's trace shows.
        VASTDispatcher dispatcher = new VASTDispatcher(events, urls("s", 1, 2, 3, 4, 5), urls("p", 1, 25, 26, 50));
        return withExo(new VASTVideoPlayer(app, media(), media(), dispatcher, autoplay, null, null, null));
    }

    private static VASTMedia media() {
        VASTMedia media = new VASTMedia();
        media.url = "http://127.0.0.1:18080/stream/ad.mp4";
        return media;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds 50 ms apart, about 20 s in all. The main looper is idled each round
        // because the tracking calls arrive asynchronously. On timeout, the message lists the
        // calls seen so far.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out: " + VastTrackingStandIn.calls, condition.getAsBoolean());
    }

    /** Waits for the tracking calls, lets any stray one arrive, and compares them in sorted order. */
    private static void assertTracked(String... expected) throws InterruptedException {
        waitFor(() -> VastTrackingStandIn.calls.size() >= expected.length);
        // This pause lets a stray extra call arrive, so assertEquals catches it instead of passing
        // as soon as the count is first reached.
        Thread.sleep(300);
        List<String> calls = new ArrayList<>(VastTrackingStandIn.calls);
        // Both lists are sorted because the requests can complete in any order.
        Collections.sort(calls);
        List<String> want = new ArrayList<>();
        for (String path : expected) want.add("/vast/" + path);
        Collections.sort(want);
        assertEquals(want, calls);
    }

    @Test
    public void vastPlayerTracksStartPauseResumeCompleteAndError() throws InterruptedException {
        VASTVideoPlayer player = vastPlayer(true);
        exoReports(player, Player.EVENT_PLAYBACK_STATE_CHANGED, Player.STATE_READY); // autoplay: READY, then PLAYING
        assertEquals(State.PLAYING, player.getState());
        // Each of these sends one tracking call, pause and then resume.
        player.pause();
        player.resume();
        exoReports(player, Player.EVENT_PLAYBACK_STATE_CHANGED, Player.STATE_ENDED);
        assertEquals(State.STOPPED, player.getState());
        // An error reported after completion still moves the state to ERROR and sends the error
        // URL.
        exoReports(player, Player.EVENT_PLAYER_ERROR, Player.STATE_IDLE);
        assertEquals(State.ERROR, player.getState());
        assertTracked("impression?ad=7", "start?ad=7", "pause?ad=7", "resume?ad=7", "complete?ad=7", "error?ad=7");
    }

    @Test
    public void vastPlayerCatchesUpOnEverySecondAndPercentPassedOnce() throws InterruptedException {
        // Without autoplay, READY alone sends nothing; play() is what produces impression and
        // start.
        VASTVideoPlayer player = vastPlayer(false);
        exoReports(player, Player.EVENT_PLAYBACK_STATE_CHANGED, Player.STATE_READY);
        player.play();
        assertTracked("impression?ad=7", "start?ad=7");
        exo[0] = 2500; // the progress timer's next ticks see 2.5 s of 10 s
        // Six calls are impression, start, s1, s2, p1 and p25: 2.5 s passes seconds 1 and 2, and
        // 2.5 of 10 s is 25%, which passes percents 1 and 25.
        waitFor(() -> VastTrackingStandIn.calls.size() >= 6);
        // The next tick jumps to 52%, so seconds 3, 4 and 5 and percents 26 and 50 are all caught
        // up in one go. The final list shows each one is sent once, none twice.
        exo[0] = 5200;
        assertTracked("impression?ad=7", "start?ad=7", "s1", "s2", "p1", "p25", "s3", "s4", "s5", "p26", "p50");
    }

    @Test
    public void vastPlayerSendsNothingWhileDispatchIsOffNorReplaysLater() throws InterruptedException {
        VASTVideoPlayer player = vastPlayer(false);
        player.setDispatchEnabled(false);
        exoReports(player, Player.EVENT_PLAYBACK_STATE_CHANGED, Player.STATE_READY);
        player.play();
        exo[0] = 3000;
        // positionValue reaching 3 shows that progress ticks went on while dispatch was off.
        waitFor(() -> player.positionValue == 3);
        player.pause();
        player.setDispatchEnabled(true);
        player.resume(); // its immediate progress tick is still at 3 s: seconds 1..3 stay unsent
        // Only resume is sent. The impression, start and seconds 1 to 3 that passed while dispatch
        // was off are never replayed.
        assertTracked("resume?ad=7");
    }

    @Test
    public void videoPlayerPlaysOnlyFromReadyOrPausedAndStopsOnlyFromPlayingOrPaused() {
        VideoPlayer player = withExo(new VideoPlayer(app, null, null, false, null, null, null));
        List<State> states = new ArrayList<>();
        player.stateListener = states::add;
        // While BUFFERING, the play and stop calls that follow change nothing.
        exoReports(player, Player.EVENT_PLAYBACK_STATE_CHANGED, Player.STATE_BUFFERING);
        player.play();
        player.stop();
        // From READY, stop and pause are ignored and play gives PLAYING; the second play is
        // ignored. Then pause gives PAUSED and stop gives STOPPED, after which play and pause are
        // ignored.
        exoReports(player, Player.EVENT_PLAYBACK_STATE_CHANGED, Player.STATE_READY);
        player.stop();
        player.pause();
        player.play();
        player.play();
        player.pause();
        player.stop();
        player.play();
        player.pause();
        assertEquals(Arrays.asList(State.BUFFERING, State.READY, State.PLAYING, State.PAUSED, State.STOPPED), states);
        // Only the calls that change playback are kept: one setPlayWhenReady per accepted play or
        // pause, and one stop.
        exoCalls.removeIf(call -> !call.startsWith("setPlayWhenReady") && !call.equals("stop"));
        assertEquals(Arrays.asList("setPlayWhenReady[true]", "setPlayWhenReady[false]", "stop"), exoCalls);
    }

    @Test
    public void videoPlayerPlaysOnAfterAStallAndItsOwnStopIsNoError() {
        VideoPlayer player = withExo(new VideoPlayer(app, media(), media(), false, null, null, null));
        List<State> states = new ArrayList<>();
        player.stateListener = states::add;
        exoReports(player, Player.EVENT_PLAYBACK_STATE_CHANGED, Player.STATE_READY);
        player.play();
        exoReports(player, Player.EVENT_PLAYBACK_STATE_CHANGED, Player.STATE_BUFFERING); // the network stalls
        // READY after a stall while playing returns to PLAYING, not READY, because play was
        // already requested.
        exoReports(player, Player.EVENT_PLAYBACK_STATE_CHANGED, Player.STATE_READY);
        player.pause();
        player.play();
        player.stop();
        // The IDLE that follows the player's own stop leaves STOPPED as the last state rather than
        // reporting ERROR.
        exoReports(player, Player.EVENT_PLAYBACK_STATE_CHANGED, Player.STATE_IDLE); // ExoPlayer after stop()
        assertEquals(Arrays.asList(State.READY, State.PLAYING, State.BUFFERING, State.PLAYING, State.PAUSED, State.PLAYING,
                State.STOPPED), states);
    }

    @Test
    public void videoPlayerDisposedBeforeItsDelayedPrepareStaysUnprepared() {
        // This player skips withExo, so it keeps its real ExoPlayer and is disposed here rather
        // than in tearDown.
        VideoPlayer player = new VideoPlayer(app, media(), media(), false, null, null, null);
        player.dispose();
        // Advancing the looper clock by 2 s runs any delayed task. A null state shows that the
        // prepare never set one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(player.getState());
    }

    // ---- PelrorioUtil ----

    private final List<Boolean> answers = new ArrayList<>();

    private PelrorioUtil pelrorio(String siteId) {
        // Each playAd answer goes into `answers` through the callback.
        PelrorioUtil util = new PelrorioUtil(app, true, answers::add);
        JsonObject settings = new JsonObject();
        // Leaving out siteID means no Adman is made, which the no-Adman tests rely on.
        if (siteId != null) settings.addProperty("siteID", siteId);
        settings.addProperty("playerID", "2");
        util.setSettings(new PelrorioSettings(settings, 3));
        return util;
    }

    private static void event(PelrorioUtil util, AdmanEvent.Type type) {
        // Delivers the event as though Adman had sent it.
        util.onAdmanEvent(new AdmanEvent(type));
    }

    @Test
    public void playAdAnswersNoAdAtOnceWithoutAnAdman() {
        pelrorio(null).playAd(); // a missing site id leaves no Adman
        PelrorioUtil util = pelrorio("1");
        // After onDestroy there is no Adman, so the next playAd also answers false at once.
        util.onDestroy();
        util.playAd();
        assertEquals(Arrays.asList(false, false), answers);
    }

    @Test
    public void playAdAnswersByTheEventThatMadeTheAdReady() {
        PelrorioUtil util = pelrorio("1"); // the ad service answers its load with no ad
        util.playAd();
        assertEquals(Arrays.asList(false), answers);

        // Once READY_SHOWN has arrived, playAd answers true straight away.
        event(util, AdmanEvent.Type.READY_SHOWN);
        util.playAd();
        assertEquals(Arrays.asList(false, true), answers);

        event(util, AdmanEvent.Type.READY); // played until the ad service says COMPLETED
        util.playAd();
        // STARTED gives no answer yet; only COMPLETED does.
        event(util, AdmanEvent.Type.STARTED);
        assertEquals(Arrays.asList(false, true), answers);
        event(util, AdmanEvent.Type.COMPLETED);
        assertEquals(Arrays.asList(false, true, true), answers);
    }

    @Test
    public void playAdBeforeTheAdIsReadyWaitsForIt() {
        PelrorioUtil util = pelrorio("1");
        event(util, AdmanEvent.Type.FAILED);
        util.playAd();
        // PREPARE does not answer a play that is waiting.
        event(util, AdmanEvent.Type.PREPARE);
        assertEquals(Collections.emptyList(), answers);
        event(util, AdmanEvent.Type.READY_SHOWN);
        assertEquals(Arrays.asList(true), answers);
        event(util, AdmanEvent.Type.READY_SHOWN); // played once only
        assertEquals(Arrays.asList(true), answers);
    }

    @Test
    public void focusLossDropsTheAdAndLoadsAnother() {
        PelrorioUtil util = pelrorio("1");
        event(util, AdmanEvent.Type.FAILED);
        util.playAd();
        // A transient loss leaves the waiting play unanswered.
        util.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(Collections.emptyList(), answers);
        util.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS); // the new load answers no ad to the waiting play
        assertEquals(Arrays.asList(false), answers);
        // This checks only that focus loss throws nothing when there is no Adman.
        pelrorio(null).onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS); // settings that made no Adman
    }

    // ---- ModuleViewComparator (package-private in the SDK) ----

    @SuppressWarnings("unchecked")
    @Test
    public void moduleViewsSortHighestPriorityFirstAndKeepTies() throws Exception {
        // ModuleView is a nested class with a no-argument constructor that is not public, hence
        // the setAccessible call.
        Constructor<?> view = Class.forName("com.pelrorio.adman.variable.SwitchingAdmanView$ModuleView").getDeclaredConstructor();
        view.setAccessible(true);
        Field priority = view.getDeclaringClass().getDeclaredField("priority");
        priority.setAccessible(true);
        HashMap<String, Object> views = new HashMap<>();
        String[] keys = {"low", "high", "tie"};
        int[] priorities = {2, 5, 2};
        for (int i = 0; i < keys.length; i++) {
            Object moduleView = view.newInstance();
            priority.setInt(moduleView, priorities[i]);
            views.put(keys[i], moduleView);
        }
        // The comparator is built over the map from key to view and orders keys by their views'
        // priority.
        Constructor<?> comparator = Class.forName("com.pelrorio.adman.variable.ModuleViewComparator").getConstructor(HashMap.class);
        comparator.setAccessible(true);
        // A TreeSet treats a comparison of 0 as a duplicate. So if equal priorities compared as 0,
        // "tie" would be dropped beside "low"; getting all three keys back shows that ties are
        // kept.
        TreeSet<String> order = new TreeSet<>((Comparator<String>) comparator.newInstance(views));
        order.addAll(Arrays.asList(keys));
        assertEquals(Arrays.asList("high", "low", "tie"), new ArrayList<>(order));
    }
}
