/*
 * Runs when the job scheduled by MyFirebaseMessagingService for a background notification starts.
 * It takes the notification ID from the job extras and the stored token, then sends a local
 * "sendPushReceivedMessage" broadcast so a registered receiver can report receipt.
 */
package de.elrolio.citypizzaHalle;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class MyJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters myJob) {
        Bundle bundle = myJob.getExtras();
        String notificationID = bundle.get("notificationID").toString();
        SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
        // This uses the same placeholder default as the messaging service when no token is stored.
        String token = settings.getString("token", "failToRegisterForRemoteNotifications");

        Intent intnt = new Intent("sendPushReceivedMessage");
        intnt.putExtra("message", "sendPushReceivedMessage");
        intnt.putExtra("notificationID", notificationID);
        intnt.putExtra("token", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intnt);

        return false; // Answers the question: "Is there still work going on?"
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        // Returning false asks the dispatcher not to reschedule the job if it is stopped early.
        return false;
    }
}
