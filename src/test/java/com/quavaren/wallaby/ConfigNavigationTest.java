/*
 * Runs MainActivity against configs from WallabyStandIn and reads back what the app built from
 * each, or which dialog it showed instead. start() launches through the shared controller and
 * waits either for get_appConfig() or for the fragment tagged "alert"; the static helpers read the
 * screen back, with menuRows rendering each adapter row, tap clicking a row by its label and shown
 * looking inside the home FeatureContainerFragment. Tests change static WallabyStandIn fields
 * before start to pick a config variant, take the server down or expect another secret. Later
 * links and configs reach the running activity through controller, newIntent or onResponse.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.jacobsmedia.view.AlertDialogFragment;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.sagacom.lazer1033.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Host;
import standin.WallabyStandIn;

/** The config from the stand-in builds the screen; menu taps, jav4- links, status dialogs, offline cache. */
@RunWith(RobolectricTestRunner.class)
public class ConfigNavigationTest {
    /**
     * Holds the last activity started so tests can send it new intents or destroy it; each start()
     * replaces it.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        // After this reset each test changes only the WallabyStandIn fields it needs: variant,
        // down or expectedSecret.
        Host.setUp();
        WallabyStandIn.reset();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of 25 ms, about 10 seconds; idle() runs only tasks already due and
        // does not move the looper clock, so delayed tasks stay pending.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // One more idle after the loop runs what the last background result posted, so the UI has
        // settled even when the condition turned true off the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static Intent link(String link) {
        // An explicit ACTION_VIEW intent to MainActivity carrying the URI, the way a jav4- link is
        // delivered to the app.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link), RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    /** Starts the launcher and waits for its config (or, with {@code dialog}, for its "alert" dialog). */
    private MainActivity start(Intent intent, boolean dialog) throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        // With dialog set it waits for the alert instead, because a refused config request never
        // produces a config at all.
        waitFor(() -> dialog ? alert(activity) != null : activity.get_appConfig() != null);
        return activity;
    }

    private static AlertDialog alert(MainActivity activity) {
        AlertDialogFragment fragment = (AlertDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alert");
        // Returns null while no fragment is added under "alert", which waitFor polls on.
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    private static String message(AlertDialog dialog) {
        // Reads the platform message view, so this depends on AlertDialog showing its message in
        // android.R.id.message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void press(AlertDialog dialog) {
        // Clicking OK and then idling runs the app's reaction, such as finishing or opening the
        // store, before the caller asserts it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> menuRows(MainActivity activity) {
        ListView list = activity.getBinding().getMenuListView();
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        // With no adapter the list stays empty, which the status tests read as no menu built.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Each row is inflated fresh with no recycled view, and its root view must be a
            // TextView for this cast.
            rows.add(((TextView) adapter.getView(i, null, list)).getText().toString());
        }
        return rows;
    }

    private static void tap(MainActivity activity, String row) {
        ListView list = activity.getBinding().getMenuListView();
        // The position comes from the row label; an unknown label gives -1, and the getView call
        // then fails.
        int position = menuRows(activity).indexOf(row);
        // performItemClick calls the list's item click listener as a real tap would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static FeatureContainerFragment home(MainActivity activity) {
        // The home container lives in mainFullscreenContent; the cast fails if anything else is
        // placed there.
        return (FeatureContainerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mainFullscreenContent);
    }

    /** The fragment shown inside the home container. */
    private static Fragment shown(MainActivity activity) {
        return home(activity).getChildFragmentManager().findFragmentById(R.id.featureContainerContent);
    }

    @Test
    public void configBuildsMenuRowsHomeAndBottomNav() throws InterruptedException {
        MainActivity activity = start(null, false);
        // signed out: "Members Only" (requiresLogin) is left out; the bottom-nav feature is no row; the voice row comes last
        assertEquals(Arrays.asList("Home", "Listen Live", "Contact Us", "My Account", "Settings", "Radio Station"),
                menuRows(activity));
        // With no row tapped yet, home shows its tabs.
        assertTrue(shown(activity) instanceof TabContainerFragment);
        // the bottom-nav feature (an audio player) shows its fragment there, in the feature's background
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainBottomNav) instanceof NowPlayingFragment);
        assertEquals(0xFF303030, ((ColorDrawable) activity.getBinding().getMainBottomNav().getBackground()).getColor());
    }

    @Test
    public void menuTapOpensFeatureInsideHomeAndBackPopsIt() throws InterruptedException {
        MainActivity activity = start(null, false);
        tap(activity, "Settings"); // NORMAL
        assertTrue(shown(activity) instanceof AppSettingsFragment);
        // _displayDeque holds one display type for each feature opened in home, here only the
        // NORMAL Settings screen.
        assertEquals(Arrays.asList(Feature.DetailDisplayType.NORMAL), new ArrayList<>(home(activity)._displayDeque));

        tap(activity, "Contact Us"); // FULLSCREEN menu item: the stack is cleared first
        assertTrue(shown(activity) instanceof FormToEmailFragment);
        assertEquals(Arrays.asList(Feature.DetailDisplayType.FULLSCREEN), new ArrayList<>(home(activity)._displayDeque));
        // After the clear, the form is the only entry on home's child back stack.
        assertEquals(1, home(activity).getChildFragmentManager().getBackStackEntryCount());

        // Back pops that entry instead of closing the activity, and the deque empties with it.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof TabContainerFragment);
        assertTrue(home(activity)._displayDeque.isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void jav4LinksOpenFeaturesByIdByDeepLinkAndHome() throws InterruptedException {
        // a link at launch waits for the config; "6" is the id of Settings, which has no deep links
        MainActivity activity = start(link("jav4-lazer1033://6"), false);
        assertTrue(shown(activity) instanceof AppSettingsFragment);

        // pause, newIntent and resume deliver the link to the running activity; "contact" is
        // matched as a deep link, not as an id.
        controller.pause().newIntent(link("jav4-lazer1033://contact")).resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof FormToEmailFragment);

        // The home link pops everything opened so far and empties the deque.
        controller.pause().newIntent(link("jav4-lazer1033://home")).resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof TabContainerFragment);
        assertTrue(home(activity)._displayDeque.isEmpty());
    }

    @Test
    public void fullscreenFormOfTheBottomNavOpensInTheContainerActivity() throws InterruptedException {
        MainActivity activity = start(null, false);
        // deepCopy leaves the running config's JSON untouched while the changed copy is built.
        JsonObject json = activity.get_appConfig()._json.deepCopy();
        JsonObject form = json.getAsJsonArray("features").get(2).getAsJsonObject(); // Contact Us
        form.addProperty("displayType", "BOTTOM_NAV");
        // Passing the copy to onResponse applies it as a newly received config, so Contact Us now
        // has the BOTTOM_NAV display type.
        activity.onResponse(new AppConfig(json.toString()));
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(activity).getNextStartedActivity() != null) ; // the splash

        // A BOTTOM_NAV feature opened by link starts FragmentContainerActivity instead of showing
        // inside home.
        activity.showFeatureFromLink("contact");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Robolectric only records started activities, so the intent is built into an activity
        // here to see what it shows.
        FragmentContainerActivity container = Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
        Fragment shown = container.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(shown instanceof FormToEmailFragment);
        // The form must reach the resumed state, not just be added.
        assertTrue(shown.isResumed());
    }

    @Test
    public void statusZeroDisablesTheAppAndStatusThreeRequiresAnUpdate() throws InterruptedException {
        // In the status0 variant the alert comes up with no menu built, and its OK finishes the
        // activity.
        WallabyStandIn.variant = "status0";
        MainActivity disabled = start(null, true);
        AlertDialog dialog = alert(disabled);
        assertEquals(disabled.getString(R.string.app_disabled_message), message(dialog));
        assertTrue(menuRows(disabled).isEmpty());
        press(dialog);
        assertTrue(disabled.isFinishing());

        WallabyStandIn.variant = "status3";
        MainActivity old = start(null, true);
        dialog = alert(old);
        assertEquals(old.getString(R.string.app_update_required_message), message(dialog));
        // No negative button is shown, so the update cannot be put off.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        assertTrue(menuRows(old).isEmpty());
        assertNull(old.getSupportFragmentManager().findFragmentById(R.id.mainFullscreenContent));
        press(dialog);
        Intent store = shadowOf(old).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // OK opens the storeUrl from the config's settings and finishes the activity.
        assertEquals(old.get_appConfig()._settings.storeUrl, store.getDataString());
        assertTrue(old.isFinishing());
    }

    @Test
    public void offlineStartUsesTheCachedConfig() throws InterruptedException {
        // The first, online start leaves a cached config behind for the offline start.
        AppConfig online = start(null, false).get_appConfig();
        // Destroying the first activity makes the second start a fresh launch.
        controller.pause().stop().destroy();

        WallabyStandIn.down = true;
        // Clearing the recorded requests lets the check below prove that the offline start still
        // asked for /config.
        WallabyStandIn.requests.clear();
        MainActivity offline = start(null, false);
        assertTrue(WallabyStandIn.requests.stream().anyMatch(p -> p.endsWith("/config")));
        // The cached config must equal the one fetched online and build the same six rows and home
        // tabs, with no error alert.
        assertEquals(online, offline.get_appConfig());
        assertEquals(6, menuRows(offline).size());
        assertTrue(shown(offline) instanceof TabContainerFragment);
        assertNull(offline.getSupportFragmentManager().findFragmentByTag("alert"));
    }

    @Test
    public void refusedCredentialGivesTheNoConfigDialog() throws InterruptedException {
        // A secret other than the one the app sends makes WallabyStandIn refuse the config
        // request.
        WallabyStandIn.expectedSecret = "another-secret";
        MainActivity activity = start(null, true);
        // No config is set at all, which is why start() waited for the dialog instead.
        assertNull(activity.get_appConfig());
        AlertDialog dialog = alert(activity);
        assertEquals(activity.getString(R.string.app_no_config), message(dialog));
        press(dialog);
        assertTrue(activity.isFinishing());
    }
}
