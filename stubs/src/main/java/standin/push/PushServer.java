// Stand-in for the JPush service side: delivers a custom message to this install as the push service would.
package standin.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.service.JPushMessageReceiver;

public final class PushServer {
    private static final String TAG = "PushServer";

    private PushServer() {
    }

    /**
     * Sends a custom message to the app on this device: the callback broadcast for
     * JPushMessageReceiver subclasses and the legacy MESSAGE_RECEIVED broadcast with the title,
     * text and extra keys that the app's MyJPushReceiver reads. Returns false, sending nothing,
     * when the app never registered (JPushInterface.init).
     */
    public static boolean sendCustomMessage(Context context, String title, String message, String extra) {
        if (TextUtils.isEmpty(JPushInterface.getRegistrationID(context))) {
            Log.w(TAG, "app is not registered, message dropped");
            return false;
        }
        CustomMessage custom = new CustomMessage();
        custom.title = title;
        custom.message = message;
        custom.extra = extra;
        Intent callback = new Intent(JPushMessageReceiver.ACTION_RECEIVE_MESSAGE);
        callback.putExtra(JPushMessageReceiver.EXTRA_KIND, JPushMessageReceiver.KIND_MESSAGE);
        callback.putExtra(JPushMessageReceiver.EXTRA_PAYLOAD, custom);
        JPushInterface.sendToApp(context, callback);

        Intent legacy = new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED");
        legacy.putExtra("cn.jpush.android.NOTIFICATION_CONTENT_TITLE", title);
        legacy.putExtra("cn.jpush.android.ALERT", message);
        legacy.putExtra("cn.jpush.android.EXTRA", extra);
        JPushInterface.sendToApp(context, legacy);
        return true;
    }
}
