/*
 * Keeps an in-memory two-way map between real friend IDs and their shadow IM IDs, rebuilt from
 * each friend's VShadow custom field. It uses that map to invite real friends to a group by their
 * shadow IDs. refreshFriendShadowCache is the only method that fills the maps, and lookups return
 * "" for unknown IDs. Both maps share one lock, the realToShadowCache object. Completion Runnables
 * are posted to the main looper whether or not the friend list loaded.
 */
package com.priririx.im.identity;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.priririx.im.utils.DemoLog;
import com.tencent.imsdk.v2.V2TIMFriendInfo;
import com.tencent.imsdk.v2.V2TIMGroupMemberOperationResult;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>影子机制：真实好友对应一个 IM 影子号（user_id 以 {@code vs_} 开头）。
 * 影子通过 V2TIMFriendInfo 自定义字段 key=VShadow 读取。</p>
 */
public class FriendShadowManager {

    /**
     * The two maps mirror each other: every put or remove on one is paired with the other under
     * the lock on realToShadowCache.
     */
    private final Map<String, String> realToShadowCache = new HashMap<>();
    private final Map<String, String> shadowToRealCache = new HashMap<>();

    public static final String CUSTOM_KEY = "VShadow";

    private static final String TAG = "FriendShadowManager";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static final FriendShadowManager INSTANCE = new FriendShadowManager();

    public static FriendShadowManager getInstance() {
        return INSTANCE;
    }

    public interface ShadowCallback {
        void onDone(String shadowUserId);
    }

    /**
     * 登录后刷新影子缓存，完成后回调 null。
     */
    public void ensureGlobalShadowAfterLogin(String realUserId, ShadowCallback callback) {
        // realUserId is not used. The callback always gets null, after the refresh has either
        // finished or failed.
        refreshFriendShadowCache(() -> {
            if (callback != null) {
                callback.onDone(null);
            }
        });
    }

    /** 登录后调用：拉取好友列表并刷新影子缓存 */
    public void syncAllFriendsAfterLogin() {
        refreshFriendShadowCache(null);
    }

    /**
     * The argument is ignored, and the whole cache is rebuilt.
     */
    public void syncFriendShadowWithRealUserId(String realUserId) {
        refreshFriendShadowCache(null);
    }

    public void clearShadowCacheForRealUserId(String realFriendUserId) {
        if (TextUtils.isEmpty(realFriendUserId)) {
            return;
        }
        synchronized (realToShadowCache) {
            // The removed value tells which shadow key to drop from the reverse map. An unknown ID
            // changes nothing.
            String shadow = realToShadowCache.remove(realFriendUserId);
            if (!TextUtils.isEmpty(shadow)) {
                shadowToRealCache.remove(shadow);
            }
        }
    }

    /**
     * onDone runs after both outcomes, so it cannot tell whether the cache was rebuilt.
     */
    public void refreshFriendShadowCache(Runnable onDone) {
        V2TIMManager.getFriendshipManager().getFriendList(new V2TIMValueCallback<List<V2TIMFriendInfo>>() {
            @Override
            public void onSuccess(List<V2TIMFriendInfo> friendList) {
                synchronized (realToShadowCache) {
                    // Clearing and refilling inside one lock means a lookup sees the old mapping
                    // or the full new one, never a partial one. Friends lacking a shadow or a user
                    // ID are left out.
                    realToShadowCache.clear();
                    shadowToRealCache.clear();
                    if (friendList != null) {
                        for (V2TIMFriendInfo friendInfo : friendList) {
                            String shadowId = readShadowFromFriendInfo(friendInfo);
                            if (!TextUtils.isEmpty(shadowId) && friendInfo != null && !TextUtils.isEmpty(friendInfo.getUserID())) {
                                realToShadowCache.put(friendInfo.getUserID(), shadowId);
                                shadowToRealCache.put(shadowId, friendInfo.getUserID());
                            }
                        }
                    }
                }
                if (onDone != null) {
                    mainHandler.post(onDone);
                }
            }

            @Override
            public void onError(int code, String desc) {
                // On failure the previous mapping stays untouched.
                DemoLog.w(TAG, "refreshFriendShadowCache: " + desc);
                if (onDone != null) {
                    mainHandler.post(onDone);
                }
            }
        });
    }

    /**
     * Decodes the VShadow bytes as UTF-8. A null friend, a missing custom map or an empty value
     * each give "".
     */
    private String readShadowFromFriendInfo(V2TIMFriendInfo friendInfo) {
        if (friendInfo == null) {
            return "";
        }
        Map<String, byte[]> custom = friendInfo.getFriendCustomInfo();
        if (custom == null) {
            return "";
        }
        byte[] val = custom.get(CUSTOM_KEY);
        if (val == null || val.length == 0) {
            return "";
        }
        return new String(val, StandardCharsets.UTF_8);
    }

