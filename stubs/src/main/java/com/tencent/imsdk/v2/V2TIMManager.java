// Stand-in for the IM SDK's V2TIMManager: an in-process, in-memory IM client over standin.im.ImServer.
package com.tencent.imsdk.v2;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import standin.im.ImServer;

/**
 * One logged-in user per process (the device). Work runs against ImServer on the caller's thread;
 * callbacks are posted to the main looper.
 */
public class V2TIMManager {
    public static final int V2TIM_STATUS_LOGINED = 1;
    public static final int V2TIM_STATUS_LOGINING = 2;
    public static final int V2TIM_STATUS_LOGOUT = 3;

    public static final String GROUP_TYPE_PUBLIC = "Public";
    public static final String GROUP_TYPE_WORK = "Work";
    public static final String GROUP_TYPE_MEETING = "Meeting";

    static final int ERR_SIG = 70001;
    static final int ERR_NOT_LOGGED_IN = 6014;
    static final int ERR_INVALID = 6017;

    private static final V2TIMManager INSTANCE = new V2TIMManager();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private volatile String loginUser;
    private volatile long loginEpoch;

    protected V2TIMManager() {
    }

    public static V2TIMManager getInstance() {
        return INSTANCE;
    }

    public static V2TIMGroupManager getGroupManager() {
        return V2TIMGroupManager.INSTANCE;
    }

    public static V2TIMFriendshipManager getFriendshipManager() {
        return V2TIMFriendshipManager.INSTANCE;
    }

    public static V2TIMConversationManager getConversationManager() {
        return V2TIMConversationManager.INSTANCE;
    }

    public void login(String userID, String userSig, V2TIMCallback callback) {
        if (!ImServer.verifyUserSig(userID, userSig)) {
            fail(callback, ERR_SIG, "userSig is invalid or expired");
            return;
        }
        loginEpoch = ImServer.epoch();
        loginUser = userID;
        ok(callback);
    }

    public void logout(V2TIMCallback callback) {
        loginUser = null;
        ok(callback);
    }

    /** The logged-in user, or null; a login into state that was reset or an account that is gone no longer counts. */
    public String getLoginUser() {
        String user = loginUser;
        if (user == null || loginEpoch != ImServer.epoch() || !ImServer.hasAccount(user)) {
            return null;
        }
        return user;
    }

    public int getLoginStatus() {
        return getLoginUser() != null ? V2TIM_STATUS_LOGINED : V2TIM_STATUS_LOGOUT;
    }

    /** Profiles of the given users; unknown ids are left out. */
    public void getUsersInfo(List<String> userIDList, V2TIMValueCallback<List<V2TIMUserFullInfo>> callback) {
        if (getLoginUser() == null) {
            fail(callback, ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        List<V2TIMUserFullInfo> out = new ArrayList<>();
        if (userIDList != null) {
            for (String id : userIDList) {
                ImServer.User u = ImServer.user(id);
                if (u != null) {
                    out.add(new V2TIMUserFullInfo(u.id, u.nickname, u.faceUrl));
                }
            }
        }
        ok(callback, out);
    }

    /** Joins at once (add option ANY), records an application (AUTH) or is refused (FORBID). */
    public void joinGroup(String groupID, String message, V2TIMCallback callback) {
        String me = getLoginUser();
        if (me == null) {
            fail(callback, ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        switch (ImServer.joinGroup(groupID, me)) {
            case ImServer.JOIN_OK:
                ok(callback);
                break;
            case ImServer.JOIN_APPLIED:
                // The application is recorded; the caller learns of the approval later.
                ok(callback);
                break;
            case ImServer.JOIN_NO_GROUP:
                fail(callback, V2TIMGroupManager.ERR_NO_GROUP, "群不存在或已解散");
                break;
            default:
                fail(callback, V2TIMGroupManager.ERR_FORBIDDEN, "该群不允许加入");
                break;
        }
    }

    // ---- callback helpers shared by the managers ----

    static void ok(V2TIMCallback cb) {
        if (cb != null) {
            MAIN.post(cb::onSuccess);
        }
    }

    static void fail(V2TIMCallback cb, int code, String desc) {
        if (cb != null) {
            MAIN.post(() -> cb.onError(code, desc));
        }
    }

    static <T> void ok(V2TIMValueCallback<T> cb, T value) {
        if (cb != null) {
            MAIN.post(() -> cb.onSuccess(value));
        }
    }

    static <T> void fail(V2TIMValueCallback<T> cb, int code, String desc) {
        if (cb != null) {
            MAIN.post(() -> cb.onError(code, desc));
        }
    }

    static void post(Runnable r) {
        MAIN.post(r);
    }
}
