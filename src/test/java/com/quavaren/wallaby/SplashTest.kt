/*
 * Robolectric tests that drive MainActivity through its start sequence and check which activities
 * it starts and which prompts it shows. setUp resets the Host and WallabyStandIn state, builds the
 * activity, then idles the main looper until _appConfig is set. Each test reads queued intents
 * through started and answers AlertDialogFragment dialogs through press. Together they check four
 * things: a SplashAdActivity comes first; the "pelrorio permission" dialog and the runtime
 * permission requests wait for that splash's result; a google_interstitial splash with no fill
 * still runs its completion callback; and a declined prompt stays hidden within a week but returns
 * after eight days.
 */
package com.quavaren.wallaby

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.jacobsmedia.view.AlertDialogFragment
import com.quavaren.wallaby.data.AppConfig
import com.quavaren.wallaby.ui.SplashAdActivity
import com.sagacom.lazer1033.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.Host
import standin.WallabyStandIn

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        // Both run before buildActivity, so whatever state they prepare is in place when the
        // activity's setup begins.
        Host.setUp()
        WallabyStandIn.reset()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Polls at most 200 rounds with a 25 ms sleep, about five seconds of wall time, and stops
        // at the first round where _appConfig is set. The sleep lets other threads progress
        // between idles. If the config never arrives, the tests fail at their first !! on
        // _appConfig.
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (activity._appConfig != null) break
            Thread.sleep(25)
        }
    }

    /**
     * Consumes the shadow's queue of started intents until one matches, so the intents it skips
     * are gone for later calls. For example, with a splash intent and an ACTION_VIEW intent
     * queued, started { ACTION_VIEW } discards the splash. It returns null once the queue is
     * empty.
     */
    private fun started(action: (Intent) -> Boolean): Intent? {
        while (true) {
            val intent = shadowOf(activity).nextStartedActivity ?: return null
            if (action(intent)) return intent
        }
    }

    /**
     * The cast fails if no fragment has that tag. Idling after the click runs whatever the click
     * posted before the caller asserts.
     */
    private fun press(tag: String, button: Int) {
        val fragment = activity.supportFragmentManager.findFragmentByTag(tag) as AlertDialogFragment
        (fragment.dialog as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun tappedImageSplashOpensItsLinkThenAsksForTheMicrophone() {
        // The splash intent is the first thing the activity starts, so it is already queued when
        // the test begins.
        val splash = started { it.component?.className == SplashAdActivity::class.java.name }!!
        val ad = activity._appConfig!!._settings.splashAd
        assertEquals(ad.imageUrl, splash.dataString)
        // The default of 0 is read when the extra is missing, so a zero time limit in the config
        // could not be told apart from an absent extra here.
        assertEquals(ad.timeLimitSeconds, splash.getIntExtra(SplashAdActivity.EXTRA_TIME_LIMIT_SECONDS, 0))
        assertTrue(activity._splashAdManager.active)
        // While the splash is active, the permission dialog has not been added yet.
        assertTrue(activity.supportFragmentManager.findFragmentByTag("pelrorio permission") == null)

        // Result code 1 leads the activity to open the ad link, end the splash, and only then show
        // the permission dialog.
        shadowOf(activity).receiveResult(splash, 1, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ad.link, started { it.action == Intent.ACTION_VIEW }!!.dataString)
        assertFalse(activity._splashAdManager.active)
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("pelrorio permission"))
    }

    @Test
    fun locationIsAskedOnlyAfterTheHostsPromptsAreAnswered() {
        val splash = started { it.component?.className == SplashAdActivity::class.java.name }!!
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(activity).lastRequestedPermission) // the weather waits for the splash

        // Result code 0 here; unlike the first test, no link is checked afterwards.
        shadowOf(activity).receiveResult(splash, 0, null)
        shadowOf(Looper.getMainLooper()).idle()
        press("pelrorio permission", DialogInterface.BUTTON_NEGATIVE) // declined: notifications come next
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions)

        // Robolectric does not answer permission requests itself, so the denial is delivered by
        // hand with request code 2016 for the notifications request.
        activity.onRequestPermissionsResult(2016, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        // The last request may carry several permissions, so the check only needs location to be
        // among them.
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun googleSplashWithNoFillCompletes() {
        // Ends the splash started during setUp so that start can run again with the replaced
        // settings.
        activity._splashAdManager.close()
        activity._appConfig!!._settings.splashAd = AppConfig.SplashAd().apply { type = "google_interstitial"; adUnitId = "unit" }
        var ran = false
        // start reports true for the google_interstitial configuration.
        assertTrue(activity._splashAdManager.start(activity._appConfig!!._settings))
        // isSplashAdComplete answers false while the ad is pending and keeps the callback. The
        // callback runs only after the looper idles and the load's failure arrives.
        assertFalse(activity.isSplashAdComplete { ran = true })
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ran)
        assertFalse(activity._splashAdManager.active)
    }

    @Test
    fun declinedMicrophoneIsAskedAgainAfterAWeekWithTheSettingsScreen() {
        // Closing the splash and idling brings up the "pelrorio permission" dialog that press
        // answers next.
        activity._splashAdManager.close()
        shadowOf(Looper.getMainLooper()).idle()
        press("pelrorio permission", DialogInterface.BUTTON_NEGATIVE)
        // The default of 0 means "never stored", so a value above 0 shows the decline wrote a
        // timestamp.
        val denied = activity._sharedPreferences.getLong("pelrorio_denied", 0)
        assertTrue(denied > 0)

        activity.pelrorioPermissionRequest() // within the week: no dialog
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("pelrorio denied") == null)

        // This moves the stored denial back 8 days, 8*24*3600 = 691200 seconds, which times 1000L
        // gives 691,200,000 ms. commit writes synchronously, so the next call reads the new value.
        activity._sharedPreferences.edit().putLong("pelrorio_denied", denied - 8 * 24 * 3600 * 1000L).commit()
        activity.pelrorioPermissionRequest()
        shadowOf(Looper.getMainLooper()).idle()
        // The negative button of the "pelrorio denied" dialog starts the app-details settings
        // screen.
        press("pelrorio denied", DialogInterface.BUTTON_NEGATIVE)
        assertNotNull(started { it.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS })
        // The stored time had been moved 8 days earlier, so a value at least as late as the first
        // denial shows it was written again.
        assertTrue(activity._sharedPreferences.getLong("pelrorio_denied", 0) >= denied)
    }
}
