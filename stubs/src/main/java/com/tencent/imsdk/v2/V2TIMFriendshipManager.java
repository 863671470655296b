// Stand-in for the IM SDK's V2TIMFriendshipManager: the logged-in user's friends and blacklist in standin.im.ImServer.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.im.ImServer;

/**
 * Friend changes reach listeners only as onFriendListAdded or onFriendListDeleted, one user per
 * call and only for the logged-in owner; the SDK's listener also reports friend applications,
 * blacklist changes and profile changes, which this stub never fires.
 */
public class V2TIMFriendshipManager {
    static final V2TIMFriendshipManager INSTANCE = new V2TIMFriendshipManager();

    private final List<V2TIMFriendshipListener> listeners = new CopyOnWriteArrayList<>();

    V2TIMFriendshipManager() {
        // Server changes arrive under the server's lock; they are handled later on the main looper.
        ImServer.addFriendListListener((owner, friend, added) -> V2TIMManager.post(() -> dispatch(owner, friend, added)));
    }

    /**
     * There is no removeFriendListener here, unlike the SDK, so a listener stays registered on the
     * static INSTANCE for the life of the process.
     */
    public void addFriendListener(V2TIMFriendshipListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    private void dispatch(String owner, String friend, boolean added) {
        if (!owner.equals(V2TIMManager.getInstance().getLoginUser())) {
            return;
        }
        if (!added) {
            for (V2TIMFriendshipListener l : listeners) {
                l.onFriendListDeleted(Collections.singletonList(friend));
            }
            return;
        }
        Map<String, byte[]> custom = ImServer.friends(owner).get(friend);
        if (custom == null) {
            return; // removed again before this ran
        }
        for (V2TIMFriendshipListener l : listeners) {
            l.onFriendListAdded(Collections.singletonList(new V2TIMFriendInfo(friend, custom)));
        }
    }

    public void getFriendList(V2TIMValueCallback<List<V2TIMFriendInfo>> callback) {
        String me = V2TIMManager.getInstance().getLoginUser();
        if (me == null) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        List<V2TIMFriendInfo> out = new ArrayList<>();
        for (Map.Entry<String, Map<String, byte[]>> e : ImServer.friends(me).entrySet()) {
            out.add(new V2TIMFriendInfo(e.getKey(), e.getValue()));
        }
        V2TIMManager.ok(callback, out);
    }

    public void addFriend(V2TIMFriendAddApplication application, V2TIMValueCallback<V2TIMFriendOperationResult> callback) {
        String me = V2TIMManager.getInstance().getLoginUser();
        if (me == null) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        if (application == null || application.userID == null) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_INVALID, "invalid application");
            return;
        }
        int code = ImServer.addFriend(me, application.userID, application.addWording);
        String info;
        switch (code) {
            case ImServer.ADD_OK: info = "OK"; break;
            case ImServer.ADD_PENDING: info = "application pending"; break;
            case ImServer.ADD_ALREADY: info = "Friend_Exist"; break;
            case ImServer.ADD_I_BLOCKED: info = "你已将对方拉黑"; break;
            case ImServer.ADD_THEY_BLOCKED: info = "对方已将你拉黑"; break;
            default: info = "用户不存在或不能添加"; break;
        }
        V2TIMManager.ok(callback, new V2TIMFriendOperationResult(application.userID, code, info));
    }

    /** checkType 1 looks at my list only (0/1); any other type gives both ways (0..3, 3 = friends both ways). */
    public void checkFriend(List<String> userIDList, int checkType, V2TIMValueCallback<List<V2TIMFriendCheckResult>> callback) {
        String me = V2TIMManager.getInstance().getLoginUser();
        if (me == null) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        List<V2TIMFriendCheckResult> out = new ArrayList<>();
        if (userIDList != null) {
            for (String id : userIDList) {
                int relation = ImServer.checkFriend(me, id);
                out.add(new V2TIMFriendCheckResult(id, checkType == 1 ? relation & 1 : relation));
            }
        }
        V2TIMManager.ok(callback, out);
    }

    public void getBlackList(V2TIMValueCallback<List<V2TIMFriendInfo>> callback) {
        String me = V2TIMManager.getInstance().getLoginUser();
        if (me == null) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        List<V2TIMFriendInfo> out = new ArrayList<>();
        for (String id : ImServer.blackList(me)) {
            out.add(new V2TIMFriendInfo(id, new HashMap<>()));
        }
        V2TIMManager.ok(callback, out);
    }

    public void addToBlackList(List<String> userIDList, V2TIMValueCallback<List<V2TIMFriendOperationResult>> callback) {
        blackListOp(userIDList, true, callback);
    }

    public void deleteFromBlackList(List<String> userIDList, V2TIMValueCallback<List<V2TIMFriendOperationResult>> callback) {
        blackListOp(userIDList, false, callback);
    }

    private void blackListOp(List<String> ids, boolean add, V2TIMValueCallback<List<V2TIMFriendOperationResult>> callback) {
        String me = V2TIMManager.getInstance().getLoginUser();
        if (me == null) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        List<V2TIMFriendOperationResult> out = new ArrayList<>();
        if (ids != null) {
            for (String id : ids) {
                boolean done;
                if (add) {
                    done = ImServer.hasAccount(id) && !id.equals(me);
                    if (done) {
                        ImServer.addToBlackList(me, id);
                    }
                } else {
                    done = ImServer.removeFromBlackList(me, id);
                }
                out.add(new V2TIMFriendOperationResult(id, done ? ImServer.ADD_OK : ImServer.ADD_INVALID,
                        done ? "OK" : (add ? "用户不存在" : "不在黑名单中")));
            }
        }
        V2TIMManager.ok(callback, out);
    }
}
