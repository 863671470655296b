/*
 * Connects the contact-list code to a backend layer that it reaches only by reflection. Each call
 * looks up a class by name, gets a static method and invokes it. Any lookup or invocation failure
 * becomes an error callback, a default return (null, "" or false), or a direct run of the
 * completion runnable. The class also keeps in-memory tier caches: a per-id map filled by
 * rememberIdTier, and a per-user map with timestamps. requestUserTiers checks that per-user map so
 * it asks the backend only for users whose entry is missing or older than the TTL. applyIdMark
 * turns an id and a tier into the text shown in a TextView.
 */
package com.tencent.qcloud.tuikit.tuicontact.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.tencent.qcloud.tuicore.interfaces.TUIValueCallback;
import com.tencent.qcloud.tuikit.timcommon.component.interfaces.IUIKitCallback;
import com.tencent.qcloud.tuikit.tuicontact.bean.ContactItemBean;
import com.tencent.qcloud.tuikit.tuicontact.bean.FriendApplicationBean;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * 通过反射将轻聊后端 API 与 TIM SDK 的回调适配。
 */
public final class PriririxUIKitBridge {

    /**
     * Two minutes, 2 × 60 × 1000 = 120000 ms. A user timestamp older than this makes userTierFresh
     * return false, so requestUserTiers asks for that user again.
     */
    private static final long USER_TIER_TTL_MS = 2 * 60 * 1000L;

    /**
     * ID_TIER is keyed by priririx id. USER_TIER and USER_TIER_AT are keyed by user id, and both
     * are read and written only under the USER_TIER lock.
     */
    private static final Map<String, String> ID_TIER = new HashMap<>();
    private static final Map<String, String> USER_TIER = new HashMap<>();
    /**
     * rememberUserTier writes here even when it drops the tier. A user with no recognised tier
     * therefore still counts as fresh and is not fetched again until the TTL passes.
     */
    private static final Map<String, Long> USER_TIER_AT = new HashMap<>();

    /**
     * Holds only static members, so the private constructor blocks instantiation.
     */
    private PriririxUIKitBridge() {
    }

    /**
     * An empty or null tier clears the remembered entry instead of storing an empty string. An
     * empty id is ignored. ID_TIER is read and written without the USER_TIER lock.
     */
    public static void rememberIdTier(String priririxId, String tier) {
        if (TextUtils.isEmpty(priririxId)) {
            return;
        }
        if (TextUtils.isEmpty(tier)) {
            ID_TIER.remove(priririxId);
            return;
        }
        ID_TIER.put(priririxId, tier);
    }

    /**
     * Returns "" rather than null for an empty id or an id with nothing remembered, so the result
     * can go straight into applyIdMark.
     */
    public static String rememberedTier(String priririxId) {
        if (TextUtils.isEmpty(priririxId)) {
            return "";
        }
        String tier = ID_TIER.get(priririxId);
        return tier != null ? tier : "";
    }

