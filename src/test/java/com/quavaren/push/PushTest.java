/*
 * Tests how MessagingService handles push data: a message with a body becomes a notification and
 * is reported as Received; tapping that notification opens MainActivity, which reports Clicked and
 * follows the link; a message without a body is dropped; and a new token registers the device.
 * Sent events and registrations are recorded in PushStandIn's static lists, which setUp clears so
 * that each test sees only its own. WorkManager is initialised once per process before the service
 * is built.
 */
package com.quavaren.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.quavaren.wallaby.FormToEmailFragment;
import com.sagacom.lazer1033.MainActivity;
import com.sagacom.lazer1033.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Host;
import standin.PushStandIn;
import standin.WallabyStandIn;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private MessagingService service;

    @Before
    public void setUp() {
        Host.setUp();
        PushStandIn.events.clear();
        PushStandIn.registrations.clear();
        // what the device's startup provider does, which Robolectric does not run
        if (!WorkManager.isInitialized()) WorkManager.initialize(context, new Configuration.Builder().setDefaultProcessName(context.getPackageName()).build());
        // Building through Robolectric runs the service's onCreate before any test calls it.
        service = Robolectric.buildService(MessagingService.class).create().get();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds 25 ms apart, about 5 s, idling the main looper because the reports are
        // sent asynchronously.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    private static RemoteMessage message(String... data) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        // Data comes in key and value pairs; an odd count would read past the array.
        for (int i = 0; i < data.length; i += 2) builder.addData(data[i], data[i + 1]);
        return builder.build();
    }

    @Test
    public void messageIsShownAndReportedReceived() throws InterruptedException {
        service.onMessageReceived(message("message_id", "m1", "body", "Contest tonight", "link_url", "jav4-lazer1033://contests",
                "media_url", "http://127.0.0.1:18080/wallaby/media/splash.png"));
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Contest tonight", shadowOf(shown.get(0)).getContentText().toString());
        assertNotNull(shadowOf(shown.get(0)).getBigPicture()); // the message's picture
        assertEquals("jav4-lazer1033://contests", shadowOf(shown.get(0).contentIntent).getSavedIntent().getDataString());
        // The Received report is sent after the notification appears, so it is awaited rather than
        // checked at once.
        await(() -> !PushStandIn.events.isEmpty());
        JsonObject event = PushStandIn.events.get(0);
        assertEquals("m1", event.get("message_id").getAsString());
        assertEquals("Received", event.get("event").getAsString());
        // The reported device id must match the id Jacapush holds.
        assertEquals(Jacapush.getInstance().getDeviceId(), event.get("device_id").getAsString());
    }

    @Test
    public void tappedNotificationOpensItsLinkAndReportsClicked() throws InterruptedException {
        assertFalse(FirebaseApp.getApps(context).isEmpty()); // started with the app
        WallabyStandIn.reset();
        service.onMessageReceived(message("message_id", "m3", "body", "Write to us", "link_url", "jav4-lazer1033://contact"));
        // The saved intent inside the notification's PendingIntent starts MainActivity just as a
        // tap would.
        Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // MainActivity's onCheckIntent reports the Clicked event for message m3.
        await(() -> PushStandIn.events.stream().anyMatch(e -> "Clicked".equals(e.get("event").getAsString()) && "m3".equals(e.get("message_id").getAsString())));
        await(() -> activity.get_appConfig() != null);
        Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.mainFullscreenContent);
        // The message's link leads to a FormToEmailFragment inside the home fragment's feature
        // container.
        assertTrue(home.getChildFragmentManager().findFragmentById(R.id.featureContainerContent) instanceof FormToEmailFragment);
    }

    @Test
    public void messageWithoutBodyIsDropped() throws InterruptedException {
        service.onMessageReceived(message("message_id", "m2"));
        // The sleep and idle give any asynchronous report time to arrive before the lists are
        // checked as empty.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(PushStandIn.events.isEmpty());
    }

    @Test
    public void newTokenRegistersTheDevice() throws InterruptedException {
        service.onNewToken("token-1");
        // Registration is asynchronous, so the first one is awaited before its token, app id and
        // platform are read.
        await(() -> !PushStandIn.registrations.isEmpty());
        JsonObject registration = PushStandIn.registrations.get(0);
        assertEquals("token-1", registration.get("token").getAsString());
        assertEquals("lazer1033", registration.get("app_id").getAsString());
        assertEquals("android", registration.get("platform").getAsString());
    }
}
