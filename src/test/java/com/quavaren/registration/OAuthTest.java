/*
 * Drives MainActivity under Robolectric through OAuth sign-in, sign-out, the token refresh at
 * start and error redirects, and checks the OAuthClient the activity creates. Each test resets the
 * static fields of Host, WallabyStandIn and OAuthStandIn, may seed the encrypted "OAuthPrefs"
 * store, and then calls launch(), which waits for the client before any test touches it. The
 * browser is played by two helpers: browse() opens the app's next started intent and reads its one
 * HTTP redirect, and redirect() hands that URI back through onNewIntent. The tests then check the
 * client's flags, the stored "rt" value and the token requests OAuthStandIn recorded.
 */
package com.quavaren.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.security.crypto.EncryptedSharedPreferences;

import com.quavaren.wallaby.FormToEmailFragment;
import com.sagacom.lazer1033.MainActivity;
import com.sagacom.lazer1033.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import standin.Host;
import standin.OAuthStandIn;
import standin.WallabyStandIn;

@RunWith(RobolectricTestRunner.class)
public class OAuthTest {
    /**
     * Fragment tag of the welcome screen; welcome() returns null while no fragment with this tag
     * is added, which tests use to tell when the screen has gone.
     */
    private static final String WELCOME = "com.quavaren.registration.OAUTH_WELCOME";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private OAuthClient client;

