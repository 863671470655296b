// Stand-in for the UI kit's TUICore: extension registry, event bus and page router (pages open StandInPageActivity).
package com.tencent.qcloud.tuicore;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.qcloud.tuicore.interfaces.ITUIExtension;
import com.tencent.qcloud.tuicore.interfaces.ITUINotification;
import com.tencent.qcloud.tuicore.interfaces.TUIExtensionInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TUICore {

    private static final String TAG = "TUICore";

    // The kit pages that the project opens by name; they are not rebuilt, a stand-in page shows them.
    private static final Set<String> PAGES = new HashSet<>(Arrays.asList(
            "TUIC2CChatActivity", "TUIGroupChatActivity", "FriendProfileActivity", "AddMoreDetailActivity"));

    private static final Map<String, List<ITUIExtension>> EXTENSIONS = new HashMap<>();
    private static final Map<String, List<ITUINotification>> EVENTS = new HashMap<>();

    private TUICore() {
    }

    public static synchronized void registerExtension(String extensionId, ITUIExtension extension) {
        if (extensionId == null || extension == null) {
            return;
        }
        List<ITUIExtension> list = EXTENSIONS.computeIfAbsent(extensionId, k -> new ArrayList<>());
        if (!list.contains(extension)) {
            list.add(extension);
        }
    }

    /** Items from every extension registered for the id, highest weight first. */
    public static List<TUIExtensionInfo> getExtensionList(String extensionId, Map<String, Object> param) {
        List<ITUIExtension> registered;
        synchronized (TUICore.class) {
            List<ITUIExtension> list = EXTENSIONS.get(extensionId);
            registered = list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
        List<TUIExtensionInfo> result = new ArrayList<>();
        for (ITUIExtension extension : registered) {
            List<TUIExtensionInfo> items = extension.onGetExtension(extensionId, param);
            if (items != null) {
                for (TUIExtensionInfo item : items) {
                    if (item != null) {
                        result.add(item);
                    }
                }
            }
        }
        Collections.sort(result, (a, b) -> Integer.compare(b.getWeight(), a.getWeight()));
        return result;
    }

    public static synchronized void registerEvent(String key, String subKey, ITUINotification notification) {
        if (key == null || notification == null) {
            return;
        }
        List<ITUINotification> list = EVENTS.computeIfAbsent(key + "\u0000" + subKey, k -> new ArrayList<>());
        if (!list.contains(notification)) {
            list.add(notification);
        }
    }

    public static void notifyEvent(String key, String subKey, Map<String, Object> param) {
        List<ITUINotification> targets;
        synchronized (TUICore.class) {
            List<ITUINotification> list = EVENTS.get(key + "\u0000" + subKey);
            if (list == null) {
                return;
            }
            targets = new ArrayList<>(list);
        }
        for (ITUINotification notification : targets) {
            notification.onNotifyEvent(key, subKey, param);
        }
    }

    /** Opens the stand-in page for a known kit page name; an unknown name opens nothing. */
    public static void startActivity(String activityName, Bundle param) {
        if (!PAGES.contains(activityName)) {
            Log.w(TAG, "startActivity: no page named " + activityName);
            return;
        }
        Context context = TUIConfig.getAppContext();
        if (context == null) {
            Log.w(TAG, "startActivity: no app context for " + activityName);
            return;
        }
        Intent intent = new Intent(context, StandInPageActivity.class);
        if (param != null) {
            intent.putExtras(param);
        }
        intent.putExtra(StandInPageActivity.EXTRA_PAGE, activityName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