    public static void rememberUserTier(String userId, String tier) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        // The timestamp and the tier are changed together under one lock. userTier and
        // userTierFresh take the same lock, so neither sees one map updated without the other.
        synchronized (USER_TIER) {
            USER_TIER_AT.put(userId, System.currentTimeMillis());
            // Only "high" and "normal" are kept. For example, a tier of "vip" or null removes the
            // user's entry, and userTier then returns "".
            if ("high".equals(tier) || "normal".equals(tier)) {
                USER_TIER.put(userId, tier);
            } else {
                USER_TIER.remove(userId);
            }
        }
    }

    public static String userTier(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return "";
        }
        synchronized (USER_TIER) {
            String tier = USER_TIER.get(userId);
            return tier != null ? tier : "";
        }
    }

    /**
     * Empty ids report fresh, so requestUserTiers never tries to fetch them. A user never passed
     * to rememberUserTier has no timestamp and is stale. Example: written at t=0, the user is
     * fresh while now is at most 120000 ms and stale at 120001.
     */
    public static boolean userTierFresh(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return true;
        }
        synchronized (USER_TIER) {
            Long updatedAt = USER_TIER_AT.get(userId);
            return updatedAt != null && System.currentTimeMillis() - updatedAt <= USER_TIER_TTL_MS;
        }
    }

    /**
     * Builds a de-duplicated list of non-empty ids whose tier is stale or unknown, then hands it
     * with onDone to the backend fetch. When no id is missing, or the reflective lookup or call
     * throws, onDone is not run at all.
     */
    public static void requestUserTiers(List<String> userIds, Runnable onDone) {
        List<String> missing = new ArrayList<>();
        if (userIds != null) {
            for (String userId : userIds) {
                // Example: ["a", "", "a", "b"] with a and b stale yields ["a", "b"].
                if (!TextUtils.isEmpty(userId) && !missing.contains(userId) && !userTierFresh(userId)) {
                    missing.add(userId);
                }
            }
        }
        if (missing.isEmpty()) {
            return;
        }
        try {
            // The class is looked up by name on every call. A missing class or method throws, and
            // the catch below swallows it.
            Class<?> c = Class.forName("com.priririx.im.friend.FriendApiBridge");
            Method m = c.getMethod("fetchPeerIdTiers", List.class, Runnable.class);
            m.invoke(null, missing, onDone);
        } catch (Exception ignored) {
        }
    }

    /**
     * A null view does nothing, and an empty id clears the text. Tier "high" or "normal" appends a
     * space and a one-character marker, then colours the whole string with that tier's colour. For
     * example, id "12345" with tier "normal" shows "12345 " plus the marker: seven characters in
     * one colour. Any other tier shows the id alone, uncoloured.
     */
    public static void applyIdMark(TextView view, String priririxId, String tier) {
        if (view == null) {
            return;
        }
        if (TextUtils.isEmpty(priririxId)) {
            view.setText("");
            return;
        }
        int color = 0;
        String marker = "";
        if ("high".equals(tier)) {
            color = 0xFF7A3FF2;
            marker = "尊";
        } else if ("normal".equals(tier)) {
            color = 0xFFE23D3D;
            marker = "靓";
        }
        if (marker.isEmpty()) {
            view.setText(priririxId);
            return;
        }
        String full = priririxId + " " + marker;
        SpannableString spannable = new SpannableString(full);
        // The span runs from index 0 to full.length(), so the id takes the colour as well as the
        // marker.
        spannable.setSpan(new ForegroundColorSpan(color), 0, full.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(spannable);
    }

    /**
     * Walks down the ContextWrapper chain through getBaseContext until it reaches an Activity. A
     * plain Context, a chain with no Activity or a null context falls back to the tracked top
     * Activity, which can be null.
     */
    public static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return getTopActivity();
    }

    /**
     * 通过反射获取顶层 Activity，获取失败时返回 null。
     */
    public static Activity getTopActivity() {
        try {
            Class<?> tracker = Class.forName("com.priririx.im.utils.TopActivityTracker");
            Method m = tracker.getMethod("getTopActivity");
            Object top = m.invoke(null);
            // instanceof also rejects a null result, so null is returned when no Activity is
            // tracked.
            if (top instanceof Activity) {
                return (Activity) top;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Prefers the VIP context group id and falls back to the active group id when the first is
     * empty. Any reflective failure, including a ClassCastException from a non-String return,
     * yields null.
     */
    public static String getActiveVipGroupId() {
        try {
            Class<?> userInfo = Class.forName("com.priririx.im.bean.UserInfo");
            Method getInstance = userInfo.getMethod("getInstance");
            Object info = getInstance.invoke(null);
            String contextGroupId = (String) userInfo.getMethod("getVipContextGroupId").invoke(info);
            if (!TextUtils.isEmpty(contextGroupId)) {
                return contextGroupId;
            }
            return (String) userInfo.getMethod("getActiveGroupId").invoke(info);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Stores the group context inside the backend bridge. getGroupFriendContextGroupId reads it
     * back and returns null on failure or on a non-String value.
     */
    public static void setGroupFriendContextGroupId(String timGroupId) {
        try {
            Class<?> bridge = Class.forName("com.priririx.im.friend.FriendApiBridge");
            Method m = bridge.getMethod("setGroupFriendContextGroupId", String.class);
            m.invoke(null, timGroupId);
        } catch (Exception ignored) {
        }
    }

    public static String getGroupFriendContextGroupId() {
        try {
            Class<?> bridge = Class.forName("com.priririx.im.friend.FriendApiBridge");
            Method m = bridge.getMethod("getGroupFriendContextGroupId");
            Object v = m.invoke(null);
            return v instanceof String ? (String) v : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reflective failures go to TUIValueCallback.onError with code -1 and the exception message.
     * When that message is null, a fixed fallback text is sent instead.
     */
    public static void checkFriendFromGroup(String friendId, String groupId, TUIValueCallback<Boolean> cb) {
        try {
            Class<?> bridge = Class.forName("com.priririx.im.friend.FriendApiBridge");
            Method m = bridge.getMethod("checkFriendFromGroup", String.class, String.class, TUIValueCallback.class);
            // The arguments are passed as (groupId, friendId), the reverse of this method's
            // parameter order.
            m.invoke(null, groupId, friendId, cb);
        } catch (Exception e) {
            TUIValueCallback.onError(cb, -1, e.getMessage() != null ? e.getMessage() : "校验失败");
        }
    }

    /**
     * Adapts the callback form to two plain handlers. Any success runs onAllowed, whatever the
     * Boolean value. An error passes its message to onDenied, or a fixed denial text when the
     * message is empty.
     */
    public static void checkFriendFromGroup(String friendId, String groupId,
            Runnable onAllowed, Consumer<String> onDenied) {
        checkFriendFromGroup(friendId, groupId, new TUIValueCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean value) {
                if (onAllowed != null) {
                    onAllowed.run();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (onDenied != null) {
                    onDenied.accept(!TextUtils.isEmpty(errorMessage)
                            ? errorMessage : "无权在该群内添加好友");
                }
            }
        });
    }

    /**
     * If the backend cannot be reached, the error goes out with code -1 and the exception message,
     * or a fixed fallback text.
     */
    public static void resolvePriririxId(String queryId, TUIValueCallback<String> cb) {
        try {
            Class<?> bridge = Class.forName("com.priririx.im.friend.FriendApiBridge");
            Method m = bridge.getMethod("resolvePriririxId", String.class, TUIValueCallback.class);
            m.invoke(null, queryId, cb);
        } catch (Exception e) {
            TUIValueCallback.onError(cb, -1, e.getMessage() != null ? e.getMessage() : "解析失败");
        }
    }

    /** 通过后端解析轻聊号详情，成功时回传结果字符串。 */
    public static void resolvePriririxIdDetail(String query, Consumer<String> onOk, Runnable onFail) {
        // The callback is built before the method lookup. If the lookup or the invocation throws,
        // the catch runs onFail directly. On both paths the error code and message never reach the
        // caller.
        try {
            Class<?> bridge = Class.forName("com.priririx.im.friend.FriendApiBridge");
            TUIValueCallback<String> cb = new TUIValueCallback<String>() {
                @Override
                public void onSuccess(String value) {
                    if (onOk != null) {
                        onOk.accept(value);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (onFail != null) {
                        onFail.run();
                    }
                }
            };
            Method m = bridge.getMethod("resolvePriririxIdDetail", String.class, TUIValueCallback.class);
            m.invoke(null, query, cb);
        } catch (Exception e) {
            if (onFail != null) {
                onFail.run();
            }
        }
    }

    /**
     * Works like the detail variant but has no catch of its own. Reflective failures arrive
     * through the callback's onError, which runs onFail.
     */
    public static void resolvePriririxId(String queryId, Consumer<String> onOk, Runnable onFail) {
        resolvePriririxId(queryId, new TUIValueCallback<String>() {
            @Override
            public void onSuccess(String value) {
                if (onOk != null) {
                    onOk.accept(value);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (onFail != null) {
                    onFail.run();
                }
            }
        });
    }

    /**
     * Only a Boolean true from the backend enables the friend API. A null, a non-Boolean or a
     * failed call gives false.
     */
    public static boolean shouldUseFriendApi() {
        try {
            Class<?> bridge = Class.forName("com.priririx.im.friend.FriendApiBridge");
            Method m = bridge.getMethod("shouldUseFriendApi");
            Object v = m.invoke(null);
            return v instanceof Boolean && (Boolean) v;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns "" both when the backend id is null and when reflection fails, so callers cannot
     * tell the two apart.
     */
    public static String getPriririxId() {
        try {
            Class<?> userInfo = Class.forName("com.priririx.im.bean.UserInfo");
            Method getInstance = userInfo.getMethod("getInstance");
            Object info = getInstance.invoke(null);
            Method getId = userInfo.getMethod("getPriririxId");
            Object id = getId.invoke(info);
            return id != null ? (String) id : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * The backend delivers search results through cb. Only a reflective failure is reported here,
     * with code -1.
     */
    public static void searchUserByPriririxId(String priririxId, TUIValueCallback<ContactItemBean> cb) {
        try {
            Class<?> bridge = Class.forName("com.priririx.im.friend.FriendApiBridge");
            Method m = bridge.getMethod("searchUserByPriririxId", String.class, TUIValueCallback.class);
            m.invoke(null, priririxId, cb);
        } catch (Exception e) {
            TUIValueCallback.onError(cb, -1, e.getMessage() != null ? e.getMessage() : "搜索失败");
        }
    }

    /**
     * An unreachable bridge or a non-Boolean result is treated as not premium.
     */
    public static boolean isGroupNoPremium(String groupNo) {
        try {
            Class<?> bridge = Class.forName("com.priririx.im.group.GroupNoBridge");
            Method m = bridge.getMethod("isPremiumGroup", String.class);
            Object v = m.invoke(null, groupNo);
            return v instanceof Boolean && (Boolean) v;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Checks for an empty group number locally first. It then adapts the backend's ResolveCallback
     * interface, known only by name, with a dynamic Proxy that forwards to the kit callback.
     */
    public static void resolveGroupNo(String groupNo, IUIKitCallback<String> callback) {
        if (TextUtils.isEmpty(groupNo)) {
            ContactUtils.callbackOnError(callback, "PriririxUIKitBridge", -1, "请输入群号");
            return;
        }
        try {
            Class<?> bridge = Class.forName("com.priririx.im.group.GroupNoBridge");
            Class<?> cbType = Class.forName("com.priririx.im.group.GroupNoBridge$ResolveCallback");
            // The proxy is built with the interface's own class loader and implements only that
            // interface, which makes it a valid argument of type cbType for the reflective call.
            Object cb = Proxy.newProxyInstance(
                    cbType.getClassLoader(),
                    new Class[]{cbType},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            // Dispatches by method name only. onSuccess with at least one argument
                            // forwards String.valueOf of the first; for example, an Integer 42
                            // becomes "42". onError uses its first argument as the message when
                            // present and non-null, otherwise a fixed not-found text. Any other
                            // method name is ignored and returns null.
                            String name = method.getName();
                            if ("onSuccess".equals(name) && args != null && args.length > 0) {
                                ContactUtils.callbackOnSuccess(callback, String.valueOf(args[0]));
                            } else if ("onError".equals(name)) {
                                String msg = "未找到该群号";
                                if (args != null && args.length > 0 && args[0] != null) {
                                    msg = String.valueOf(args[0]);
                                }
                                ContactUtils.callbackOnError(callback, "PriririxUIKitBridge", -1, msg);
                            }
                            return null;
                        }
                    });
            Method m = bridge.getMethod("resolveToTimGroupId", String.class, boolean.class, cbType);
            m.invoke(null, groupNo, true, cb);
        } catch (Exception e) {
            ContactUtils.callbackOnError(callback, "PriririxUIKitBridge", -1,
                    e.getMessage() != null ? e.getMessage() : "搜索失败");
        }
    }

    /**
     * Delegates to the four-argument form with an empty group number.
     */
    public static void requestFriendViaBackend(String peerId, String remark,
            IUIKitCallback<android.util.Pair<Integer, String>> callback) {
        requestFriendViaBackend(peerId, remark, "", callback);
    }

    public static void requestFriendViaBackend(String peerId, String remark, String groupNo,
            IUIKitCallback<android.util.Pair<Integer, String>> callback) {
        try {
            Class<?> bridge = Class.forName("com.priririx.im.friend.FriendApiBridge");
            Method m = bridge.getMethod("requestFriendViaBackend", String.class, String.class, String.class, IUIKitCallback.class);
            // FriendApiBridge takes (id, wording, remark) and no group number.
            m.invoke(null, peerId, "", remark, callback);
        } catch (Exception e) {
            // The wording argument is always sent as "". A failure reports code -1 with the raw
            // exception message, which is passed even when it is null.
            ContactUtils.callbackOnError(callback, "PriririxUIKitBridge", -1, e.getMessage());
        }
    }

    /**
     * Hands the bean and callback to the backend unchanged. Only a reflective failure is reported
     * here, with code -1.
     */
    public static void acceptFriendViaBackend(FriendApplicationBean application,
            IUIKitCallback<Void> callback) {
        try {
            Class<?> bridge = Class.forName("com.priririx.im.friend.FriendApiBridge");
            Method m = bridge.getMethod("acceptFriendViaBackend", FriendApplicationBean.class, IUIKitCallback.class);
            m.invoke(null, application, callback);
        } catch (Exception e) {
            ContactUtils.callbackOnError(callback, "PriririxUIKitBridge", -1, e.getMessage());
        }
    }

    /**
     * Same shape as acceptFriendViaBackend: the bean and callback pass through, and a reflective
     * failure reports code -1.
     */
    public static void rejectFriendViaBackend(FriendApplicationBean application,
            IUIKitCallback<Void> callback) {
        try {
            Class<?> bridge = Class.forName("com.priririx.im.friend.FriendApiBridge");
            Method m = bridge.getMethod("rejectFriendViaBackend", FriendApplicationBean.class, IUIKitCallback.class);
            m.invoke(null, application, callback);
        } catch (Exception e) {
            ContactUtils.callbackOnError(callback, "PriririxUIKitBridge", -1, e.getMessage());
        }
    }

    /**
     * Gives the backend the caller's own list to merge into. If the bridge cannot be reached,
     * onDone still runs and this method leaves target unchanged.
     */
    public static void mergeApiFriendApplications(List<FriendApplicationBean> target, Runnable onDone) {
        try {
            Class<?> bridge = Class.forName("com.priririx.im.friend.FriendApiBridge");
            Method m = bridge.getMethod("mergeApiFriendApplications", List.class, Runnable.class);
            m.invoke(null, target, onDone);
        } catch (Exception e) {
            if (onDone != null) {
                onDone.run();
            }
        }
    }
}
