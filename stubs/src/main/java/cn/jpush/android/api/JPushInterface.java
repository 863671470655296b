// Stand-in for JPush's JPushInterface: registers this install with the push stand-in (standin.push.PushServer).
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

import cn.jpush.android.service.JPushMessageReceiver;

public class JPushInterface {
    private static final String TAG = "JPushInterface";
    private static final String PREFS = "standin_jpush";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String KEY_ALIAS = "alias";
    private static final String ACTION_REGISTRATION = "cn.jpush.android.intent.REGISTRATION";
    private static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";

    private static boolean debugMode;
    private static String channel;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /** Makes (once per install) and keeps a registration id, then announces it to the app. */
    public static void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String regId = prefs.getString(KEY_REGISTRATION_ID, null);
        if (regId == null) {
            regId = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
            prefs.edit().putString(KEY_REGISTRATION_ID, regId).apply();
        }
        log("registered " + regId);
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.putExtra(EXTRA_REGISTRATION_ID, regId);
        sendToApp(context, intent);
    }

    /** The distribution channel this install reports. */
    public static void setChannel(Context context, String channelName) {
        channel = channelName;
        log("channel " + channelName);
    }

    /**
     * Binds the alias to this install and reports the outcome to JPushMessageReceiver
     * .onAliasOperatorResult: 0 on success, 1 for an empty or over-long alias, 2 before init.
     */
    public static void setAlias(Context context, int sequence, String alias) {
        int errorCode = 0;
        if (alias == null || alias.isEmpty() || alias.length() > 40) {
            errorCode = 1;
        } else if (getRegistrationID(context).isEmpty()) {
            errorCode = 2;
        } else {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_ALIAS, alias).apply();
        }
        log("setAlias #" + sequence + " " + alias + " -> " + errorCode);
        Intent intent = new Intent(JPushMessageReceiver.ACTION_RECEIVE_MESSAGE);
        intent.putExtra(JPushMessageReceiver.EXTRA_KIND, JPushMessageReceiver.KIND_ALIAS);
        intent.putExtra(JPushMessageReceiver.EXTRA_PAYLOAD, new JPushMessage(errorCode, alias));
        sendToApp(context, intent);
    }

    /** The registration id made by init, or "" before the first init. */
    public static String getRegistrationID(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REGISTRATION_ID, "");
    }

    /** Broadcasts to this app's own receivers only (the package and the app's category are set). */
    public static void sendToApp(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        context.sendBroadcast(intent);
    }

    private static void log(String msg) {
        if (debugMode) {
            Log.d(TAG, msg + (channel != null ? " (channel " + channel + ")" : ""));
        }
    }
}
