/*
 * Sets the app up when the process starts. It initializes the TIMAppService singleton with this
 * Application, registers the high-priority notification channel, then turns on JPush debug
 * logging, initializes JPush and passes it the channel id string. Channel creation lives in the
 * static createChannel so that the push receivers can call it with any Context; the instance
 * method only forwards to it. The channel exists only on Android 8.0 and up, where its settings
 * decide how notifications built against HIGH_PRIORITY_CHANNEL_ID sound, vibrate and appear.
 */
package com.dramenex.im;

import android.app.Application;
import android.util.Log;

import com.priririx.im.TIMAppService;

import cn.jpush.android.api.JPushInterface;

public class MyApplication extends Application {
    private static final String TAG = "PririRixApp";
    /**
     * Both push receivers build every notification against this id. Once a channel exists on a
     * device, creating it again with the same id does not change its importance, sound or
     * vibration, so new values below only reach existing installs under a new id.
     */
    public static final String HIGH_PRIORITY_CHANNEL_ID = "priririx_msg_channel_v1";

    @Override
    public void onCreate() {
        super.onCreate();
        TIMAppService.getInstance().init(this);
        
        // Create the high-priority notification channel (Android 8.0+)
        createHighPriorityNotificationChannel();

        // Initialize JPush SDK
        Log.d(TAG, "Initializing JPush SDK...");
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);
        JPushInterface.setChannel(this, HIGH_PRIORITY_CHANNEL_ID);
    }

    public static void createChannel(android.content.Context context) {
        // Only for Android 8.0 (API 26) or higher
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            android.app.NotificationManager notificationManager = 
                    (android.app.NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            
            // getSystemService may return null, and in that case no channel is created and nothing
            // is logged.
            if (notificationManager != null) {
                // IMPORTANCE_HIGH lets notifications on this channel show as heads-up banners
                android.app.NotificationChannel channel = new android.app.NotificationChannel(
                        HIGH_PRIORITY_CHANNEL_ID,
                        "新消息与来电悬浮横幅",
                        android.app.NotificationManager.IMPORTANCE_HIGH
                );
                channel.setDescription("退出应用与锁屏时的顶部浮动横幅与强提醒");
                channel.enableLights(true);
                channel.setLightColor(android.graphics.Color.parseColor("#ff416c"));
                channel.enableVibration(true);
                // The pattern is pairs of off and on times in milliseconds: wait 0, vibrate 350,
                // pause 150, vibrate 350.
                channel.setVibrationPattern(new long[] { 0, 350, 150, 350 });
                
                // Visibility set to PUBLIC to show up on locked screen
                channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
                // Bypass Do-Not-Disturb
                channel.setBypassDnd(true);
                channel.setShowBadge(true);

                // Default notification sound, falling back to the default ringtone
                android.net.Uri soundUri = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION);
                // The ringtone URI is used only if the notification-sound lookup returns null.
                if (soundUri == null) {
                    soundUri = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_RINGTONE);
                }
                
                // A channel sound takes audio attributes; the instant-communication usage marks it
                // as a message alert rather than media playback.
                android.media.AudioAttributes audioAttributes = new android.media.AudioAttributes.Builder()
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                        .build();
                        
                channel.setSound(soundUri, audioAttributes);

                // Calling this for an id that already exists creates no duplicate, so onCreate and
                // the receiver can both call createChannel every time.
                notificationManager.createNotificationChannel(channel);
                Log.d(TAG, "High-priority notification channel v5 created successfully.");
            }
        }
    }

    private void createHighPriorityNotificationChannel() {
        createChannel(this);
    }
}