    @Before
    public void setUp() {
        Host.setUp();
        WallabyStandIn.reset();
        OAuthStandIn.reset();
        // Gives the active network WiFi transport with internet capability, so app code that reads
        // the active network's capabilities finds it connected.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Runs at most 200 rounds, so about 10 seconds of looper time and 10 seconds of wall time;
        // a condition already true at entry skips the loop.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // delays run on the looper's clock
            // The sleep gives background threads, such as network calls, real time to finish,
            // because advancing the looper clock does not run them.
            Thread.sleep(50);
        }
        // A timeout fails the test here instead of returning quietly.
        assertTrue(done.getAsBoolean());
    }

    private static SharedPreferences prefs() throws Exception {
        // Uses the same file name, master-key alias and schemes on every call, so the test can
        // seed and read the values the client keeps under "rt" and "lfa"; commit() on the returned
        // editor writes them before launch.
        return EncryptedSharedPreferences.create("OAuthPrefs", "OAuthPrefs", RuntimeEnvironment.getApplication(),
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    }

    private void launch() throws InterruptedException {
        // setup() takes the activity through create, start and resume, but the registration client
        // may appear only after later work, so it is polled for instead of read at once.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idleUntil(() -> activity.get_registrationClient() != null);
        // The cast throws ClassCastException if the activity built another kind of registration
        // client.
        client = (OAuthClient) activity.get_registrationClient();
    }

    private Fragment welcome() {
        return activity.getSupportFragmentManager().findFragmentByTag(WELCOME);
    }

    /** Opens the most recent browser page, as the browser would, and returns where it redirects. */
    private Uri browse() throws Exception {
        // Takes rather than peeks, so each call consumes one started intent; callers drain older
        // intents and peek first so that this one is the browser page.
        Intent page = shadowOf(activity).getNextStartedActivity();
        HttpURLConnection conn = (HttpURLConnection) new URL(page.getDataString()).openConnection();
        // With redirects off, the 302 and its Location header stay readable; the Location holds an
        // app-scheme URI that the app, not HttpURLConnection, has to handle.
        conn.setInstanceFollowRedirects(false);
        assertEquals(302, conn.getResponseCode());
        return Uri.parse(conn.getHeaderField("Location"));
    }

    /** The browser hands a redirect back to the app. */
    private void redirect(Uri uri) {
        // Pausing before newIntent and resuming after it mirrors the app coming back from the
        // browser, as Android delivers onNewIntent to a paused activity.
        controller.pause();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, uri));
        controller.resume();
        // Runs the work the new intent posted; results from other threads, such as token replies,
        // still need idleUntil.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the shown "oauth alert", which is then closed with OK. */
    private String alert() throws InterruptedException {
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("oauth alert") != null);
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("oauth alert");
        // Reads the dialog's platform message view, so this depends on AlertDialog showing its
        // message in android.R.id.message.
        String text = ((TextView) f.getDialog().findViewById(android.R.id.message)).getText().toString();
        ((AlertDialog) f.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after OK lets the dismissal and whatever the app posts on it run before the
        // caller goes on, such as the welcome screen that follows a failed refresh.
        shadowOf(Looper.getMainLooper()).idle();
        return text;
    }

    @Test
    public void signInFromTheRedirectsCodeThenSignOutThroughThePostLogoutRedirect() throws Exception {
        // With this variant the welcome screen, which holds the login button, appears after
        // launch.
        WallabyStandIn.variant = "oauth-welcome";
        launch();
        idleUntil(() -> welcome() != null && welcome().getView() != null);
        assertFalse(client.isLoggedIn());
        while (shadowOf(activity).getNextStartedActivity() != null) ; // the splash and the prompts
        welcome().requireView().findViewById(R.id.button_oauth_loyalty_login).performClick();
        // Peeks rather than takes, so browse() can consume this same intent.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Uri auth = shadowOf(activity).peekNextStartedActivity().getData();
        // The authorization URL must ask for an S256 PKCE challenge and exactly the scopes "openid
        // profile".
        assertEquals("S256", auth.getQueryParameter("code_challenge_method"));
        assertEquals("openid profile", auth.getQueryParameter("scope"));
        // the server checks the verifier against the challenge and the client's Basic authentication
        redirect(browse());
        // Done once the code exchange has signed the client in and the welcome fragment has been
        // removed; one recorded token request shows the code was exchanged only once.
        idleUntil(() -> client.isLoggedIn() && welcome() == null);
        assertEquals(1, OAuthStandIn.tokenRequests.size());
        // The stored "rt" value must be one that OAuthStandIn issued, so the refresh token was
        // written to the encrypted store and not only held in memory.
        assertTrue(OAuthStandIn.refreshTokens.contains(prefs().getString("rt", null)));
        // the user level changed: the members-only feature is offered now
        activity.showFeatureFromLink("members");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainFullscreenContent).getChildFragmentManager()
                .findFragmentById(R.id.featureContainerContent) instanceof FormToEmailFragment);

        while (shadowOf(activity).getNextStartedActivity() != null) ;
        // The drain above leaves the logout page as the next started intent once startLogOut opens
        // it.
        client.startLogOut();
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Uri back = browse();
        // The logout page must redirect to exactly the app's post-logout URI.
        assertEquals("jav4-lazer1033://logout", back.toString());
        redirect(back);
        idleUntil(() -> !client.isLoggedIn());
        // Sign-out removes the stored refresh token as well as the session.
        assertNull(prefs().getString("rt", null));
    }

    @Test
    public void accessDeniedAndOtherErrorsShowTheirAlerts() throws Exception {
        launch();
        // No browser step is needed: the error redirect arrives as if the server had refused, and
        // access_denied gets its own message.
        redirect(Uri.parse("jav4-lazer1033://oauth?error=access_denied"));
        assertEquals(activity.getString(R.string.oauth_permission_denied), alert());
        // Another error value, here server_error, gets the token-failed message instead.
        redirect(Uri.parse("jav4-lazer1033://oauth?error=server_error"));
        assertEquals(activity.getString(R.string.oauth_token_failed), alert());
        assertFalse(client.isLoggedIn());
        // No code came back, so the client must not have sent any token request.
        assertTrue(OAuthStandIn.tokenRequests.isEmpty());
    }

    @Test
    public void storedRefreshTokenIsRefreshedAtStart() throws Exception {
        // A timestamp of now keeps the stored token within its allowed age, so the start refreshes
        // it instead of dropping it.
        prefs().edit().putString("rt", "rt-old").putLong("lfa", System.currentTimeMillis()).commit();
        OAuthStandIn.refreshTokens.add("rt-old");
        launch();
        // Waits for both the single refresh request and the end of loading, so isLoggedIn is read
        // only after the reply has been applied.
        idleUntil(() -> OAuthStandIn.tokenRequests.size() == 1 && !client.isLoading().getValue());
        assertTrue(client.isLoggedIn());
        assertEquals("refresh_token", OAuthStandIn.tokenRequests.get(0).get("grant_type"));
        String rotated = prefs().getString("rt", null);
        // The server rotated the token, so the new value must have replaced "rt-old" in the store.
        assertNotEquals("rt-old", rotated);
        assertTrue(OAuthStandIn.refreshTokens.contains(rotated));
    }

    @Test
    public void aRefreshThatKeepsTheTokenKeepsTheUserSignedIn() throws Exception {
        // With rotate false the refresh reply returns "rt-old" again, and the client must keep it
        // stored and stay signed in.
        OAuthStandIn.rotate = false;
        prefs().edit().putString("rt", "rt-old").putLong("lfa", System.currentTimeMillis()).commit();
        OAuthStandIn.refreshTokens.add("rt-old");
        launch();
        idleUntil(() -> OAuthStandIn.tokenRequests.size() == 1 && !client.isLoading().getValue());
        assertTrue(client.isLoggedIn());
        assertEquals("rt-old", prefs().getString("rt", null));
    }

    @Test
    public void closingTheScreenDuringTheStartRefreshIsNoFailure() throws Exception {
        prefs().edit().putString("rt", "rt-old").putLong("lfa", System.currentTimeMillis()).commit();
        OAuthStandIn.refreshTokens.add("rt-old");
        // Holds the refresh reply back for 1000 ms so the activity can be destroyed while the
        // request is pending.
        OAuthStandIn.delayMillis = 1000;
        launch();
        assertTrue(client.isLoading().getValue()); // the refresh is on its way
        // The activity goes through pause, stop and destroy, in that order, while the refresh is
        // in flight.
        controller.pause().stop().destroy();
        // 1200 ms outlasts the 1000 ms delay; the idle then runs what the reply posted to the main
        // looper.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        // The reply still signs the client in with no activity left.
        assertTrue(client.isLoggedIn());
    }

    @Test
    public void storedRefreshTokenIsDroppedAfterValidDays() throws Exception {
        long old = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(40); // the config allows 30
        prefs().edit().putString("rt", "rt-old").putLong("lfa", old).commit();
        OAuthStandIn.refreshTokens.add("rt-old");
        launch();
        // Gives any start-up work 300 ms, then runs what it posted before the checks.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(client.isLoggedIn());
        assertNull(prefs().getString("rt", null));
        // The token older than the allowed days is removed locally, and no refresh request is sent
        // for it.
        assertTrue(OAuthStandIn.tokenRequests.isEmpty());
    }

    @Test
    public void failedRefreshShowsItsAlertAndThenTheWelcome() throws Exception {
        WallabyStandIn.variant = "oauth-welcome";
        // "rt-unknown" is never added to OAuthStandIn.refreshTokens, so the refresh at start
        // fails.
        prefs().edit().putString("rt", "rt-unknown").putLong("lfa", System.currentTimeMillis()).commit();
        launch();
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("oauth alert") != null);
        // The welcome screen is held back while the failure alert is up.
        assertNull(welcome());
        assertEquals(activity.getString(R.string.oauth_refresh_failed), alert());
        // It appears only after the alert has been closed with OK.
        idleUntil(() -> welcome() != null);
        assertFalse(client.isLoggedIn());
    }
}
