// Stand-in for JPush's JPushMessageReceiver: turns the push stand-in's broadcasts into callbacks.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

/**
 * Dispatches only broadcasts with ACTION_RECEIVE_MESSAGE, choosing one of four callbacks by
 * EXTRA_KIND and payload type and dropping anything else; the JPush class also has callbacks such
 * as onRegister and onConnected, which this stub never calls.
 */
public abstract class JPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE";
    /** Which callback the broadcast is for: one of the KIND_ values. */
    public static final String EXTRA_KIND = "cn.jpush.android.standin.KIND";
    /** The CustomMessage, NotificationMessage or JPushMessage the callback gets. */
    public static final String EXTRA_PAYLOAD = "cn.jpush.android.standin.PAYLOAD";
    public static final String KIND_MESSAGE = "message";
    public static final String KIND_NOTIFICATION_ARRIVED = "notification_arrived";
    public static final String KIND_NOTIFICATION_OPENED = "notification_opened";
    public static final String KIND_ALIAS = "alias";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_RECEIVE_MESSAGE.equals(intent.getAction())) {
            return;
        }
        String kind = intent.getStringExtra(EXTRA_KIND);
        Serializable payload = intent.getSerializableExtra(EXTRA_PAYLOAD);
        if (KIND_MESSAGE.equals(kind) && payload instanceof CustomMessage) {
            onMessage(context, (CustomMessage) payload);
        } else if (KIND_NOTIFICATION_ARRIVED.equals(kind) && payload instanceof NotificationMessage) {
            onNotifyMessageArrived(context, (NotificationMessage) payload);
        } else if (KIND_NOTIFICATION_OPENED.equals(kind) && payload instanceof NotificationMessage) {
            onNotifyMessageOpened(context, (NotificationMessage) payload);
        } else if (KIND_ALIAS.equals(kind) && payload instanceof JPushMessage) {
            onAliasOperatorResult(context, (JPushMessage) payload);
        }
    }

    public void onMessage(Context context, CustomMessage customMessage) {
    }

    public void onNotifyMessageArrived(Context context, NotificationMessage notificationMessage) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {
    }

    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
    }
}
