/*
 * Checks features of MainActivity beyond plain navigation: the Listen Live player and its
 * now-playing bar, the sleep timer, the voice-actions dialog, weather by location, the alarm's
 * wake lock and the legal page link. setUp makes bindService for WallabyMediaCompanionService
 * return a service built here and registers an MP3 decoder, so playback runs inside the test and
 * tests read service.state to follow it. start() waits for the config; the helpers then tap drawer
 * rows by feature name or reach into the NowPlayingFragment shown in the home container. Most
 * steps end with an idle of the main looper, and timed behaviour is driven with idleFor.
 */
package com.quavaren.wallaby

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.media.MediaFormat
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import com.google.android.gms.analytics.GoogleAnalytics
import com.pelrorio.adman.event.AdmanEvent
import com.quavaren.media.companion.MediaCompanionService
import com.quavaren.wallaby.feature.Feature
import com.quavaren.wallaby.feature.VoiceMenuItem
import com.quavaren.wallaby.util.NowPlayingBroadcast
import com.sagacom.lazer1033.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import standin.Host
import standin.StreamStandIn
import standin.WallabyStandIn
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DrawerExtrasTest {

    /**
     * The application context that permissions, system services and started activities are checked
     * on.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The service instance that bindService hands to the app; tests read its state to see whether
     * playback runs.
     */
    private lateinit var service: MediaCompanionService

    @Before
    fun setUp() {
        Host.setUp()
        WallabyStandIn.reset()
        // the host's part: the media service that bindService reaches, and the device's MP3 decoder
        service = Robolectric.buildService(WallabyMediaCompanionService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, WallabyMediaCompanionService::class.java), service.onBind(Intent())
        )
        // A decoder entry for audio/mpeg at 44100 Hz mono lets the player find a codec for the MP3
        // stream.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("device.mp3").setCapabilities(
            CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createAudioFormat("audio/mpeg", 44100, 1)).build()
        ).build())
        // Its callback moves each output buffer's position to its limit, so every call reports a
        // full buffer of output without writing samples.
        ShadowMediaCodec.addDecoder("device.mp3", ShadowMediaCodec.CodecConfig(4096, 4608) { _, out -> out.position(out.limit()) })
    }

    private fun waitFor(condition: () -> Boolean) {
        // Idles before each check, at most 200 rounds of 25 ms, about 5 seconds, and then fails
        // with "timed out".
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(25)
        }
        assertTrue("timed out", condition())
    }

    private fun start(intent: Intent? = null): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Returns as soon as the config is set; screens built from it may still need more idling.
        waitFor { activity._appConfig != null }
        return activity
    }

    private fun tapRow(activity: MainActivity, name: String) {
        val list = activity.binding.menuListView
        // Rows are matched by Feature._name; rows that are not a Feature, such as the voice row,
        // are skipped by the safe cast, and a missing name throws NoSuchElementException.
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as? Feature)?._name == name }
        list.performItemClick(list.adapter.getView(position, null, list), position, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Expects home to be showing a NowPlayingFragment; the cast fails otherwise.
     */
    private fun nowPlaying(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.mainFullscreenContent)!!
        .childFragmentManager.findFragmentById(R.id.featureContainerContent) as NowPlayingFragment

    /**
     * The play/stop button is the second child of the screen's root view; apply clicks it and
     * returns the same Button for later clicks and text checks.
     */
    private fun playStop(fragment: NowPlayingFragment) =
        ((fragment.requireView() as ViewGroup).getChildAt(1) as Button).apply { performClick() }

    @Test
    fun listenLiveRowShowsTheNowPlayingScreenWhichPlaysAndStopsTheStream() {
        val activity = start()
        // The drawer is opened first so the test can check that tapping a row closes it.
        activity.showMenu()
        tapRow(activity, "Listen Live")
        assertFalse(activity.binding.drawerLayout.isDrawerOpen(GravityCompat.START))
        val screen = nowPlaying(activity)
        // Listen Live adds exactly one entry to home's child back stack.
        assertEquals(1, activity.supportFragmentManager.findFragmentById(R.id.mainFullscreenContent)!!.childFragmentManager.backStackEntryCount)
        assertEquals(View.VISIBLE, activity.binding.activityMainBinding!!.menuPlayerContainer.visibility)

        val button = playStop(screen)
        // Waits for the service to reach state 3 after the click before checking the screen and
        // the drawer's now-playing bar.
        waitFor { service.state == 3 }
        assertEquals("Stop", button.text.toString())
        assertTrue(activity.binding.nowPlayingPlayButton.isSelected)
        assertEquals("Listen Live: on air", activity.binding.nowPlayingDescription.text.toString())

        button.performClick()
        // The stop reaches the service at once, before any idle; only the texts need the idle that
        // follows.
        assertEquals(1, service.state)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Play", button.text.toString())
        assertEquals("Stopped", activity.binding.nowPlayingDescription.text.toString())

        activity.binding.nowPlayingDescription.performClick() // the row goes back to it: home, where its tab is
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, activity.supportFragmentManager.findFragmentById(R.id.mainFullscreenContent)!!.childFragmentManager.backStackEntryCount)

        // The audio player feature with id 8 is taken from the config to attach to the broadcast.
        val bar = activity._appConfig!!.getFeaturesOfType(Feature.FeatureType.AUDIO_PLAYER).first { it._id == 8 }
        NowPlayingBroadcast("On air", "Stopped", null, null, bar, null, null).send(activity) // names no screen
        shadowOf(Looper.getMainLooper()).idle()
        activity.binding.nowPlayingDescription.performClick() // nothing to open
        shadowOf(Looper.getMainLooper()).idle()
        // With no screen named in the broadcast, the click adds nothing to the activity's own back
        // stack.
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
    }

    @Test
    fun voiceAdThatAnswersNoAdStillLeadsToTheStream() {
        // Cleared before start so only this test's stream requests are counted.
        StreamStandIn.requests.clear()
        val activity = start()
        tapRow(activity, "Listen Live")
        val pelrorio = nowPlaying(activity).pelrorioUtil!!
        assertTrue(pelrorio.adman != null) // the feature's pelrorio settings parse
        // No ad event has arrived yet before play is pressed.
        assertEquals(AdmanEvent.Type.NONE, pelrorio.lastEvent)
        playStop(nowPlaying(activity))
        waitFor { service.state == 3 }
        // The only request is for the stream file itself, so the no-ad answer went straight on to
        // the stream.
        assertEquals(listOf("/stream/station-128.mp3"), StreamStandIn.requests)
    }

    @Test
    fun sleepTimerStopsPlaybackWhenItsTimeIsUp() {
        val activity = start()
        // Clearing earlier analytics hits leaves only this test's hits for the check at the end.
        GoogleAnalytics.getInstance(activity).hits.clear()
        // Playback is started directly through audioManager, not from a screen.
        activity.audioManager.play()
        waitFor { service.state == 3 }

        activity.binding.nowPlayingSleepTimer.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Sleep Timer", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()) // the config's title
        dialog.listView.performItemClick(null, 1, 0) // 15 minutes
        shadowOf(Looper.getMainLooper()).idle()
        val prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // The choice is saved in the "settings" preferences under this key.
        assertEquals(15, prefs.getInt("com.quavaren.wallaby.SLEEP_TIMER_SETTING", -1))
        assertEquals("Sleep timer: on", activity.binding.nowPlayingSleepTimer.text.toString())

        // idleFor advances the looper clock, so the 15-minute timer fires with no real waiting: at
        // 14 minutes playback continues, and after 16 it has stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14))
        assertTrue(activity.audioManager.isPlaying)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertEquals(1, service.state)
        // When the timer fires, the saved setting goes back to 0.
        assertEquals(0, prefs.getInt("com.quavaren.wallaby.SLEEP_TIMER_SETTING", -1))
        // The analytics hit carries SLEEP_TIMER as its category and the minutes, 15, as its
        // action.
        assertTrue(GoogleAnalytics.getInstance(activity).hits.any {
            it["&ec"] == "SLEEP_TIMER" && it["&ea"] == "15" && it["&tid"] == "UA-000000-1"
        })
    }

    @Test
    fun voiceRowOpensTheActionsDialogWithThePhrases() {
        val activity = start()
        val list = activity.binding.menuListView
        // The voice row is found by its item type, since it has no Feature name to match.
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it) is VoiceMenuItem }
        list.performItemClick(list.adapter.getView(position, null, list), position, 0)

        val text = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.text_actions_dialog_phrases).text.toString()
        // The dialog text must have one line per phrase in R.array.voice_actions, in the same
        // order, each also naming the app.
        val lines = text.split("\n")
        val phrases = activity.resources.getStringArray(R.array.voice_actions)
        assertEquals(phrases.size, lines.size)
        phrases.forEachIndexed { i, phrase ->
            assertTrue(lines[i], lines[i].contains(phrase) && lines[i].contains(activity.getString(R.string.app_name)))
        }
    }

    @Test
    fun weatherShowsTheNearestPlaceInTheChosenUnit() {
        // Location permission, an enabled GPS provider and one simulated fix let the weather
        // fragment look up the nearest place.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = app.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 49.2
            longitude = -123.0
            time = System.currentTimeMillis()
        })
        val activity = start()
        val weather = activity._weatherFragment!!
        // The weather view stays hidden until a forecast has arrived.
        waitFor { (weather.view as TextView).visibility == View.VISIBLE }
        assertEquals("Vancouver 54°F Rain", (weather.view as TextView).text.toString()) // config: not celsius

        // commit() writes at once, so the update posted below already reads the Celsius setting.
        activity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putBoolean("com.quavaren.wallaby.WEATHER_CELSIUS", true).commit()
        // Posting _updateRunnable on the fragment's own handler runs the update again now.
        weather._handler.post(weather._updateRunnable)
        waitFor { (weather.view as TextView).text.contains("°C") }
        assertEquals("Vancouver 12°C Rain", (weather.view as TextView).text.toString())
    }

    @Test
    fun alarmWakesTheDeviceAndTheAppLetsTheLockGo() {
        // Given an empty intent, the receiver acquires the static wake lock and launches
        // MainActivity.
        AlarmReceiver().onReceive(app, Intent())
        val lock = AlarmReceiver.AlarmWakeLock.__wakeLock!!
        assertTrue(lock.isHeld)
        val launch = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, launch.component!!.className)

        // The app is started from that launch intent; 16 seconds of looper time is enough for it
        // to release the lock and clear the field.
        start(launch)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        assertFalse(lock.isHeld)
        assertNull(AlarmReceiver.AlarmWakeLock.__wakeLock)
    }

    @Test
    fun accountScreensLegalLinkOpensItsPageInTheApp() {
        val activity = start()
        tapRow(activity, "My Account")
        // The legal button belongs to the account screen that the row opened.
        activity.findViewById<View>(R.id.button_oauth_loyalty_legal).performClick()

        // Takes started intents in order until the one for FragmentContainerActivity; the sequence
        // ends at the first null, so first() throws if that activity was never started.
        val intent = generateSequence { shadowOf(activity).nextStartedActivity }
            .first { it.component?.className == FragmentContainerActivity::class.java.name }
        val container = Robolectric.buildActivity(FragmentContainerActivity::class.java, intent).setup().get()
        // The page's WebView is the first child of the container's content view.
        val webView = container.findViewById<View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0) } as WebView
        // lastLoadedUrl shows the terms page was loaded in the app's own WebView.
        assertEquals("http://127.0.0.1:18080/wallaby/pages/terms.html", shadowOf(webView).lastLoadedUrl)
    }
}
