/*
 * Links the app backend with the IM SDK's friendship manager for friend search, friend requests,
 * accept and reject notices, and tier lookups. Add requests first get a target IM user id from the
 * backend, through either the priririx_id path or the group path, and only then ask the SDK to add
 * the friend. The volatile group-context field decides which path requestFriendViaBackend takes.
 * Backend replies are read as JSON, with fallbacks to a nested "data" object. Batched tier fetches
 * share queue state under TIER_LOCK, so concurrent callers merge into at most one request in
 * flight.
 */
package com.priririx.im.friend;

import android.text.TextUtils;
import android.util.Pair;

import com.priririx.im.api.APIService;
import com.priririx.im.bean.UserInfo;
import com.priririx.im.identity.AppMode;
import com.tencent.imsdk.v2.V2TIMFriendAddApplication;
import com.tencent.imsdk.v2.V2TIMFriendOperationResult;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.qcloud.tuicore.interfaces.TUIValueCallback;
import com.tencent.qcloud.tuikit.timcommon.component.interfaces.IUIKitCallback;
import com.tencent.qcloud.tuikit.tuicontact.bean.ContactItemBean;
import com.tencent.qcloud.tuikit.tuicontact.bean.FriendApplicationBean;
import com.tencent.qcloud.tuikit.tuicontact.util.ContactUtils;
import com.tencent.qcloud.tuikit.tuicontact.util.PriririxUIKitBridge;

import java.util.List;

import org.json.JSONObject;

/**
 * 好友链路：轻聊号搜索、经 Backend 预授权后由 SDK 发起加好友、同意/拒绝通知、对端轻聊号层级批量拉取。
 */
public final class FriendApiBridge {

    /**
     * Holds a trimmed group id or null. requestFriendViaBackend reads it to choose the group path,
     * and searchUserByPriririxId resets it to null.
     */
    private static volatile String sGroupFriendContextGroupId;

    /**
     * 设置「从哪个群加好友」的上下文群 ID；传 null/空表示清除。
     */
    public static void setGroupFriendContextGroupId(String groupId) {
        // A whitespace-only id such as "  " is not empty before trimming, so it is stored as "".
        // Readers that test with TextUtils.isEmpty treat that "" the same as null.
        sGroupFriendContextGroupId = TextUtils.isEmpty(groupId) ? null : groupId.trim();
    }

    public static String getGroupFriendContextGroupId() {
        return sGroupFriendContextGroupId;
    }

    /**
     * Static members only, so instances are never created.
     */
    private FriendApiBridge() {
    }

    /** 单 IM 身份时走好友 API */
    public static boolean shouldUseFriendApi() {
        // Reports the AppMode single-identity flag unchanged.
        return AppMode.isSingleImIdentity();
    }

