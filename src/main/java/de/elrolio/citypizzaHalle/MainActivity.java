/*
 * Keeps the latest push fields in static variables that the push service fills through the
 * setters, and reacts to two local broadcast actions through one receiver. A receipt broadcast
 * turns its token and notificationID extras into a query that getToServer sends on a background
 * thread. An alert broadcast shows a dialog built from the stored fields, whose positive button
 * opens the stored URL. The setters must run before the alert broadcast is delivered, since the
 * dialog reads the fields only then.
 */
package de.elrolio.citypizzaHalle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/**
 * The launcher activity. Holds what MyFirebaseMessagingService hands it from a push, shows the
 * push's alert and opens push URLs. Its local receiver also reports the deferred push receipts
 * that MyJobService sends.
 */
public class MainActivity extends Activity {

    /**
     * True only between onResume and onPause; static so other classes can read it through
     * getIsActifityRunning without holding the activity.
     */
    private static boolean isActifityRunning = false;
    /**
     * Each field keeps its last set value until its setter replaces it, across pushes and activity
     * instances; the yes button starts as OK and the no button as empty, which hides it.
     */
    private static String urlFromPush = "";
    private static String notificationTitleFromPush = "";
    private static String notificationMessageFromPush = "";
    private static String notificationYesButtonNameFromPush = "OK";
    private static String notificationNoButtonNameFromPush = "";

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("sendPushReceivedMessage")) {
                // With token t1 and notificationID 8 this gives the resource's folder name
                // followed by ?cl=api&mt=pushReceived&token=t1&notificationID=8; a missing extra
                // is concatenated as the text null.
                String postString = getString(R.string.OrdnernameKunde) + "?cl=api&mt=pushReceived&token="
                        + intent.getStringExtra("token") + "&notificationID=" + intent.getStringExtra("notificationID");
                // A device refuses network calls on the main thread.
                new Thread(() -> {
                    try {
                        // The response body is returned but not used here.
                        getToServer("https://kundenapp.vendor.example/", postString);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }, "pushReceived").start();
            } else {
                // An empty no-button name leaves the negative button hidden.
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(notificationTitleFromPush)
                        .setMessage(notificationMessageFromPush)
                        .setPositiveButton(notificationYesButtonNameFromPush, (dialog, which) -> openURL(urlFromPush))
                        .setNegativeButton(notificationNoButtonNameFromPush, null)
                        .show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered from onCreate to onDestroy, not only while resumed, so receipts that a job
        // broadcasts while the activity is paused are still sent.
        IntentFilter filter = new IntentFilter("sendNotificationAlertIntent");
        filter.addAction("sendPushReceivedMessage");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        // The extra is null on a normal launch, and openURL then does nothing.
        openURL(getIntent().getStringExtra("PUSHURL"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActifityRunning = true;
    }

    @Override
    protected void onPause() {
        isActifityRunning = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void openURL(String url) {
        if (url != null && !url.isEmpty()) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /**
     * Sends a GET request for urlString + postString and returns the response body.
     */
    public static String getToServer(String urlString, String postString) throws IOException {
        try (InputStream in = new URL(urlString + postString).openStream()) {
            // The \A delimiter matches only at the start of input, so next returns the whole body
            // as one token; an empty body has no token and gives an empty string.
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    public static boolean getIsActifityRunning() {
        return isActifityRunning;
    }

    public static void setURLFromPush(String url) {
        urlFromPush = url;
    }

    public static void setNotificationTitleFromPush(String title) {
        notificationTitleFromPush = title;
    }

    public static void setNotificationMessageFromPush(String message) {
        notificationMessageFromPush = message;
    }

    public static void setNotificationYesButtonNameFromPush(String yesButtonName) {
        notificationYesButtonNameFromPush = yesButtonName;
    }

    public static void setNotificationNoButtonNameFromPush(String noButtonName) {
        notificationNoButtonNameFromPush = noButtonName;
    }
}
