/*
 * Handles callbacks from the JPush SDK. A custom message with non-empty text becomes a local
 * heads-up notification on the shared high-priority channel, and the screen is woken briefly if it
 * is off. Tapping that notification, or opening a JPush notification, starts MainActivity and
 * passes any extras under the key push_extra. Arrival and alias results are only logged.
 * Notification ids come from a static counter that lasts as long as the process, so each post gets
 * its own slot and does not replace the last one.
 */
package com.dramenex.im;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.priririx.im.main.MainActivity;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.service.JPushMessageReceiver;

public class MyJPushMessageReceiver extends JPushMessageReceiver {
    private static final String TAG = "JPushReceiver";
    /**
     * The counter is incremented after each post, so ids run 5000, 5001 and so on, and restart at
     * 5000 when the process restarts. MyJPushReceiver keeps its own counter, which starts at 3000.
     */
    private static int sNotificationId = 5000;

    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        Log.d(TAG, "[onMessage] " + (customMessage != null ? customMessage.toString() : "null"));
        // A null or empty message posts nothing; title and extra may still be null and are handled
        // later.
        if (customMessage != null && customMessage.message != null && !customMessage.message.isEmpty()) {
            showFloatingHeadsUpNotification(context, customMessage.title, customMessage.message, customMessage.extra);
        }
    }

    @Override
    public void onNotifyMessageArrived(Context context, cn.jpush.android.api.NotificationMessage notificationMessage) {
        Log.d(TAG, "[onNotifyMessageArrived] " + (notificationMessage != null ? notificationMessage.toString() : "null"));
    }

    @Override
    public void onNotifyMessageOpened(Context context, cn.jpush.android.api.NotificationMessage notificationMessage) {
        Log.d(TAG, "[onNotifyMessageOpened] " + (notificationMessage != null ? notificationMessage.toString() : "null"));
        Intent mainIntent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed to start an activity from a receiver Context; CLEAR_TOP with
        // SINGLE_TOP reuses a running MainActivity and removes the activities above it instead of
        // stacking a new copy.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        if (notificationMessage != null && notificationMessage.notificationExtras != null) {
            mainIntent.putExtra("push_extra", notificationMessage.notificationExtras);
        }
        context.startActivity(mainIntent);
    }

    @Override
    public void onAliasOperatorResult(Context context, cn.jpush.android.api.JPushMessage jPushMessage) {
        Log.d(TAG, "[onAliasOperatorResult] " + (jPushMessage != null ? jPushMessage.toString() : "null"));
        // An error code of 0 counts as success and any other code is logged as a failure; a null
        // result logs nothing further.
        if (jPushMessage != null && jPushMessage.getErrorCode() == 0) {
            Log.i(TAG, "Alias set SUCCESS for: " + jPushMessage.getAlias());
        } else if (jPushMessage != null) {
            Log.e(TAG, "Alias set FAILED, errorCode=" + jPushMessage.getErrorCode());
        }
    }

    private void showFloatingHeadsUpNotification(Context context, String title, String content, String extra) {
        try {
            // Makes sure the channel exists before posting to it; re-creating an existing channel
            // leaves its settings unchanged.
            MyApplication.createChannel(context);

            try {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // Wakes the screen only when it is off. The 3000 ms timeout releases the lock on
                // its own, and a failure here is only logged, so the notification is still posted.
                if (pm != null && !pm.isInteractive()) {
                    PowerManager.WakeLock wakeLock = pm.newWakeLock(
                            PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                            "priririx:jpush_screen_wakeup");
                    wakeLock.acquire(3000);
                }
            } catch (Exception e) {
                Log.w(TAG, "JPush screen wakeup warning: " + e.getMessage());
            }

            Intent mainIntent = new Intent(context, MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            if (extra != null && !extra.isEmpty()) {
                mainIntent.putExtra("push_extra", extra);
            }

            // FLAG_IMMUTABLE is added only on API 23 and up; UPDATE_CURRENT replaces the extras of
            // a matching PendingIntent.
            int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                piFlags |= PendingIntent.FLAG_IMMUTABLE;
            }
            // The request code is the current time in milliseconds cast to int, keeping its low 32
            // bits. Separate codes keep each notification's PendingIntent and its push_extra
            // apart, though two posts in the same millisecond get the same code.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context, (int) System.currentTimeMillis(), mainIntent, piFlags);

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // The title falls back to a fixed default when it is null or empty, and content falls
            // back to an empty string. PRIORITY_MAX drives heads-up display below Android 8.0; on
            // newer versions the channel's importance decides. The full-screen intent reuses the
            // tap intent, and auto-cancel removes the notification once it is tapped.
            androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(
                    context, MyApplication.HIGH_PRIORITY_CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle((title != null && !title.isEmpty()) ? title : "轻聊")
                    .setContentText(content != null ? content : "")
                    .setTicker(title + ": " + content)
                    .setStyle(new androidx.core.app.NotificationCompat.BigTextStyle().bigText(content))
                    .setPriority(androidx.core.app.NotificationCompat.PRIORITY_MAX)
                    .setCategory(androidx.core.app.NotificationCompat.CATEGORY_MESSAGE)
                    .setVisibility(androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC)
                    .setDefaults(androidx.core.app.NotificationCompat.DEFAULT_ALL)
                    .setSound(soundUri)
                    .setVibrate(new long[] { 0, 350, 150, 350 })
                    .setLights(android.graphics.Color.parseColor("#ff416c"), 1000, 1000)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setFullScreenIntent(pendingIntent, false)
                    .setOnlyAlertOnce(false);

            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify(sNotificationId++, builder.build());
            }
        } catch (Exception e) {
            // An exception while building or posting is only logged, so it does not reach the SDK
            // callback.
            Log.e(TAG, "Error displaying heads-up notification: " + e.getMessage());
        }
    }
}
