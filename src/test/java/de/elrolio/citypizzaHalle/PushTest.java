package de.elrolio.citypizzaHalle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The server prints method and URI; the path comes from the OrdnernameKunde string resource
     * that MainActivity puts after the base URL.
     */
    private static final String RECEIPT = "GET /citypizzaHalle?cl=api&mt=pushReceived&token=";
    private static Process server;
    private static BufferedReader requests;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;

    /** Starts the vendor's stand-in server as the README does, and waits until it listens. */
    @BeforeClass
    public static void startServer() throws IOException {
        // The source path is relative, so the tests must run from the project root; the server's
        // errors go to the test's own error output.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/vendor/VendorServer.java")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        requests = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // readLine blocks until the server's first line, so no test starts before it listens, and
        // any other first line fails the whole class.
        assertEquals("Listening on https://kundenapp.vendor.example/", requests.readLine());
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /** The requests that the server has printed so far; it prints each one before it answers. */
    private static String received() throws IOException {
        StringBuilder lines = new StringBuilder();
        // ready is true only while data is already buffered, so this returns without waiting and
        // sees only requests printed before the call.
        while (requests.ready()) {
            lines.append(requests.readLine()).append('\n');
        }
        return lines.toString();
    }

    @Before
    public void forgetRequests() throws IOException {
        // Discards lines left by earlier tests so each test compares only its own requests.
        received();
    }

    @After
    public void closeApp() {
        if (main != null) {
            // Running the activity through onDestroy unregisters its receiver before the next
            // test.
            main.pause().stop().destroy();
        }
    }

    private void receive(String... keysAndValues) {
        Bundle data = new Bundle();
        // Arguments are read as key, value pairs, so receive("title", "Pizza") gives the data
        // {title=Pizza}; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification onlyNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void pushWhileOpenShowsAlertWhoseYesButtonOpensUrl() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        receive("title", "Pizza", "message", "Ready", "url", "https://example.org/menu");

        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pizza", shadowOf(alert).getTitle());
        assertEquals("Ready", shadowOf(alert).getMessage());
        // No noButtonName is sent, so the empty value hides the negative button.
        assertEquals(View.GONE, alert.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        Button yes = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("OK", yes.getText().toString());
        yes.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/menu"), view.getData());
    }

    @Test
    public void pushAlreadyInHistoryShowsNoAlert() {
        // The first push arrives with no activity and records ID 42; the second, though the
        // activity is now running, carries the same ID and shows no alert.
        receive("title", "Pizza", "notificationID", "42");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        receive("title", "Pizza", "notificationID", "42");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void pushWhileClosedPostsNotificationAndSchedulesJob() {
        receive("title", "Pizza", "message", "Ready", "notificationID", "42");

        Notification notification = onlyNotification();
        assertEquals("Pizza", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ready", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getString(R.string.default_notification_channel_id), notification.getChannelId());
        // Each stored ID is preceded by a semicolon, so one push with ID 42 leaves ;42.
        assertEquals(";42", app.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("notificationIDs", ""));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Intent job = shadowOf(app).getNextStartedService();
        assertEquals(MyJobService.class.getName(), job.getComponent().getClassName());
        assertEquals("42", job.getStringExtra("notificationID"));
    }

    @Test
    public void notificationTapOpensPushUrl() {
        receive("title", "Pizza", "url", "https://example.org/menu");
        // The saved intent is the one the notification would launch; building MainActivity with it
        // makes onCreate open its PUSHURL extra.
        Intent tap = shadowOf(onlyNotification().contentIntent).getSavedIntent();

        main = Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertEquals(Uri.parse("https://example.org/menu"), shadowOf(main.get()).getNextStartedActivity().getData());
    }

    @Test
    public void everyDataPushReportsItsReceipt() throws IOException {
        receive("title", "Pizza", "notificationID", "42");
        receive("title", "Pizza");
        // Both pushes report a receipt with no activity present; before onNewToken has given a
        // token, the token sent is failToRegisterForRemoteNotifications, and a push without
        // notificationID is reported as noID.
        assertEquals(RECEIPT + "failToRegisterForRemoteNotifications&notificationID=42\n"
                + RECEIPT + "failToRegisterForRemoteNotifications&notificationID=noID\n", received());
    }

    @Test
    public void deferredJobReportsReceiptThroughMainActivity() throws InterruptedException, IOException {
        // The activity exists but is paused, so the push defers its receipt to a job, which
        // reaches MainActivity's receiver.
        main = Robolectric.buildActivity(MainActivity.class).setup().pause();
        receive("title", "Pizza", "notificationID", "7");
        Intent job = shadowOf(app).getNextStartedService();
        // Drains anything the push itself sent, so only the job's receipt is compared.
        received();

        Robolectric.buildService(MyJobService.class, job).create().startCommand(0, 1);
        // Idling delivers the job's broadcast to MainActivity's receiver, which starts the receipt
        // thread that awaitReceipts joins before the server's lines are read.
        shadowOf(Looper.getMainLooper()).idle();
        PushExample.awaitReceipts();
        assertEquals(RECEIPT + "failToRegisterForRemoteNotifications&notificationID=7\n", received());
    }

    @Test
    public void refreshedTokenIsReported() throws IOException {
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("t1");
        receive("title", "Pizza", "notificationID", "8");
        assertEquals(RECEIPT + "t1&notificationID=8\n", received());
    }
}
