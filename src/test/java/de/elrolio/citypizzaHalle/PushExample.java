/*
 * Properties given as -Dpush.<key> become the push's data, so a run can be steered from the
 * command line. After each push the main looper is idled, because local broadcasts are posted to
 * it rather than delivered at once. The alert is read after the first push, the notifications
 * after the second, and the started jobs are run until none remain.
 */
package de.elrolio.citypizzaHalle;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The example that the README's start command runs, playing the push service's part: it starts
 * MainActivity, hands MyFirebaseMessagingService a push of the -Dpush.&lt;key&gt; values while the
 * activity is resumed and again after it is paused, runs the job that was started, and prints
 * what the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

    @Test
    public void run() throws InterruptedException {
        Bundle data = new Bundle();
        // Unset properties are left out rather than stored empty, so -Dpush.title=Pizza alone
        // gives the data {title=Pizza}.
        for (String key : new String[] {"title", "message", "url", "yesButtonName", "noButtonName", "notificationID"}) {
            if (System.getProperty("push." + key) != null) {
                data.putString(key, System.getProperty("push." + key));
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        // setup creates, starts and resumes the activity, so the first push arrives while it
        // counts as running.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

        service.onMessageReceived(new RemoteMessage(data));
        shadowOf(Looper.getMainLooper()).idle();
        // Null when no dialog has been shown.
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (alert != null) {
            System.out.println("Alert: " + shadowOf(alert).getTitle() + " / " + shadowOf(alert).getMessage());
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                // A button whose name is empty is not visible and is skipped.
                if (alert.getButton(which).getVisibility() == View.VISIBLE) {
                    System.out.println("  Button: " + alert.getButton(which).getText());
                }
            }
        }

        // Pausing clears the running flag, so the second push takes the path that posts a
        // notification and starts the job.
        main.pause();
        service.onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // getNextStartedService hands out each started intent once, so the loop ends when all of
        // them have been run.
        for (Intent job; (job = shadowOf(app).getNextStartedService()) != null; ) {
            Robolectric.buildService(MyJobService.class, job).create().startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
        awaitReceipts();
    }

    /** Waits for the receipts that MainActivity's receiver sends off the main thread. */
    static void awaitReceipts() throws InterruptedException {
        // Only threads alive at this snapshot are joined; a receipt thread that has already ended
        // is not in the set and needs no wait.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("pushReceived")) {
                thread.join();
            }
        }
    }
}
