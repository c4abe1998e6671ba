/*
 * Handles Firebase Cloud Messaging data messages and token refreshes for the app. A message's
 * fields are read from its data map with "" as the default, and receipt is reported to a server
 * chosen by the R.string.OrdnernameKunde resource. Then, if MainActivity reports itself running,
 * the content goes to its static setters and a local "sendNotificationAlertIntent" broadcast
 * follows. Otherwise a system notification is posted, its ID is appended to the "notificationIDs"
 * list, and MyJobService is scheduled. The "prefs" SharedPreferences hold the shared state:
 * "token" is written by onNewToken and read for every message, and "notificationIDs" is appended
 * in sendNotification and checked in the foreground branch.
 */
package de.elrolio.citypizzaHalle;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            // Every optional field below follows the same pattern: a missing key leaves the local
            // value as "", so later code never sees null from the map.
            Map<String, String> mymap = remoteMessage.getData();

            Object myMessageText = mymap.get("message");
            String message = "";
            if(myMessageText != null){
                message = myMessageText.toString();
            }

            Object myTitleText = mymap.get("title");
            String title = "";
            if(myTitleText != null){
                title = myTitleText.toString();
            }

            Object myLinkText = mymap.get("url");
            String url = "";
            if(myLinkText != null) {
                url = myLinkText.toString();
                // The URL reaches MainActivity at once, whether or not the activity is running,
                // and only when the key is present.
                MainActivity.setURLFromPush(url);
            }

            Object myYesButtonNameText = mymap.get("yesButtonName");
            String yesButtonName = "";
            if(myYesButtonNameText != null) {
                yesButtonName = myYesButtonNameText.toString();
            }

            Object myNoButtonNameText = mymap.get("noButtonName");
            String noButtonName = "";
            if(myNoButtonNameText != null) {
                noButtonName = myNoButtonNameText.toString();
            }

            SharedPreferences settings = getSharedPreferences("prefs", Context.MODE_PRIVATE);
            // This placeholder is sent as the token when onNewToken has never stored one.
            String token = settings.getString("token", "failToRegisterForRemoteNotifications");

            Object myNotificationIDText = mymap.get("notificationID");
            String notificationID = "";
            if(myNotificationIDText != null){
                notificationID = myNotificationIDText.toString();
            }
            // A missing, empty or literal "null" ID becomes "noID", so the receipt report and the
            // seen-check always carry a value.
            if(notificationID == "" || notificationID == null || notificationID.isEmpty() || notificationID.equals("null")) {
                notificationID = "noID";
            }
            // Receipt is reported before the display branch, so it happens for foreground and
            // background messages alike.
            sendPushReceivedMessage(token, notificationID);

            boolean isActifityRunning = MainActivity.getIsActifityRunning();
            if(isActifityRunning){
                // The yes button falls back to "OK" and the no button to "". A value of "null"
                // counts as absent, just like a missing key.
                if(yesButtonName != "" && yesButtonName != null && !yesButtonName.isEmpty() && !yesButtonName.equals("null")) {
                    MainActivity.setNotificationYesButtonNameFromPush(yesButtonName);
                } else{
                    MainActivity.setNotificationYesButtonNameFromPush("OK");
                }
                if(noButtonName != "" && noButtonName != null&& !noButtonName.isEmpty() && !noButtonName.equals("null")) {
                    MainActivity.setNotificationNoButtonNameFromPush(noButtonName);
                } else{
                    MainActivity.setNotificationNoButtonNameFromPush("");
                }
                // This repeats the earlier call but also runs when "url" was absent, passing ""
                // and so replacing any URL left from an earlier push.
                MainActivity.setURLFromPush(url);

                MainActivity.setNotificationTitleFromPush(title);
                MainActivity.setNotificationMessageFromPush(message);

                // The foreground branch only reads this list and never appends to it; only
                // sendNotification adds IDs. For example, with ";12;15" stored, ID "12" matches
                // ";12;" and no alert is sent, while "5" finds no ";5;" and the alert is sent.
                String notificationIDs = settings.getString("notificationIDs", "");
                // Only a whole ";"-separated entry counts as already seen. notificationID == "noID"
                // is a reference comparison against the literal assigned above.
                if(!(notificationIDs + ";").contains(";" + notificationID + ";") || notificationID == "noID")
                {
                    Log.d(TAG, "displayAlert: " + title);
                    // The broadcast carries only a marker, the ID and the token. The title,
                    // message and buttons reach the receiver through the static setters called
                    // above, so those calls must come first.
                    Intent intnt = new Intent("sendNotificationAlertIntent");
                    intnt.putExtra("message", "newMessage");
                    intnt.putExtra("notificationID", notificationID);
                    intnt.putExtra("token", token);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intnt);
                }


            } else {
                // Background path: the notification is posted first, then a job is scheduled that
                // later broadcasts "sendPushReceivedMessage" with the same ID.
                sendNotification(message, title, url, notificationID, token);
                scheduleJob(notificationID);
            }
        }

    }
    /**
     * Builds a base URL and a query string for the resource's folder name and passes them to
     * MainActivity.getToServer. The token and ID are inserted as they are.
     */
    public void sendPushReceivedMessage(String token, String notificationID) {

        try {
            String OrdnerNameKunde = getResources().getString(R.string.OrdnernameKunde);
            // For "bugMessenger" no report is sent at all.
            if(!OrdnerNameKunde.equals("bugMessenger")) {
                String urlString = "https://kundenapp.vendor.example/";
                // Default: the folder name is put before the query. Branches that change only
                // urlString, such as "kundenapp2" or "clickpayapp", keep this prefixed postString.
                String postString = OrdnerNameKunde + "?cl=api&mt=pushReceived&token=" + token + "&notificationID=" + notificationID;

                if(OrdnerNameKunde.equals("ClickfoodManager") || OrdnerNameKunde.equals("TischManager") || OrdnerNameKunde.equals("ClickfoodKundenCenterApp")){
                    urlString = "https://kundencenter.vendor.example/";
                    postString = "?cl=api&mt=pushReceived&token=" + token + "&notificationID=" + notificationID;
                } else if (OrdnerNameKunde.equals("DiMS")){
                    urlString = "https://partner.example/projekte/dims2/";
                    postString = "?cl=app&mt=tokenempfangen&token=" + token + "&notificationID=" + notificationID;
                } else if (OrdnerNameKunde.equals("ClickBox")) {
                    urlString = "https://box.vendor.example/";
                    postString = "?cl=api&mt=pushReceived&token=" + token + "&notificationID=" + notificationID;
                } else if (OrdnerNameKunde.equals("kundenapp2")) {
                    urlString = "https://kundenapp2.vendor.example/";
                } else if (OrdnerNameKunde.equals("gastroSystemPointKunden")) {
                    urlString = "https://partner.example/projekte/gastroSystemPoint_KundenApp/";
                    postString = "?cl=api&mt=pushReceived&token=" + token + "&notificationID=" + notificationID;
                } else if (OrdnerNameKunde.equals("gastroSystemPointService")) {
                    urlString = "https://partner.example/projekte/gastroSystemPoint_ServiceApp/";
                    postString = "?cl=api&mt=pushReceived&token=" + token + "&notificationID=" + notificationID;
                } else if (OrdnerNameKunde.equals("justDevelop")) {
                    urlString = "http://dev.example/";
                    postString = "er/pushNotification/pushReceiver/pushReceived.php?token=" + token + "&notificationID=" + notificationID;
                } else if (OrdnerNameKunde.equals("deinkempenHaendlerApp")) {
                    urlString = "https://partner.example/projekte/deinkempenHaendlerApp/";
                } else if (OrdnerNameKunde.equals("deinkempende")) {
                    urlString = "https://partner.example/projekte/deinkempenApp/";
                } else if(OrdnerNameKunde.equals("clickpayapp")){
                    urlString = "https://payapp.vendor.example/";
                } else if (OrdnerNameKunde.equals("apptitoDemo")) {
                    // The folder name is already part of the base here, so the query drops it, and
                    // it has no "cl" parameter.
                    urlString = "https://kundenapp2.vendor.example/" + "apptitoDemo";
                    postString = "?mt=pushReceived&token=" + token + "&notificationID=" + notificationID;
                }

                // An IOException thrown here is caught below and only printed, so the message
                // handling still goes on.
                MainActivity.getToServer(urlString, postString);
            }

        } catch (IOException e) {
            e.printStackTrace();
        };

    }

    /**
     * Called when the FCM registration token is refreshed.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        // The new token is only stored locally. It is sent to a server later, with each receipt
        // report.
        sendRegistrationToServer(token);
    }

    /**
     * Schedule a job using FirebaseJobDispatcher.
     */
    private void scheduleJob(String notificationID) {
        // The ID travels in the job extras because MyJobService has no other way to learn which
        // notification it belongs to.
        Bundle myExtrasBundle = new Bundle();
        myExtrasBundle.putString("notificationID", notificationID);

        // Below Lollipop no job is scheduled, so the delayed receipt broadcast never happens on
        // those devices.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
            // With the fixed tag and setReplaceCurrent(false), a job already scheduled under
            // "my-job-tag" is kept rather than replaced by this one.
            Job myJob = dispatcher.newJobBuilder()
                    .setService(MyJobService.class)
                    .setTag("my-job-tag")
                    .setExtras(myExtrasBundle)
                    .setReplaceCurrent(false)
                    .build();
            dispatcher.schedule(myJob);
        }
    }

    /**
     * Logs that a short lived task is done.
     */
    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Stores the token in "prefs", where the receipt reports read it.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        // commit() writes synchronously, so a message handled right after this already reads the
        // new token.
        getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("token", token).commit();
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody, String title, String url, String notificationID, String token) {
        SharedPreferences settings = this.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = settings.edit();
        String notificationIDs = settings.getString("notificationIDs", "");
        // pushID comes from the number of stored entries before appending. "" splits to 1 entry,
        // giving 2. After ";7" is appended it splits to 2 entries, giving 3. Each notification
        // thus gets a new ID and request code, and earlier ones are not replaced.
        int pushID = notificationIDs.split(";").length+1;
        Log.i("GCM", "notificationID: " + notificationID);
        // The ID is appended even if it is already listed or is "noID". This is the list the
        // foreground branch checks.
        e.putString("notificationIDs", notificationIDs+";"+notificationID);
        e.commit();
        Intent intent = new Intent(this, MainActivity.class);
        // Opening the notification starts MainActivity in a fresh task, with the URL, ID and token
        // as extras.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("PUSHURL", url);
        intent.putExtra("notificationID", notificationID);
        intent.putExtra("token", token);
        // A distinct request code per notification keeps each PendingIntent's extras separate.
        // FLAG_ONE_SHOT lets it be used only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, pushID /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        int icon = R.drawable.ic_launcher;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            icon = R.drawable.ic_push;
        }

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(icon)
                        .setColor(Color.parseColor("#BE2009"))
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This runs on every notification. Creating a channel whose ID already exists does not
            // add a second channel.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(pushID /* ID of notification */, notificationBuilder.build());

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        PowerManager.WakeLock wl = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP), "TAG");

        // The timeout releases the lock after 15000 ms without an explicit release.
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the notification arrives.
        wl.acquire(15000);
    }
}
