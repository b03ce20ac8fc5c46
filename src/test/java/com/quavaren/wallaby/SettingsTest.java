/*
 * Opens the settings feature from the sample config and drives the settings fragment through its
 * adapter: rows come from getView and clicks go through the ListView. open() also registers a
 * receiver through AppSettingsCommon that records each setting broadcast in heard as "TYPE=value".
 * Tests compare heard with the clicks they made and read the "settings" preferences directly.
 * Changes made elsewhere are imitated with broadcastSettingChange. The push tests use await
 * because topics and subscriptions arrive asynchronously.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.jacobsmedia.view.ListDialogFragment;
import com.quavaren.push.Jacapush;
import com.quavaren.wallaby.feature.AppSettingsCommon;
import com.quavaren.wallaby.feature.AppSettingsCommon.SettingType;
import com.quavaren.wallaby.feature.Feature;
import com.sagacom.lazer1033.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.Host;
import standin.PushStandIn;
import standin.WallabyStandIn;

/** The app settings screen from the sample config. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Built by open() rather than setUp, so a test can prepare WorkManager before the activity
     * starts.
     */
    private MainActivity activity;
    /**
     * The settings fragment that open() found; its adapter and _settingValues are read directly by
     * the tests.
     */
    private AppSettingsFragment screen;
    private SharedPreferences prefs;
    /** "TYPE=remark" of every setting change another screen would hear. */
    private final List<String> heard = new ArrayList<>();

    /**
     * The activity is not built here. That lets the subscriptions test initialize WorkManager
     * first and then call open().
     */
    @Before
    public void setUp() {
        Host.setUp();
        WallabyStandIn.reset();
    }

    /**
     * Tries at most 400 times with 25 ms sleeps, about 10 seconds, idling the main looper each
     * turn, and fails with "timed out" if done never turns true.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app, opens its settings feature and listens to setting changes as another screen. */
    private void open() throws InterruptedException {
        // The activity starts as in the other tests, and the settings feature is selected only
        // after the config has arrived.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> activity.get_appConfig() != null);
        Feature settings = activity.get_appConfig().getFeaturesOfType(Feature.FeatureType.APP_SETTINGS).get(0);
        settings.onSelected(activity, activity);
        idle();
        // Reaches the settings fragment inside the feature container of the fullscreen slot. Any
        // other layout would end in a ClassCastException or NullPointerException.
        screen = (AppSettingsFragment) ((androidx.fragment.app.Fragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.mainFullscreenContent)).getChildFragmentManager().findFragmentById(R.id.featureContainerContent);
        prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // A null setting makes the receiver hear every setting type, as the first test shows when
        // it hears six different types.
        AppSettingsCommon.registerSettingChangeReceiverForSetting(activity, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Builds each entry from the tail of the intent's type, upper-cased, and the
                // data's scheme-specific part, which gives strings such as "AUTOSTART=off".
                heard.add(intent.getType().substring(22).toUpperCase() + "=" + intent.getData().getSchemeSpecificPart());
            }
        });
    }

    private ListView list() {
        return screen.binding.appSettingsList;
    }

    /** The row of a setting as the list draws it, or null when the row is not listed. */
    private View row(SettingType type) {
        // getPosition returns a negative value when the setting has no row, and that case becomes
        // null.
        int position = screen._adapter.getPosition(type);
        // A null convertView asks the adapter for a view from its current state. That is why tests
        // fetch the row again after each change instead of keeping an old view.
        return position < 0 ? null : screen._adapter.getView(position, null, list());
    }

    private CompoundButton toggle(SettingType type) {
        // Throws NullPointerException when the setting is not listed.
        return row(type).findViewById(R.id.settingsItemToggleLayout);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The position doubles as the item id, and the null view makes the click go only through the
     * list's item click listener.
     */
    private void click(SettingType type) {
        int position = screen._adapter.getPosition(type);
        list().performItemClick(null, position, position);
        idle();
    }

    private AlertDialog dialog(String tag) {
        // Gives a NullPointerException if no dialog fragment has the tag, and a ClassCastException
        // if the fragment is not a ListDialogFragment.
        return (AlertDialog) ((ListDialogFragment) screen.getChildFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void eachToggleStoresItsPreferenceAndBroadcasts() throws InterruptedException {
        open();
        // Each row holds the setting, its preference key and whether its toggle starts checked in
        // the sample.
        Object[][] toggles = {
                {SettingType.AUTOSTART, "com.quavaren.wallaby.ALLOW_AUTOSTART", true},
                {SettingType.REMEMBER_LAST_STREAM, "com.quavaren.wallaby.SAVE_LAST_STREAM", true},
                {SettingType.WEATHER, "com.quavaren.wallaby.WEATHER_ENABLED", true},
                {SettingType.AUTOPLAY_AUDIO, "com.quavaren.wallaby.AUDIO_AUTO_PLAY", false},
                {SettingType.AUTOPLAY_VIDEO, "com.quavaren.wallaby.VideoActivity.AUTO_PLAY", false},
                {SettingType.GOOGLE_PRIVACY, "com.quavaren.wallaby.GOOGLE_ANALYTICS_OPT_OUT", true}};
        // The opt-out is cleared first so the final check proves that the privacy toggle is what
        // set it.
        GoogleAnalytics.getInstance(activity).setAppOptOut(false);
        for (Object[] t : toggles) {
            SettingType type = (SettingType) t[0];
            boolean wasOn = (Boolean) t[2];
            CompoundButton toggle = toggle(type);
            assertEquals(type.name(), wasOn, toggle.isChecked());
            // Idling and then clearing means broadcasts from building the row or from the previous
            // toggle are not counted.
            idle();
            heard.clear();
            toggle.performClick();
            idle();
            // _settingValues holds a key only while its toggle is on. After the click that is
            // exactly when wasOn was false.
            assertEquals(!wasOn, screen._settingValues.containsKey(type));
            // privacy is stored as an opt-out
            assertEquals(type.name(), type == SettingType.GOOGLE_PRIVACY ? wasOn : !wasOn, prefs.getBoolean((String) t[1], !wasOn));
            // Each click must give exactly one broadcast. For GOOGLE_PRIVACY, which starts on, the
            // click gives "GOOGLE_PRIVACY=off" and stores the opt-out as true.
            assertEquals(Arrays.asList(type.name() + "=" + (wasOn ? "off" : "on")), heard);
        }
        assertTrue(GoogleAnalytics.getInstance(activity).getAppOptOut());
    }

    @Test
    public void ownEchoIsIgnoredAndChangesFromElsewhereUpdateTheRows() throws InterruptedException {
        open();
        // A one-element array lets the anonymous observer count redraws.
        int[] redraws = {0};
        CompoundButton autostart = toggle(SettingType.AUTOSTART);
        idle();
        heard.clear();
        // The observer is registered after the first row and the idle, so redraws caused by setup
        // are not counted.
        screen._adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redraws[0]++;
            }
        });
        autostart.performClick(); // off; its own echo comes back and is dropped, so nothing is redrawn
        idle();
        assertEquals(Arrays.asList("AUTOSTART=off"), heard);
        assertEquals(0, redraws[0]);
        assertFalse(toggle(SettingType.AUTOSTART).isChecked());

        // the next change of the same setting, from elsewhere, is shown
        AppSettingsCommon.broadcastSettingChange(activity, SettingType.AUTOSTART, true);
        // These come only by broadcast, not from clicks on this screen, so the rows must update
        // from the broadcasts alone.
        AppSettingsCommon.broadcastSettingChange(activity, SettingType.WEATHER, false);
        AppSettingsCommon.broadcastSettingChange(activity, SettingType.PLAYBACK_QUALITY, "LOW");
        idle();
        assertTrue(toggle(SettingType.AUTOSTART).isChecked());
        assertFalse(toggle(SettingType.WEATHER).isChecked());
        // The stored value "LOW" is shown with the label "Low".
        assertEquals("Low", text(row(SettingType.PLAYBACK_QUALITY), R.id.settingsItemValue));
    }

    @Test
    public void playbackQualityDialogStoresAndShowsTheChoice() throws InterruptedException {
        open();
        // Before any choice the row shows "Default".
        assertEquals("Default", text(row(SettingType.PLAYBACK_QUALITY), R.id.settingsItemValue));
        click(SettingType.PLAYBACK_QUALITY);
        AlertDialog dialog = dialog("list");
        // The dialog offers three choices, and index 1 is the high-quality one that the click
        // below picks.
        assertEquals(3, dialog.getListView().getCount());
        assertEquals("High quality", dialog.getListView().getItemAtPosition(1));
        shadowOf(dialog).clickOnItem(1);
        idle();
        // The choice is stored as "HIGH", the row label changes to "High" and a broadcast follows.
        assertEquals("HIGH", prefs.getString("com.quavaren.wallaby.STREAM_QUALITY", null));
        assertEquals("High", text(row(SettingType.PLAYBACK_QUALITY), R.id.settingsItemValue));
        // heard may hold entries from opening the screen, so only the last entry is compared.
        assertEquals("PLAYBACK_QUALITY=HIGH", heard.get(heard.size() - 1));
    }

    @Test
    public void weatherUnitFollowsTheConfigAndStoresTheChoice() throws InterruptedException {
        open();
        // the sample config's default unit is Fahrenheit
        MaterialButtonToggleGroup group = row(SettingType.WEATHER_UNIT).findViewById(R.id.settingsItemToggleGroup);
        assertEquals(R.id.settingsItemToggleFarenheit, group.getCheckedButtonId());
        // Checking the button alone stores the unit; no dialog or confirm step follows.
        group.check(R.id.settingsItemToggleCelsius);
        idle();
        assertTrue(prefs.getBoolean("com.quavaren.wallaby.WEATHER_CELSIUS", false));
        assertEquals("°C", screen._settingValues.get(SettingType.WEATHER_UNIT));
        // The row is fetched again because the earlier view was built before the change.
        group = row(SettingType.WEATHER_UNIT).findViewById(R.id.settingsItemToggleGroup);
        assertEquals(R.id.settingsItemToggleCelsius, group.getCheckedButtonId());
        assertEquals("WEATHER_UNIT=on", heard.get(heard.size() - 1));
    }

    @Test
    public void pushOnShowsTheSubscriptionsRowAndOffHidesIt() throws InterruptedException {
        open();
        // the row comes once the push server's topics and this device's subscriptions are known
        await(() -> screen._adapter.getPosition(SettingType.PUSH_SUBSCRIPTIONS_WITH_STATUS) == 1);
        View row = row(SettingType.PUSH_SUBSCRIPTIONS_WITH_STATUS);
        // With no topic chosen, the row shows "Choose" and a visible status line.
        assertEquals("Choose", text(row, R.id.settingsItemValue));
        assertEquals("No topics chosen", text(row, R.id.settingsItemStatus));
        assertEquals(View.VISIBLE, row.findViewById(R.id.settingsItemStatus).getVisibility());

        // Turning push off stores false and removes the subscriptions row, so row() returns null.
        toggle(SettingType.PUSH_NOTIFICATIONS).performClick();
        idle();
        assertFalse(prefs.getBoolean("com.quavaren.wallaby.PUSH_MESSAGING_ENABLED", true));
        assertEquals(null, row(SettingType.PUSH_SUBSCRIPTIONS_WITH_STATUS));

        // switched on again on another screen
        activity.setPushMessagingEnabled(true);
        // The activity's state has been turned back on before this broadcast tells the screen.
        // Afterwards the toggle is checked and the row is back at position 1.
        AppSettingsCommon.broadcastSettingChange(activity, SettingType.PUSH_NOTIFICATIONS, true);
        idle();
        assertTrue(toggle(SettingType.PUSH_NOTIFICATIONS).isChecked());
        assertEquals(1, screen._adapter.getPosition(SettingType.PUSH_SUBSCRIPTIONS_WITH_STATUS));
    }

    @Test
    public void subscriptionsChooserSendsTheChoiceToThePushServer() throws InterruptedException {
        // WorkManager.initialize throws IllegalStateException if it has already run in the
        // process, so it is guarded. It must happen before open() builds the activity.
        if (!WorkManager.isInitialized()) {
            Context app = RuntimeEnvironment.getApplication();
            WorkManager.initialize(app, new Configuration.Builder().setDefaultProcessName(app.getPackageName()).build());
        }
        open();
        // Waits until the screen can show subscriptions and has listed their row, so the click
        // hits a real row.
        await(() -> screen.canShowPushSubscriptions() && screen._adapter.getPosition(SettingType.PUSH_SUBSCRIPTIONS_WITH_STATUS) == 1);
        click(SettingType.PUSH_SUBSCRIPTIONS_WITH_STATUS);
        AlertDialog dialog = dialog("subscriptions");
        assertEquals(Arrays.asList("News", "Contests", "Concerts"),
                Arrays.asList(dialog.getListView().getItemAtPosition(0), dialog.getListView().getItemAtPosition(1), dialog.getListView().getItemAtPosition(2)));
        // Picks "Contests" in the list and then confirms with the positive button; the status row
        // shows the chosen topic.
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Contests", text(row(SettingType.PUSH_SUBSCRIPTIONS_WITH_STATUS), R.id.settingsItemStatus));

        String device = Jacapush.getInstance().getDeviceId();
        // The choice is sent asynchronously, so the test waits until all three topics are recorded
        // for this device. Only "contests" may be true.
        await(() -> PushStandIn.subscriptions.containsKey(device) && PushStandIn.subscriptions.get(device).size() == 3);
        Map<String, Boolean> kept = PushStandIn.subscriptions.get(device);
        assertTrue(kept.get("contests"));
        assertFalse(kept.get("news") || kept.get("concerts"));
    }

    @Test
    public void creditsRowOpensAnEmailChooser() throws InterruptedException {
        open();
        while (shadowOf(activity).getNextStartedActivity() != null) ; // the splash
        // The credits row starts a chooser around a SENDTO mail whose body includes the app name
        // and version.
        screen.binding.appSettingsCreatedBy.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:apps@example.com", email.getDataString());
        assertEquals("Radio Station feedback", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("App version: Radio Station 1.0 (1)"));
        assertNotNull(chooser.getStringExtra(Intent.EXTRA_TITLE));
    }
}