    public String shadowUserIdForRealFriendId(String realUserId) {
        if (TextUtils.isEmpty(realUserId)) {
            return "";
        }
        synchronized (realToShadowCache) {
            String shadow = realToShadowCache.get(realUserId);
            return shadow != null ? shadow : "";
        }
    }

    public String realUserIdForShadow(String imShadowUserId) {
        if (TextUtils.isEmpty(imShadowUserId)) {
            return "";
        }
        synchronized (realToShadowCache) {
            String real = shadowToRealCache.get(imShadowUserId);
            return real != null ? real : "";
        }
    }

    /**
     * 邀请进商务群：传入真实好友 ID，内部换成影子 ID 再拉群。
     */
    public void inviteRealFriendsToVipGroup(String groupId, List<String> realFriendIds,
                                           Runnable onSuccess, IdentityManager.IdentityErrorCallback onError) {
        // The refresh runs first, so friends added since the last refresh can be mapped.
        refreshFriendShadowCache(() -> {
            List<String> shadowIds = new ArrayList<>();
            List<String> missing = new ArrayList<>();
            for (String id : realFriendIds) {
                if (TextUtils.isEmpty(id)) {
                    continue;
                }
                // 已经是影子 ID 的条目跳过
                if (id.startsWith("vs_")) {
                    continue;
                }
                String shadow = shadowUserIdForRealFriendId(id);
                if (!TextUtils.isEmpty(shadow)) {
                    shadowIds.add(shadow);
                } else {
                    missing.add(id);
                }
            }
            // A single unmapped friend cancels the whole invite, so nobody is invited.
            if (!missing.isEmpty()) {
                if (onError != null) {
                    // Mapping errors are posted to the main thread. performInvite's callbacks run
                    // on whatever thread the SDK calls back on.
                    mainHandler.post(() -> onError.onError(
                            "部分好友缺少影子号映射，请对方重新登录后再邀请"));
                }
                return;
            }
            // Reached when every entry was empty or already a shadow ID.
            if (shadowIds.isEmpty()) {
                if (onError != null) {
                    mainHandler.post(() -> onError.onError("无法获取好友影子号"));
                }
                return;
            }
            performInvite(groupId, shadowIds, onSuccess, onError);
        });
    }

    private void performInvite(String groupId, List<String> shadowIds,
                               Runnable onSuccess, IdentityManager.IdentityErrorCallback onError) {
        V2TIMManager.getGroupManager().inviteUserToGroup(groupId, shadowIds,
                new V2TIMValueCallback<List<V2TIMGroupMemberOperationResult>>() {
                    @Override
                    public void onSuccess(List<V2TIMGroupMemberOperationResult> result) {
                        String summary = summarizeInviteResults(result);
                        // Partial and full failure summaries both contain this text, so any failed
                        // member sends the summary to onError and skips onSuccess.
                        if (summary.contains("失败")) {
                            if (onError != null) {
                                onError.onError(summary);
                            }
                            return;
                        }
                        if (onSuccess != null) {
                            onSuccess.run();
                        }
                    }

                    @Override
                    public void onError(int code, String desc) {
                        if (onError != null) {
                            // An SDK error without a description falls back to a generic message.
                            onError.onError(TextUtils.isEmpty(desc) ? "邀请失败" : desc);
                        }
                    }
                });
    }

    /**
     * A null or empty result counts as success. As IdentityManager reads them, 0 (fail), 2
     * (invalid) and 4 (over limit) are failures; 1 is success and 3 pending. Example: codes 1, 0,
     * 1 for members a, b, c give "部分邀请失败：b(0)". If every code fails, the text is "邀请失败：…".
     */
    private String summarizeInviteResults(List<V2TIMGroupMemberOperationResult> result) {
        if (result == null || result.isEmpty()) {
            return "邀请成员成功";
        }
        List<String> failed = new ArrayList<>();
        for (V2TIMGroupMemberOperationResult r : result) {
            if (r != null && (r.getResult() == V2TIMGroupMemberOperationResult.OPERATION_RESULT_FAIL
                    || r.getResult() == V2TIMGroupMemberOperationResult.OPERATION_RESULT_INVALID
                    || r.getResult() == V2TIMGroupMemberOperationResult.OPERATION_RESULT_OVERLIMIT)) {
                failed.add(r.getMemberID() + "(" + r.getResult() + ")");
            }
        }
        if (failed.isEmpty()) {
            return "邀请成员成功";
        }
        // Null entries still count in result.size(). A list with one null entry and every other
        // entry failed is therefore reported as partial.
        if (failed.size() == result.size()) {
            return "邀请失败：" + TextUtils.join(", ", failed);
        }
        return "部分邀请失败：" + TextUtils.join(", ", failed);
    }
}