    /** 通过轻聊号查询用户 */
    public static void searchUserByPriririxId(String priririxId, TUIValueCallback<ContactItemBean> callback) {
        // A search by Priririx ID drops any group context, so a request made after this search
        // takes the Priririx-ID path.
        setGroupFriendContextGroupId(null);
        // The current user's real id goes into every backend call as the caller. An empty id fails
        // at once with code -1 and sends no request.
        String currentUserId = UserInfo.getInstance().getRealUserId();
        if (TextUtils.isEmpty(currentUserId) || TextUtils.isEmpty(priririxId)) {
            TUIValueCallback.onError(callback, -1, "轻聊号无效");
            return;
        }
        // The query is trimmed before sending. Backend failures reach the callback as code -1,
        // with a default message when errMsg is null.
        APIService.getInstance().searchUserByPriririxId(currentUserId, priririxId.trim(),
                new APIService.ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        if (data == null) {
                            TUIValueCallback.onError(callback, -1, "未找到该轻聊号用户");
                            return;
                        }
                        // Falls back to the trimmed query when the response has no priririx_id;
                        // nickname then falls back to that same ID.
                        String userId = data.optString("priririx_id", priririxId.trim());
                        // Caches the returned tier under the resolved id. A reply with no tier
                        // stores "".
                        PriririxUIKitBridge.rememberIdTier(userId, data.optString("priririx_id_tier", ""));
                        String nickname = data.optString("nickname", userId);
                        ContactItemBean bean = new ContactItemBean();
                        bean.setId(userId);
                        bean.setNickName(nickname);
                        // A reply without is_friend counts as not a friend.
                        bean.setFriend(data.optBoolean("is_friend", false));
                        String faceUrl = data.optString("face_url", "");
                        // The avatar is set only for a non-empty face_url, so otherwise the bean
                        // keeps its default avatar.
                        if (!TextUtils.isEmpty(faceUrl)) {
                            bean.setAvatarUrl(faceUrl);
                        }
                        TUIValueCallback.onSuccess(callback, bean);
                    }

                    @Override
                    public void onError(String errMsg) {
                        TUIValueCallback.onError(callback, -1, errMsg != null ? errMsg : "搜索失败");
                    }
                });
    }

    /** 申请好友（Backend 预添加 + SDK 发起加好友） */
    public static void requestFriendViaBackend(String userId, String message, IUIKitCallback<Pair<Integer, String>> callback) {
        // Passes an empty remark, which sdkAddFriend treats as having no remark.
        requestFriendViaBackend(userId, message, "", callback);
    }

    public static void requestFriendViaBackend(String userId, String message, String remark,
                                              IUIKitCallback<Pair<Integer, String>> callback) {
        // A pending group context takes priority over the Priririx-ID path. This method does not
        // clear it, so it also applies to every later request until someone clears it.
        String groupId = getGroupFriendContextGroupId();
        // Both the context group id and userId must be non-empty for the group path. Otherwise the
        // untrimmed userId goes to the priririx_id path, which trims it itself.
        if (!TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(userId)) {
            prepareAndSdkAddFromGroup(groupId, userId.trim(), message, remark, callback);
            return;
        }
        prepareAndSdkAddByPriririxId(userId, message, remark, callback);
    }

    /** 群聊场景：经 Backend 鉴权后由 SDK 发起加好友 */
    public static void requestFriendFromGroup(String groupId, String targetUid, String message,
                                              IUIKitCallback<Pair<Integer, String>> callback) {
        // Reads no group-context field and sets no remark. The given groupId is used as is.
        prepareAndSdkAddFromGroup(groupId, targetUid, message, "", callback);
    }

    private static void prepareAndSdkAddByPriririxId(String priririxId, String message, String remark,
                                                     IUIKitCallback<Pair<Integer, String>> callback) {
        String currentUserId = UserInfo.getInstance().getRealUserId();
        if (TextUtils.isEmpty(currentUserId) || TextUtils.isEmpty(priririxId)) {
            ContactUtils.callbackOnError(callback, "FriendApiBridge", -1, "轻聊号无效");
            return;
        }
        APIService.getInstance().prepareFriendByPriririxId(currentUserId, priririxId.trim(), message,
                new APIService.ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        // target_user_id is read first from the top level and then from a nested
                        // "data" object. For example, {"data":{"target_user_id":"u1"}} gives "u1".
                        String targetImUserId = data != null ? data.optString("target_user_id", "") : "";
                        if (TextUtils.isEmpty(targetImUserId) && data != null) {
                            JSONObject inner = data.optJSONObject("data");
                            if (inner != null) {
                                targetImUserId = inner.optString("target_user_id", "");
                            }
                        }
                        // With no target at either level the request ends in an error and the SDK
                        // is never called. A null backend reply ends the same way.
                        if (TextUtils.isEmpty(targetImUserId)) {
                            ContactUtils.callbackOnError(callback, "FriendApiBridge", -1, "授权失败：缺少对方用户");
                            return;
                        }
                        // The SDK add runs only after the backend prepare succeeded. The caller's
                        // message may be null here, and sdkAddFriend turns null into "".
                        sdkAddFriend(targetImUserId, message, remark, callback);
                    }

                    @Override
                    public void onError(String errMsg) {
                        ContactUtils.callbackOnError(callback, "FriendApiBridge", -1,
                                TextUtils.isEmpty(errMsg) ? "申请失败" : errMsg);
                    }
                });
    }

    private static void prepareAndSdkAddFromGroup(String groupId, String targetUid, String message, String remark,
                                                  IUIKitCallback<Pair<Integer, String>> callback) {
        String currentUserId = UserInfo.getInstance().getRealUserId();
        // All three ids must be non-empty. Each failure reports the same generic message with code
        // -1.
        if (TextUtils.isEmpty(currentUserId) || TextUtils.isEmpty(groupId) || TextUtils.isEmpty(targetUid)) {
            ContactUtils.callbackOnError(callback, "FriendApiBridge", -1, "参数无效");
            return;
        }
        // The default wording goes both to the backend and to the SDK request. The Priririx-ID
        // path instead passes the caller's message through unchanged.
        String wording = TextUtils.isEmpty(message) ? "我是群聊成员" : message;
        // groupId and targetUid are trimmed before the backend call.
        APIService.getInstance().prepareFriendFromGroup(currentUserId, groupId.trim(), targetUid.trim(), wording,
                new APIService.ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        // Unlike the Priririx-ID path, a response without target_user_id still
                        // proceeds, using the member UID the caller passed in.
                        String resolvedTarget = targetUid.trim();
                        if (data != null) {
                            String fromApi = data.optString("target_user_id", "");
                            if (TextUtils.isEmpty(fromApi)) {
                                JSONObject inner = data.optJSONObject("data");
                                if (inner != null) {
                                    fromApi = inner.optString("target_user_id", "");
                                }
                            }
                            if (!TextUtils.isEmpty(fromApi)) {
                                resolvedTarget = fromApi;
                            }
                        }
                        // The same wording sent to the backend, default included, becomes the SDK
                        // add wording.
                        sdkAddFriend(resolvedTarget, wording, remark, callback);
                    }

                    @Override
                    public void onError(String errMsg) {
                        ContactUtils.callbackOnError(callback, "FriendApiBridge", -1,
                                TextUtils.isEmpty(errMsg) ? "申请失败" : errMsg);
                    }
                });
    }

    /**
     * Backend 已授权后，由 SDK 发起加好友。
     */
    private static void sdkAddFriend(String toImUserId, String message, String remark,
                                     IUIKitCallback<Pair<Integer, String>> callback) {
        // Builds the SDK request for the IM user id that the backend step resolved.
        V2TIMFriendAddApplication application = new V2TIMFriendAddApplication(toImUserId);
        // A null message becomes empty wording. The remark is set only when it is non-empty.
        application.setAddWording(message == null ? "" : message);
        if (!TextUtils.isEmpty(remark)) {
            application.setFriendRemark(remark);
        }
        // The add source and add type are fixed for every request from this class.
        application.setAddSource("priririx");
        application.setAddType(2);

        V2TIMManager.getFriendshipManager().addFriend(application, new V2TIMValueCallback<V2TIMFriendOperationResult>() {
            @Override
            public void onSuccess(V2TIMFriendOperationResult result) {
                // A null result is treated as code -1 with empty detail, which mapAddFriendResult
                // turns into "添加失败(-1)". That outcome is reported as an error.
                int code = result != null ? result.getResultCode() : -1;
                String detail = result != null ? result.getResultInfo() : "";
                String userMsg = mapAddFriendResult(code, detail);
                // 0 = added, 30539 = pending approval, 30015 = already friends
                if (code == 0 || code == 30539 || code == 30015) {
                    // Only an immediate add (code 0) tells the backend about the new friendship.
                    // The null callback means the outcome of that notice is not reported to
                    // anyone.
                    if (code == 0) {
                        notifyFriendAccepted(toImUserId, null);
                    }
                    // Success hands back the SDK code with its mapped text, so callers can tell
                    // added, pending and already-friends apart.
                    ContactUtils.callbackOnSuccess(callback, new Pair<>(code, userMsg));
                } else {
                    // Every other result code, including the mapped refusal and block codes,
                    // reaches the caller as an error carrying the SDK code.
                    ContactUtils.callbackOnError(callback, "FriendApiBridge", code, userMsg);
                }
            }

            @Override
            public void onError(int code, String desc) {
                // A failure of the SDK call itself passes the SDK's own code and description
                // through.
                ContactUtils.callbackOnError(callback, "FriendApiBridge", code,
                        TextUtils.isEmpty(desc) ? "添加失败" : desc);
            }
        });
    }

    /**
     * Turns an SDK result into a user message by checking codes in a fixed order. A detail
     * containing "Friend_Exist" gives the already-friends text for any code other than 0 or 30539.
     * An unmapped code with empty detail becomes, for example, 12345 → "添加失败(12345)". An unmapped
     * code with non-empty detail returns the detail unchanged.
     */
    static String mapAddFriendResult(int code, String detail) {
        if (code == 0) {
            return "已添加对方为好友";
        }
        if (code == 30539) {
            return "申请已提交，等待对方同意！";
        }
        if (code == 30015
                || (detail != null && detail.contains("Friend_Exist"))) {
            return "你们已经是好友";
        }
        if (code == 30516) {
            return "对方拒绝添加好友";
        }
        if (code == 30525) {
            return "对方已将你拉黑";
        }
        if (code == 30515) {
            return "你已将对方拉黑";
        }
        if (code == 30010) {
            return "好友数量已达上限";
        }
        if (code == 38005) {
            return "请通过轻聊号搜索添加好友";
        }
        return TextUtils.isEmpty(detail) ? "添加失败(" + code + ")" : detail;
    }

    /** 解析轻聊号并返回层级（tier）。回调 String 形如 "priririx_id<US>tier"；失败 returns error。 */
    public static void resolvePriririxIdDetail(String priririxIdOrImUserId,
                                               TUIValueCallback<String> callback) {
        String currentUserId = UserInfo.getInstance().getRealUserId();
        // Both the current user id and the identifier must be non-empty. The identifier may be
        // either a priririx_id or an IM user id.
        if (TextUtils.isEmpty(currentUserId) || TextUtils.isEmpty(priririxIdOrImUserId)) {
            TUIValueCallback.onError(callback, -1, "参数无效");
            return;
        }
        APIService.getInstance().resolvePriririxIdDetail(currentUserId, priririxIdOrImUserId.trim(),
                new APIService.ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        // A null reply or an empty priririx_id fails, even when a tier is present.
                        // An empty tier is still accepted.
                        String priririxId = data != null ? data.optString("priririx_id", "") : "";
                        String tier = data != null ? data.optString("priririx_id_tier", "") : "";
                        if (TextUtils.isEmpty(priririxId)) {
                            TUIValueCallback.onError(callback, -1, "轻聊号不可用");
                            return;
                        }
                        // Caches the tier before returning, so UI code that reads the cache sees
                        // it as soon as the callback fires.
                        PriririxUIKitBridge.rememberIdTier(priririxId, tier);
                        TUIValueCallback.onSuccess(callback, priririxId
                                + "\u001f" + tier);
                    }

                    @Override
                    public void onError(String errMsg) {
                        TUIValueCallback.onError(callback, -1, errMsg != null ? errMsg : "解析失败");
                    }
                });
    }

    public static void resolvePriririxId(String identifier, TUIValueCallback<String> callback) {
        String currentUserId = UserInfo.getInstance().getRealUserId();
        if (TextUtils.isEmpty(currentUserId) || TextUtils.isEmpty(identifier)) {
            TUIValueCallback.onError(callback, -1, "参数无效");
            return;
        }
        // The backend's string is passed through exactly as returned, without the empty check that
        // resolvePriririxIdDetail applies.
        APIService.getInstance().resolvePriririxId(currentUserId, identifier.trim(),
                new APIService.ApiCallback<String>() {
                    @Override
                    public void onSuccess(String priririxId) {
                        TUIValueCallback.onSuccess(callback, priririxId);
                    }

                    @Override
                    public void onError(String errMsg) {
                        TUIValueCallback.onError(callback, -1, errMsg != null ? errMsg : "解析失败");
                    }
                });
    }

    /** 群聊场景校验是否可从群加好友 */
    public static void checkFriendFromGroup(String groupId, String targetUid,
                                            TUIValueCallback<Boolean> callback) {
        String currentUserId = UserInfo.getInstance().getRealUserId();
        if (TextUtils.isEmpty(currentUserId) || TextUtils.isEmpty(groupId) || TextUtils.isEmpty(targetUid)) {
            TUIValueCallback.onError(callback, -1, "参数无效");
            return;
        }
        APIService.getInstance().checkFriendFromGroup(currentUserId, groupId.trim(), targetUid.trim(),
                new APIService.ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        // allowed is read at the top level first and then from a nested "data"
                        // object. A null reply counts as not allowed.
                        boolean allowed = data != null && data.optBoolean("allowed", false);
                        if (!allowed && data != null) {
                            JSONObject inner = data.optJSONObject("data");
                            if (inner != null) {
                                allowed = inner.optBoolean("allowed", false);
                            }
                        }
                        if (allowed) {
                            TUIValueCallback.onSuccess(callback, true);
                        } else {
                            // The denial message is looked up the same way, top level first, then
                            // nested "data". If both are empty the default text is used.
                            String msg = data != null ? data.optString("message", "") : "";
                            if (TextUtils.isEmpty(msg) && data != null) {
                                JSONObject inner = data.optJSONObject("data");
                                if (inner != null) {
                                    msg = inner.optString("message", "");
                                }
                            }
                            // A denial arrives through onError with code -1, so callers get true
                            // only on success and never false.
                            TUIValueCallback.onError(callback, -1,
                                    TextUtils.isEmpty(msg) ? "无权在该群内添加好友" : msg);
                        }
                    }

                    @Override
                    public void onError(String errMsg) {
                        TUIValueCallback.onError(callback, -1, errMsg != null ? errMsg : "校验失败");
                    }
                });
    }

    /** 同意好友（通知 Backend） */
    public static void acceptFriendViaBackend(FriendApplicationBean application, IUIKitCallback<Void> callback) {
        // A null application and an empty user id both fail before any backend call.
        if (application == null || TextUtils.isEmpty(application.getUserId())) {
            ContactUtils.callbackOnError(callback, "FriendApiBridge", -1, "用户无效");
            return;
        }
        notifyFriendAccepted(application.getUserId(), callback);
    }

    /** 通知 Backend 已同意；请求失败也按成功回调 */
    public static void notifyFriendAccepted(String targetUserId, IUIKitCallback<Void> callback) {
        String currentUserId = UserInfo.getInstance().getRealUserId();
        if (TextUtils.isEmpty(currentUserId) || TextUtils.isEmpty(targetUserId)) {
            // A null callback is allowed here, as in the notice sent from sdkAddFriend. Invalid
            // input is then dropped without any report.
            if (callback != null) {
                ContactUtils.callbackOnError(callback, "FriendApiBridge", -1, "用户无效");
            }
            return;
        }
        APIService.getInstance().notifyFriendAccepted(currentUserId, targetUserId,
                new APIService.ApiCallback<String>() {
                    @Override
                    public void onSuccess(String s) {
                        // The callback receives null as its value on success.
                        if (callback != null) {
                            ContactUtils.callbackOnSuccess(callback, null);
                        }
                    }

                    @Override
                    public void onError(String errMsg) {
                        if (callback != null) {
                            // A failed backend notice is still reported as success, so callers
                            // cannot tell that it failed.
                            ContactUtils.callbackOnSuccess(callback, null);
                        }
                    }
                });
    }

    /** 拒绝好友（通知 Backend）；请求失败也按成功回调 */
    public static void notifyFriendReject(String targetUserId, IUIKitCallback<Void> callback) {
        String currentUserId = UserInfo.getInstance().getRealUserId();
        if (TextUtils.isEmpty(currentUserId) || TextUtils.isEmpty(targetUserId)) {
            // Unlike notifyFriendAccepted, this method does not test the callback for null before
            // reporting invalid input.
            ContactUtils.callbackOnError(callback, "FriendApiBridge", -1, "用户无效");
            return;
        }
        APIService.getInstance().rejectFriendViaBackend(currentUserId, null, targetUserId,
                new APIService.ApiCallback<String>() {
                    @Override
                    public void onSuccess(String s) {
                        ContactUtils.callbackOnSuccess(callback, null);
                    }

                    @Override
                    public void onError(String errMsg) {
                        // A failed reject notice is still reported to the caller as success.
                        ContactUtils.callbackOnSuccess(callback, null);
                    }
                });
    }

    public static void rejectFriendViaBackend(FriendApplicationBean application, IUIKitCallback<Void> callback) {
        // Only null is rejected here. An empty user id reaches notifyFriendReject, which rejects
        // it with the same message.
        if (application == null) {
            ContactUtils.callbackOnError(callback, "FriendApiBridge", -1, "用户无效");
            return;
        }
        notifyFriendReject(application.getUserId(), callback);
    }

    /** 无需合并，直接回调 */
    public static void mergeApiFriendApplications(List<FriendApplicationBean> beans, Runnable onDone) {
        // The beans are ignored, and onDone runs at once on the calling thread.
        if (onDone != null) {
            onDone.run();
        }
    }

    /**
     * Guards tierFetching, tierQueuedIds and tierWaiters. Callbacks are always run outside this
     * lock.
     */
    private static final Object TIER_LOCK = new Object();

    // 将多次并发的 fetchPeerIdTiers 合并成单次网络请求 + 队列。
    private static boolean tierFetching = false;
    /**
     * Ids asked for during an active fetch, in arrival order without duplicates. It is null
     * whenever nothing is queued.
     */
    private static java.util.ArrayList<String> tierQueuedIds = null; // lazy
    /**
     * onDone callbacks of callers merged into a fetch that another caller started. They run after
     * the last follow-up fetch finishes.
     */
    private static final java.util.ArrayList<Runnable> tierWaiters = new java.util.ArrayList<>();

    /**
     * Batch-fetch id tiers for peer userIds and store them via PriririxUIKitBridge;
     * onDone runs once the fetch (and any queued follow-up fetch) has finished.
     */
    public static void fetchPeerIdTiers(List<String> userIds, Runnable onDone) {
        // Removes empty ids and duplicates while keeping the first-seen order. For example,
        // ["a","","a","b"] becomes ["a","b"].
        java.util.ArrayList<String> ids = new java.util.ArrayList<>();
        if (userIds != null) {
            for (String u : userIds) {
                if (!TextUtils.isEmpty(u) && !ids.contains(u)) ids.add(u);
            }
        }
        // No network work and no lock are taken when there is nothing to fetch or no current user.
        if (ids.isEmpty() || TextUtils.isEmpty(UserInfo.getInstance().getRealUserId())) {
            // Nothing to fetch, so the fetch is done at once.
            if (onDone != null) onDone.run();
            return;
        }
        synchronized (TIER_LOCK) {
            // Example: call A with [u1,u2] starts a fetch. Call B with [u2,u3] arrives meanwhile,
            // queues u2 and u3 even though u2 is already in flight, and adds B to the waiters.
            if (tierFetching) {
                // Already fetching — merge ids into queue & register callback.
                if (tierQueuedIds == null) tierQueuedIds = new java.util.ArrayList<>();
                for (String id : ids) { if (!tierQueuedIds.contains(id)) tierQueuedIds.add(id); }
                if (onDone != null) tierWaiters.add(onDone);
                return;
            }
            // The flag is set inside the lock, so exactly one concurrent caller goes on to start
            // the request.
            tierFetching = true;
        }
        // The request runs outside the lock. Its completion chains into finishPeerIdTiers, whether
        // the request succeeded or failed.
        fetchPeerIdTiersNow(ids, () -> finishPeerIdTiers(onDone));
    }

    /**
     * Drains the queue and the waiters in one locked step. When ids were queued the flag stays
     * true, and the finished caller's onDone goes back in front of the earlier waiters, to run
     * after a follow-up fetch.
     */
    private static void finishPeerIdTiers(Runnable onDone) {
        java.util.ArrayList<String> queued;
        java.util.ArrayList<Runnable> snapshot;
        synchronized (TIER_LOCK) {
            queued = tierQueuedIds;
            tierQueuedIds = null;
            snapshot = new java.util.ArrayList<>(tierWaiters);
            tierWaiters.clear();
            // tierFetching is cleared only when nothing was queued, so new callers keep merging
            // while follow-ups run.
            if (queued == null || queued.isEmpty()) {
                tierFetching = false;
            } else {
                if (onDone != null) tierWaiters.add(onDone);
                tierWaiters.addAll(snapshot);
            }
        }
        if (queued != null && !queued.isEmpty()) {
            // Continuing the example: after A's fetch, the queue [u2,u3] is fetched, with waiters
            // [A,B]. That follow-up finishes with null, finds the queue empty, clears the flag,
            // and runs A and then B.
            fetchPeerIdTiersNow(queued, () -> finishPeerIdTiers(null));
            return;
        }
        // The finished caller's onDone runs first, then the waiters in the order they registered.
        if (onDone != null) onDone.run();
        for (Runnable r : snapshot) if (r != null) r.run();
    }

    private static void fetchPeerIdTiersNow(List<String> ids, Runnable onDone) {
        String currentUserId = UserInfo.getInstance().getRealUserId();
        // Reads the current user again when the request goes out, and for a follow-up fetch that
        // can be later than the caller's own check.
        APIService.getInstance().fetchPeerIdTiers(currentUserId, ids,
                new APIService.ApiCallback<org.json.JSONArray>() {
                    @Override
                    public void onSuccess(org.json.JSONArray result) {
                        java.util.HashSet<String> returned = new java.util.HashSet<>();
                        if (result != null) {
                            for (int i = 0; i < result.length(); i++) {
                                JSONObject ent = result.optJSONObject(i);
                                if (ent == null) continue;
                                String uid = ent.optString("user_id", "");
                                String tier = ent.optString("priririx_id_tier", "");
                                if (!TextUtils.isEmpty(uid)) {
                                    returned.add(uid);
                                    // Tiers from this batch are cached by IM user_id, unlike
                                    // rememberIdTier, which caches by priririx_id. Entries without
                                    // a user_id are skipped.
                                    PriririxUIKitBridge.rememberUserTier(uid, tier);
                                }
                            }
                        }
                        // Mark requested ids missing from the response with an empty tier.
                        for (String uid : ids) {
                            if (!returned.contains(uid)) {
                                PriririxUIKitBridge.rememberUserTier(uid, "");
                            }
                        }
                        // onDone runs on success and on error alike, so a failed request still
                        // finishes the chain and releases every waiter. An error caches no tiers.
                        if (onDone != null) onDone.run();
                    }

                    @Override
                    public void onError(String errMsg) {
                        if (onDone != null) onDone.run();
                    }
                });
    }
}
