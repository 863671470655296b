/*
 * Receives JPush broadcasts as a plain BroadcastReceiver and branches on the intent action string.
 * A registration broadcast only logs the id. A received message or notification with non-empty
 * alert text is reposted as a local heads-up notification on the shared high-priority channel, and
 * an opened notification brings up MainActivity. Unlike MyJPushMessageReceiver, it does not call
 * MyApplication.createChannel before posting, it marks notifications as calls with a high-priority
 * full-screen intent, and it numbers them from its own counter starting at 3000.
 */
package com.dramenex.im;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.priririx.im.main.MainActivity;

public class MyJPushReceiver extends BroadcastReceiver {
    private static final String TAG = "JPushReceiver";
    private static int sNotificationId = 3000;

    @Override
    public void onReceive(Context context, Intent intent) {
        // getExtras can return null, so each read below checks bundle first.
        Bundle bundle = intent.getExtras();
        String action = intent.getAction();

        if ("cn.jpush.android.intent.REGISTRATION".equals(action)) {
            // A missing key gives null rather than the empty string.
            String regId = bundle != null
                    ? bundle.getString("cn.jpush.android.REGISTRATION_ID")
                    : "";
            Log.d(TAG, "JPush Registration ID: " + regId);
        } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(action)
                || "cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(action)) {

            // The title gets the default here only when there is no bundle; a missing key gives
            // null, which the check below also replaces.
            String title = bundle != null
                    ? bundle.getString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE")
                    : "轻聊";
            String content = bundle != null
                    ? bundle.getString("cn.jpush.android.ALERT")
                    : "";
            String extra = bundle != null
                    ? bundle.getString("cn.jpush.android.EXTRA")
                    : "";

            if (title == null || title.isEmpty()) title = "轻聊";
            // Without alert text nothing is posted, so a broadcast carrying only a title or extras
            // is dropped.
            if (content != null && !content.isEmpty()) {
                showFloatingHeadsUpNotification(context, title, content, extra);
            }
        } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(action)) {
            Log.d(TAG, "User clicked push notification!");
            // No push_extra is attached here, unlike the opened callback in
            // MyJPushMessageReceiver.
            Intent mainIntent = new Intent(context, MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mainIntent);
        }
    }

    /**
     * Builds and posts a high-priority heads-up notification with sound, vibration
     * and a full-screen intent.
     */
    private void showFloatingHeadsUpNotification(Context context, String title, String content, String extra) {
        try {
            // 1. Build the click-action Intent that brings MainActivity to the front or launches it
            Intent mainIntent = new Intent(context, MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            // Extras ride on the tap intent under push_extra only when they are non-empty.
            if (extra != null && !extra.isEmpty()) {
                mainIntent.putExtra("push_extra", extra);
            }

            // FLAG_IMMUTABLE is only added on API 23 and up.
            int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                piFlags |= PendingIntent.FLAG_IMMUTABLE;
            }
            // A time-based request code keeps the PendingIntents of separate notifications apart,
            // so UPDATE_CURRENT does not overwrite an earlier one's extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context, (int) System.currentTimeMillis(), mainIntent, piFlags);

            // 2. Default notification sound
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // 3. Assemble the notification
            androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(
                    context, MyApplication.HIGH_PRIORITY_CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(content)
                    // BigTextStyle allows full text view when expanded or when popping as heads-up
                    .setStyle(new androidx.core.app.NotificationCompat.BigTextStyle().bigText(content))
                    .setPriority(androidx.core.app.NotificationCompat.PRIORITY_MAX) // Triggers Heads-up popup
                    .setCategory(androidx.core.app.NotificationCompat.CATEGORY_CALL)
                    .setVisibility(androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC)
                    .setDefaults(androidx.core.app.NotificationCompat.DEFAULT_ALL) // default system sound & vibrate
                    .setSound(soundUri)
                    .setVibrate(new long[] { 0, 300, 150, 300 })
                    .setLights(android.graphics.Color.parseColor("#ff416c"), 1000, 1000)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setFullScreenIntent(pendingIntent, true);

            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Each post takes the current counter value and advances it, so successive
                // messages stack instead of replacing each other.
                notificationManager.notify(sNotificationId++, builder.build());
            }
        } catch (Exception e) {
            // Failures are only logged, so onReceive still finishes normally.
            Log.e(TAG, "Error displaying heads-up notification: " + e.getMessage());
        }
    }
}
