/*
 * Tests the Aptivada login flow as MainActivity runs it: the first-launch prompt and its page
 * flipper, the "later" hold, login with a wrong and then a right password, the reset dialog's
 * address check, and the query parameters added to web links. setUp resets shared state and picks
 * the "aptivada" variant, so the loaded config's registration client is an AptivadaClient. Each
 * launch builds a fresh MainActivity, so whatever should last across launches, such as the hold or
 * the signed-in user, is checked by launching twice within one test.
 */
package com.quavaren.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sagacom.lazer1033.MainActivity;
import com.sagacom.lazer1033.R;

import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AptivadaStandIn;
import standin.Host;
import standin.WallabyStandIn;

@RunWith(RobolectricTestRunner.class)
public class AptivadaTest {
    private MainActivity activity;
    private AptivadaClient client;

    @Before
    public void setUp() {
        Host.setUp();
        WallabyStandIn.reset();
        AptivadaStandIn.reset();
        WallabyStandIn.variant = "aptivada";
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // delays run on the looper's clock
            Thread.sleep(50);
        }
        // Up to 200 rounds, so about 10 s on both the looper clock and the wall clock.
        assertTrue(done.getAsBoolean());
    }

    /** Launches the app and waits for the config's registration client (and its prompt, if any). */
    private void launch() throws InterruptedException {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The registration client exists only once the config has loaded asynchronously.
        idleUntil(() -> a.get_registrationClient() != null);
        activity = a;
        client = (AptivadaClient) a.get_registrationClient();
        // A final idle lets the prompt fragment finish being added.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        client.loginFragment.view.findViewById(id).performClick();
        // The idle runs whatever the click posted to the main looper before the test reads the
        // page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int page() {
        return client.loginFragment.view.getDisplayedChild();
    }

    /** The message of the shown "alert" dialog, which is then dismissed. */
    private CharSequence alert() throws InterruptedException {
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("alert") != null);
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alert");
        CharSequence text = ((TextView) f.getDialog().findViewById(android.R.id.message)).getText();
        f.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return text;
    }

    /** The link of the web page opened last (the most recent started activity). */
    private String openedLink() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The link is read back from the fragment arguments the opened activity received.
        return intent.getBundleExtra("com.quavaren.wallaby.FRAGMENT_ARGUMENTS").getString("com.quavaren.wallaby.LINK");
    }

    @Test
    public void firstLaunchPromptsAndBackWalksTheFlipper() throws Exception {
        launch();
        AptivadaLoginFragment login = client.loginFragment;
        assertTrue(login.isAdded());
        assertEquals(0, page());
        click(R.id.button_aptivada_welcome_login);
        // Welcome is page 0, login is page 1 and "why" is page 2.
        assertEquals(1, page());
        click(R.id.button_aptivada_why);
        assertEquals(2, page());
        // Back steps the flipper back one page each time until the welcome page is reached.
        activity.onBackPressed();
        assertEquals(1, page());
        activity.onBackPressed();
        assertEquals(0, page());
        // the welcome page keeps the login open: back sends the app away instead
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The same fragment is still shown, so back did not close the prompt.
        assertSame(login, client.loginFragment);
        assertTrue(login.isAdded());
    }

    @Test
    public void notNowInTheAfternoonHoldsThePromptOnTheNextLaunch() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        int utcHour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
        // The offset makes the local hour 15. With a UTC hour of 10, (15 − 10 + 36) % 24 − 12 = 5,
        // giving UTC+5, where it is 15:xx. The +36 keeps the dividend positive for every hour from
        // 0 to 23, so offsets stay between −12 and +11.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((15 - utcHour + 36) % 24 - 12))); // 15:xx here
        try {
            launch();
            click(R.id.button_aptivada_welcome_later);
            // Choosing later clears the login fragment at once.
            assertNull(client.loginFragment);
            launch();
            assertNull(client.loginFragment); // held until noon tomorrow
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void wrongPasswordShowsTheServersMessageThenLoginSavesTheUser() throws Exception {
        // The account is created on the server side first, and its id is used below.
        String id = AptivadaStandIn.addAccount("fan@example.com", "secret1");
        launch();
        click(R.id.button_aptivada_welcome_login);
        ((EditText) client.loginFragment.view.findViewById(R.id.edit_aptivada_email)).setText("fan@example.com");
        ((EditText) client.loginFragment.view.findViewById(R.id.edit_aptivada_password)).setText("wrong");
        click(R.id.button_aptivada_login);
        // The server's own message is shown as is, and the user stays signed out.
        assertEquals("The email or password is incorrect.", alert().toString());
        assertFalse(client.isLoggedIn());

        ((EditText) client.loginFragment.view.findViewById(R.id.edit_aptivada_password)).setText("secret1");
        AptivadaLoginFragment login = client.loginFragment;
        click(R.id.button_aptivada_login);
        // Success clears the client's login fragment and removes it from the activity.
        idleUntil(() -> client.isLoggedIn() && client.loginFragment == null && !login.isAdded());
        assertEquals(id, client.id);
        // the configured registration attribute is set on the account with the new token
        idleUntil(() -> AptivadaStandIn.attributes.containsKey(id));
        assertEquals("lazer1033-android", AptivadaStandIn.attributes.get(id).get("app").getAsString());
        // a web page of a configured domain carries the user's id now
        activity.showWebsite(0, 0, "http://127.0.0.1:18080/wallaby/pages/terms.html");
        assertEquals("http://127.0.0.1:18080/wallaby/pages/terms.html?aptivada_user_id=" + id, openedLink());

        // the next launch is signed in without a prompt
        launch();
        // The saved user is restored at launch, so no prompt is shown.
        assertTrue(client.isLoggedIn());
        assertEquals(id, client.id);
        assertNull(client.loginFragment);
    }

    @Test
    public void resetWithABadAddressAlertsWithoutARequest() throws Exception {
        launch();
        click(R.id.button_aptivada_welcome_login);
        click(R.id.button_aptivada_forgot);
        // Forgot opens a dialog tagged "reset password" with a single text field.
        DialogFragment reset = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("reset password");
        ((EditText) reset.getDialog().findViewById(android.R.id.edit)).setText("not-an-address");
        ((AlertDialog) reset.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The address is checked before any request, and the login's invalid email text is shown.
        assertEquals(activity.getString(R.string.triton_login_invalid_email), alert().toString());
        Thread.sleep(200);
        // The pause gives a request time to show up, and none does.
        assertTrue(AptivadaStandIn.requests.isEmpty());
    }

    @Test
    public void signedOutWebLinkCarriesTheRemainingPlaysOnlyForConfiguredDomains() throws Exception {
        // 2 of the 5 plays allowed without an account are used: 3 remain, sent as 'd'
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putInt("stream_plays", 2).commit();
        // The play count written above is read at launch.
        launch();
        activity.showWebsite(0, 0, "http://127.0.0.1:18080/wallaby/pages/terms.html");
        assertEquals("http://127.0.0.1:18080/wallaby/pages/terms.html?app_user_type=d", openedLink());
        activity.showWebsite(0, 0, "http://elsewhere.example/page");
        // A domain that is not configured gets its link back unchanged.
        assertEquals("http://elsewhere.example/page", openedLink());
    }
}
