/*
 * Switches the Tencent IM login between the user's real account and a shadow account whose id
 * starts with the vs_ prefix, picking the one a group or chat needs, and wraps group join, invite
 * and VIP backend calls around that choice. Switch requests that pass their checks become jobs on
 * IdentitySwitchQueue, and each job ends in reloginFromCred. That method either just syncs
 * UserInfo metadata when the target id is already logged in, or goes through relogin (logout) and
 * doLogin (IM login, then UserInfo and IdentityCredentialCache updates). The switching and
 * restoringFromVipHub flags, plus the queue's running state, make isIdentitySwitching turn away
 * new switches while one is underway. Backend calls run on a single-thread executor through
 * postJson, and their results are posted back to the main thread with runOnUi.
 */
package com.priririx.im.identity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.priririx.im.TIMAppService;
import com.priririx.im.api.ApiHttp;
import com.priririx.im.bean.UserInfo;
import com.priririx.im.config.APIConfig;
import com.priririx.im.group.GroupNoBridge;
import com.priririx.im.login.LoginWrapper;
import com.priririx.im.utils.TUIUtils;
import com.priririx.im.vip.PrivateHubConstants;
import com.priririx.im.vip.VipGroupStore;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMGroupMemberOperationResult;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.qcloud.tuicore.interfaces.TUICallback;
import com.tencent.qcloud.tuikit.tuiconversation.bean.ConversationInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

public class IdentityManager {
    private static final String TAG = "IdentityManager";
    private static final String CRED_EXPIRED_MSG = "请重新登录";
    // Prefix of shadow (VIP) IM account ids
    private static final String SHADOW_ID_PREFIX = "vs_";
    // Tencent IM SDKAppID (placeholder)
    private static final int IM_SDK_APP_ID = 0;
    /**
     * Eagerly created singleton, so the flags and the friend-picker group below are shared by
     * every caller of getInstance.
     */
    private static final IdentityManager INSTANCE = new IdentityManager();
    /**
     * Local broadcast sent only after restoreRealIdentityLeavingVipHub has logged the real account
     * back in.
     */
    public static final String ACTION_IDENTITY_RESTORED_REAL =
            "com.priririx.im.IDENTITY_RESTORED_REAL";

    /**
     * A single worker thread, so fetchGroupVipInfo and renewVipGroupViaBackend requests run one at
     * a time in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * True from just before relogin starts until doLogin reports back; it is also cleared by the
     * same-id shortcut in reloginFromCred and by failCredExpired.
     */
    private volatile boolean switching;
    /**
     * Set before the restore job is enqueued, so a repeated call to
     * restoreRealIdentityLeavingVipHub returns at once instead of queuing a second relogin.
     */
    private volatile boolean restoringFromVipHub;
    /**
     * Shadow group to return to, saved by beginRealIdentityForFriendPicker and read once, then
     * cleared, by endRealIdentityForFriendPicker.
     */
    private String friendPickerRestoreGroupId;

    public static IdentityManager getInstance() {
        return INSTANCE;
    }

    /**
     * Receives a user-facing message; most callers here post it to the main thread, but some paths
     * call it directly from an IM SDK callback.
     */
    public interface IdentityErrorCallback {
        void onError(String message);
    }

    /**
     * shadowJoin is true when the group was joined through the shadow identity, false when joined
     * with the current or restored real one.
     */
    public interface GroupJoinCallback {
        void onSuccess(boolean shadowJoin);
        void onError(String message);
    }

    /**
     * Carries the vip_enabled, vip_expire_time and vip_status fields of the backend reply; a JSON
     * null expire time arrives as an empty string.
     */
    public interface VipGroupInfoCallback {
        void onSuccess(boolean vipEnabled, String vipExpireTime, int vipStatus);
        void onError(String message);
    }

    /**
     * Combines both local flags with the queue's running state, so a switch that is only waiting
     * in the queue also counts as in progress.
     */
    public boolean isIdentitySwitching() {
        return switching || restoringFromVipHub || IdentitySwitchQueue.getInstance().isRunning();
    }

    public String getEffectiveImUserId() {
        return getCurrentImUserId();
    }

    /**
     * Prefers the id the IM SDK reports as logged in; only when the SDK has no login user does it
     * fall back to the id stored in UserInfo.
     */
    private String getCurrentImUserId() {
        String loginUser = V2TIMManager.getInstance().getLoginUser();
        if (!TextUtils.isEmpty(loginUser)) {
            return loginUser;
        }
        return UserInfo.getInstance().getEffectiveImUserId();
    }

    /**
     * Stores the real account's signature before logging out, so it can be restored later from
     * IdentityCredentialCache.
     */
    private void snapshotRealCredBeforeLeavingRealAccount() {
        UserInfo userInfo = UserInfo.getInstance();
        String realId = getRealUserId();
        String currentImId = getCurrentImUserId();
        String currentSig = userInfo.getEffectiveImUserSig();
        if (TextUtils.isEmpty(realId) || TextUtils.isEmpty(currentImId) || TextUtils.isEmpty(currentSig)) {
            return;
        }
        // A shadow id is never snapshotted as the real credential.
        if (currentImId.startsWith(SHADOW_ID_PREFIX)) {
            return;
        }
        // Example: real id u1 while the SDK is logged in as u2 is skipped, because the signature
        // in hand belongs to u2, not u1.
        if (!realId.equals(currentImId)) {
            return;
        }
        IdentityCredentialCache.snapshotRealCredFromSession(realId, currentSig);
    }

    /**
     * Without an application context no broadcast is possible, so the notice is silently dropped.
     */
    private void notifyIdentityRestoredReal() {
        Context context = TIMAppService.getAppContext();
        if (context == null) {
            return;
        }
        Intent intent = new Intent(ACTION_IDENTITY_RESTORED_REAL);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public String getRealUserId() {
        return UserInfo.getInstance().getRealUserId();
    }

    /**
     * Resets identity to real with no active group, then refreshes the friend-shadow cache and
     * merges joined VIP groups, each with a null callback.
     */
    public void onLoginSuccess(String realUserId) {
        UserInfo userInfo = UserInfo.getInstance();
        userInfo.setRealUserId(realUserId);
        userInfo.setIdentityType("real");
        userInfo.setActiveGroupId("");
        FriendShadowObserver.registerIfNeeded();
        FriendShadowManager.getInstance().refreshFriendShadowCache(null);
        VipGroupStore.getInstance().mergeJoinedVipGroups(null);
    }

    /**
     * Logs the shadow account in without binding it to a group (activeGroupId null) and without
     * the secure-mode toast.
     */
    public void switchToVipHub(Runnable onSuccess, IdentityErrorCallback onError) {
        // When AppMode reports a single IM identity no switch is done and onSuccess still runs.
        if (AppMode.isSingleImIdentity()) {
            if (onSuccess != null) {
                runOnUi(onSuccess);
            }
            return;
        }
        if (TextUtils.isEmpty(getRealUserId())) {
            if (onError != null) {
                runOnUi(() -> onError.onError("无法获取真实 user_id"));
            }
            return;
        }
        if (isIdentitySwitching()) {
            if (onError != null) {
                runOnUi(() -> onError.onError("身份切换中，请稍候"));
            }
            return;
        }
        // Already on a shadow id: reported as success with no relogin.
        String currentImId = getCurrentImUserId();
        if (!TextUtils.isEmpty(currentImId) && currentImId.startsWith(SHADOW_ID_PREFIX)) {
            if (onSuccess != null) {
                runOnUi(onSuccess);
            }
            return;
        }
        // A null shadow credential is reported as expired before anything is queued.
        JSONObject shadowCred = IdentityCredentialCache.getShadowCred();
        if (shadowCred == null) {
            if (onError != null) {
                runOnUi(() -> onError.onError(CRED_EXPIRED_MSG));
            }
            return;
        }
        // Both callbacks call next after the caller's callback, so the queue moves on whether the
        // relogin succeeded or failed.
        enqueueSwitch(next -> reloginFromCred(shadowCred, "shadow", null, false, () -> {
            if (onSuccess != null) {
                onSuccess.run();
            }
            next.run();
        }, message -> {
            if (onError != null) {
                onError.onError(message);
            }
            next.run();
        }));
    }

    /**
     * An empty groupId reports success with no switch; otherwise the group is first recorded as
     * owned and made the VIP context, so shouldUseShadowForGroup can pick the shadow identity for
     * it.
     */
    public void switchToGroupOwnerAfterVipCreate(
            String groupId,
            Runnable onSuccess,
            IdentityErrorCallback onError) {
        if (TextUtils.isEmpty(groupId)) {
            if (onSuccess != null) {
                runOnUi(onSuccess);
            }
            return;
        }
        VipGroupStore.getInstance().addOwnerGroup(groupId);
        UserInfo.getInstance().setVipContextGroupId(groupId);
        switchIdentityForGroup(groupId, onSuccess, onError);
    }

    /**
     * onReady runs only when no switch is needed or the switch succeeds; with a switch in progress
     * a toast is shown and onReady is never called, and a failed switch is not reported because
     * onError is null.
     */
    public void switchBeforeChat(ConversationInfo conversation, Runnable onReady) {
        if (conversation == null) {
            if (onReady != null) {
                onReady.run();
            }
            return;
        }
        // Private hub conversations are opened without touching the identity.
        if (PrivateHubConstants.isPrivateHubConversationId(conversation.getId())) {
            if (onReady != null) {
                onReady.run();
            }
            return;
        }
        if (isIdentitySwitching()) {
            Context appContext = TIMAppService.getAppContext();
            if (appContext != null) {
                runOnUi(() -> Toast.makeText(appContext, "身份切换中，请稍候", Toast.LENGTH_SHORT).show());
            }
            return;
        }
        // A one-to-one conversation maps to a null group, which performSwitchIdentityForGroup
        // treats as a request for the real account.
        String groupId = conversation.isGroup() ? conversation.getId() : null;
        switchIdentityForGroup(groupId, onReady, null);
    }

    /**
     * Unlike the other checks, an empty real id is reported synchronously on the caller's thread
     * rather than posted with runOnUi.
     */
    public void switchIdentityForGroup(String groupId, Runnable onSuccess, IdentityErrorCallback onError) {
        if (TextUtils.isEmpty(getRealUserId())) {
            if (onError != null) {
                onError.onError("无法获取真实 user_id");
            }
            return;
        }
        if (isIdentitySwitching()) {
            if (onError != null) {
                runOnUi(() -> onError.onError("身份切换中，请稍候"));
            }
            return;
        }
        // The job wraps both outcomes so next always runs after the caller's callback.
        enqueueSwitch(next -> performSwitchIdentityForGroup(groupId, () -> {
            if (onSuccess != null) {
                onSuccess.run();
            }
            next.run();
        }, message -> {
            if (onError != null) {
                onError.onError(message);
            }
            next.run();
        }));
    }

    /**
     * Chooses between three outcomes: stay as is, relogin as shadow, or relogin as real, depending
     * on the group and the current IM id.
     */
    private void performSwitchIdentityForGroup(
            String groupId,
            Runnable onSuccess,
            IdentityErrorCallback onError) {
        String currentImId = getCurrentImUserId();
        UserInfo userInfo = UserInfo.getInstance();
        // Computed before the empty-group check; the empty-group branch below does not use it.
        boolean needShadow = VipGroupStore.getInstance().shouldUseShadowForGroup(groupId);

        // No group means the real account: if a non-shadow id is already logged in, only the
        // UserInfo shadow state is cleared and no login happens.
        if (TextUtils.isEmpty(groupId)) {
            if (!TextUtils.isEmpty(currentImId) && !currentImId.startsWith(SHADOW_ID_PREFIX)) {
                userInfo.clearShadowSession();
                userInfo.setIdentityType("real");
                userInfo.setActiveGroupId("");
                userInfo.setVipContextGroupId("");
                if (onSuccess != null) {
                    onSuccess.run();
                }
                return;
            }
            // Otherwise the SDK is on a shadow id (or has none) and the cached real credential is
            // needed to log back in.
            JSONObject realCred = IdentityCredentialCache.getRealCred();
            if (realCred == null) {
                failCredExpired(onError);
                return;
            }
            reloginFromCred(realCred, "real", null, false, onSuccess, onError);
            return;
        }

        // Shadow needed for this group: the shortcut applies only when a shadow id is logged in
        // and it is already bound to this exact group.
        if (needShadow) {
            // Example: logged in as vs_x with active group g2 and a request for g1 fails this test
            // and falls through to reloginFromCred, which sees the same IM id and only rebinds the
            // active group to g1 without a new login.
            if (!TextUtils.isEmpty(currentImId)
                    && currentImId.startsWith(SHADOW_ID_PREFIX)
                    && groupId.equals(userInfo.getActiveGroupId())) {
                userInfo.setVipContextGroupId(groupId);
                if (onSuccess != null) {
                    onSuccess.run();
                }
                return;
            }
            JSONObject shadowCred = IdentityCredentialCache.getShadowCred();
            if (shadowCred == null) {
                failCredExpired(onError);
                return;
            }
            // Set before the relogin so doLogin can fall back to it as the VIP group when no
            // active group is given.
            userInfo.setVipContextGroupId(groupId);
            reloginFromCred(shadowCred, "shadow", groupId, true, onSuccess, onError);
            return;
        }

        // The group does not need shadow; a real id already in use is kept and only the shadow
        // state is cleared.
        if (!TextUtils.isEmpty(currentImId) && !currentImId.startsWith(SHADOW_ID_PREFIX)) {
            userInfo.clearShadowSession();
            userInfo.setIdentityType("real");
            userInfo.setActiveGroupId("");
            userInfo.setVipContextGroupId("");
            if (onSuccess != null) {
                onSuccess.run();
            }
            return;
        }

        // Current id is shadow or empty, so the real account must be logged in again from the
        // cache.
        JSONObject realCred = IdentityCredentialCache.getRealCred();
        if (realCred == null) {
            failCredExpired(onError);
            return;
        }
        reloginFromCred(realCred, "real", null, false, onSuccess, onError);
    }

    /**
     * Shared end point of every switch: validates the credential, shortcuts when the target id is
     * already logged in, else marks switching and relogs.
     */
    private void reloginFromCred(
            JSONObject cred,
            String identityType,
            String activeGroupId,
            boolean showShadowToast,
            Runnable onSuccess,
            IdentityErrorCallback onError) {
        // Either field missing or empty is treated as an expired credential, which also clears the
        // switching flag.
        String imUserId = cred.optString("im_user_id", "");
        String imUserSig = cred.optString("user_sig", "");
        if (TextUtils.isEmpty(imUserId) || TextUtils.isEmpty(imUserSig)) {
            failCredExpired(onError);
            return;
        }

        String currentImId = getCurrentImUserId();
        UserInfo userInfo = UserInfo.getInstance();

        // Same IM id already logged in: UserInfo is updated in place and success is posted with no
        // logout or login.
        if (!TextUtils.isEmpty(currentImId) && currentImId.equals(imUserId)) {
            syncIdentityMetadata(imUserId, identityType, activeGroupId);
            if (!TextUtils.isEmpty(activeGroupId)) {
                userInfo.setVipContextGroupId(activeGroupId);
            }
            // Cleared here because this path never reaches doLogin, which would otherwise reset
            // it.
            switching = false;
            if (onSuccess != null) {
                runOnUi(onSuccess);
            }
            return;
        }

        // Leaving a real id for the shadow one, so the real signature is captured before logout
        // discards the session.
        if ("shadow".equals(identityType)
                && !TextUtils.isEmpty(currentImId)
                && !currentImId.startsWith(SHADOW_ID_PREFIX)) {
            snapshotRealCredBeforeLeavingRealAccount();
        }

        // Computed and passed on to relogin and doLogin; doLogin does not read it.
        boolean isVipGroup = !TextUtils.isEmpty(activeGroupId)
                && VipGroupStore.getInstance().isVipGroupId(activeGroupId);
        switching = true;
        relogin(imUserId, imUserSig, identityType, activeGroupId, isVipGroup, showShadowToast, onSuccess, onError);
    }

    /**
     * For shadow, re-applies the session with a null signature and keeps the current VIP context
     * group; for real, only the identity type and active group are reset.
     */
    private void syncIdentityMetadata(String imUserId, String identityType, String activeGroupId) {
        UserInfo userInfo = UserInfo.getInstance();
        if ("shadow".equals(identityType)) {
            userInfo.applyShadowSession(imUserId, null, activeGroupId, userInfo.getVipContextGroupId());
        } else {
            userInfo.setIdentityType("real");
            userInfo.setActiveGroupId("");
        }
    }

    /**
     * Returns the IM login to the real account when leaving the VIP hub; success also fires
     * ACTION_IDENTITY_RESTORED_REAL.
     */
    public void restoreRealIdentityLeavingVipHub(Runnable onReady, IdentityErrorCallback onError) {
        if (AppMode.isSingleImIdentity()) {
            if (onReady != null) {
                runOnUi(onReady);
            }
            return;
        }

        String currentImId = getCurrentImUserId();
        // Already on a non-shadow id: only the leftover shadow session data is cleared.
        if (!TextUtils.isEmpty(currentImId) && !currentImId.startsWith(SHADOW_ID_PREFIX)) {
            UserInfo.getInstance().clearShadowSession();
            if (onReady != null) {
                runOnUi(onReady);
            }
            return;
        }

        // A restore already pending counts as done for this caller, so onReady runs at once
        // without waiting for the pending relogin.
        if (restoringFromVipHub) {
            if (onReady != null) {
                runOnUi(onReady);
            }
            return;
        }
        if (TextUtils.isEmpty(getRealUserId())) {
            if (onError != null) {
                runOnUi(() -> onError.onError("无法获取真实 user_id"));
            }
            return;
        }

        // The flag is raised before enqueueing, and every exit of the job below lowers it again
        // before calling next.
        restoringFromVipHub = true;
        // Clearing the VIP context first means the real login in doLogin starts with no group
        // bound.
        UserInfo.getInstance().setVipContextGroupId("");
        // The real credential is read inside the job, when it runs, not when the restore is
        // requested.
        enqueueSwitch(next -> {
            JSONObject realCred = IdentityCredentialCache.getRealCred();
            if (realCred == null) {
                restoringFromVipHub = false;
                failCredExpired(onError);
                next.run();
                return;
            }
            reloginFromCred(realCred, "real", null, false, () -> {
                restoringFromVipHub = false;
                notifyIdentityRestoredReal();
                if (onReady != null) {
                    onReady.run();
                }
                next.run();
            }, message -> {
                restoringFromVipHub = false;
                if (onError != null) {
                    onError.onError(message);
                }
                next.run();
            });
        });
    }

    /**
     * Example: [u1, vs_2, empty, null] gives [u1]; a null list gives an empty list, never null.
     */
    public static List<String> filterRealUserIdsForInvite(List<String> userIds) {
        List<String> real = new ArrayList<>();
        if (userIds == null) {
            return real;
        }
        for (String id : userIds) {
            if (!TextUtils.isEmpty(id) && !id.startsWith(SHADOW_ID_PREFIX)) {
                real.add(id);
            }
        }
        return real;
    }

    /**
     * Shadow ids are dropped first, so an invite list holding only shadow ids fails with the
     * empty-selection message.
     */
    public void inviteGroupMembersViaImSdk(
            String groupId,
            List<String> userIds,
            Runnable onSuccess,
            IdentityErrorCallback onError) {
        List<String> realUserIds = filterRealUserIdsForInvite(userIds);
        if (TextUtils.isEmpty(groupId)) {
            if (onError != null) {
                runOnUi(() -> onError.onError("群信息无效"));
            }
            return;
        }
        if (realUserIds.isEmpty()) {
            if (onError != null) {
                runOnUi(() -> onError.onError("请选择好友"));
            }
            return;
        }

        V2TIMManager.getGroupManager().inviteUserToGroup(groupId, realUserIds, new V2TIMValueCallback<List<V2TIMGroupMemberOperationResult>>() {
            @Override
            public void onSuccess(List<V2TIMGroupMemberOperationResult> results) {
                // Failure is detected by the marker word that both failure summaries start with;
                // the success summary lacks it.
                String feedback = summarizeInviteResults(results);
                if (feedback.contains("失败")) {
                    if (onError != null) {
                        onError.onError(feedback);
                    }
                } else if (onSuccess != null) {
                    onSuccess.run();
                }
            }

            @Override
            public void onError(int code, String desc) {
                if (onError != null) {
                    onError.onError(TextUtils.isEmpty(desc) ? "邀请失败" : desc);
                }
            }
        });
    }

    /**
     * Builds a user message from per-member results; null entries are skipped and an empty or null
     * list counts as full success.
     */
    private String summarizeInviteResults(List<V2TIMGroupMemberOperationResult> results) {
        if (results == null || results.isEmpty()) {
            return "邀请成员成功";
        }
        List<String> failed = new ArrayList<>();
        for (V2TIMGroupMemberOperationResult item : results) {
            if (item == null) {
                continue;
            }
            int inviteResult = item.getResult();
            // 0 = failed, 2 = invalid, 4 = over limit
            boolean isFailure = inviteResult == V2TIMGroupMemberOperationResult.OPERATION_RESULT_FAIL
                    || inviteResult == V2TIMGroupMemberOperationResult.OPERATION_RESULT_INVALID
                    || inviteResult == V2TIMGroupMemberOperationResult.OPERATION_RESULT_OVERLIMIT;
            if (isFailure) {
                failed.add(item.getMemberID() + "(" + inviteResult + ")");
            }
        }
        if (failed.isEmpty()) {
            return "邀请成员成功";
        }
        // Example: 3 results where one has OPERATION_RESULT_FAIL yields the partial-failure text
        // with that member id and (0); all 3 failing yields the full-failure text.
        if (failed.size() == results.size()) {
            return "邀请失败：" + TextUtils.join(", ", failed);
        }
        return "部分邀请失败：" + TextUtils.join(", ", failed);
    }

    /**
     * Public entry to postJson; it runs on the caller's thread and does network I/O, so it must
     * not be called from the main thread.
     */
    public JSONObject postJsonPublic(String url, JSONObject body) throws Exception {
        return postJson(url, body);
    }

    /**
     * Maps a shadow id to a real one, trying owned-group members, then the per-group cache, then
     * friend shadows; a non-shadow id returns unchanged and an empty one returns empty.
     */
    public String resolveRealUserIdForGroup(String groupId, String targetId, IdentityErrorCallback onError) {
        if (TextUtils.isEmpty(targetId)) {
            return "";
        }
        if (!targetId.startsWith(SHADOW_ID_PREFIX)) {
            return targetId;
        }
        String realId = VipGroupStore.getInstance().ownedMemberRealId(groupId, targetId);
        if (!TextUtils.isEmpty(realId)) {
            return realId;
        }
        String cached = IdentityCache.getCachedRealUserId(groupId, targetId);
        if (!TextUtils.isEmpty(cached)) {
            return cached;
        }
        String friendRealId = FriendShadowManager.getInstance().realUserIdForShadow(targetId);
        if (!TextUtils.isEmpty(friendRealId)) {
            return friendRealId;
        }
        // Nothing found: the shadow id itself is returned, so callers can get back a vs_ id.
        return targetId;
    }

    /**
     * Switches to real only when a shadow identity is bound to a VIP context group; in any other
     * case onReady is just posted.
     */
    public void ensureRealIdentityForVipPrivateSocial(Runnable onReady, IdentityErrorCallback onError) {
        if (UserInfo.getInstance().isShadowIdentity()
                && !TextUtils.isEmpty(UserInfo.getInstance().getVipContextGroupId())) {
            switchIdentityForGroup(null, onReady, onError);
            return;
        }
        if (onReady != null) {
            runOnUi(onReady);
        }
    }

    /**
     * With a null onReady nothing happens at all, not even the switch.
     */
    public void beginRealIdentityForFriendPicker(Runnable onReady, IdentityErrorCallback onError) {
        if (onReady == null) {
            return;
        }
        if (AppMode.isSingleImIdentity() || !UserInfo.getInstance().isShadowIdentity()) {
            friendPickerRestoreGroupId = null;
            runOnUi(onReady);
            return;
        }
        // The active group is preferred; the VIP context group is the fallback when no active
        // group is set.
        friendPickerRestoreGroupId = UserInfo.getInstance().getActiveGroupId();
        if (TextUtils.isEmpty(friendPickerRestoreGroupId)) {
            friendPickerRestoreGroupId = UserInfo.getInstance().getVipContextGroupId();
        }
        // onReady is posted again with runOnUi, so it runs in a later main-thread message after
        // the queue callback.
        switchIdentityForGroup(null, () -> runOnUi(onReady), onError);
    }

    /**
     * Consumes the saved group; when none was saved (picker opened as real), onReady runs with no
     * switch.
     */
    public void endRealIdentityForFriendPicker(Runnable onReady, IdentityErrorCallback onError) {
        if (AppMode.isSingleImIdentity()) {
            friendPickerRestoreGroupId = null;
            if (onReady != null) {
                runOnUi(onReady);
            }
            return;
        }
        // Cleared before switching so a later end call cannot restore the same group twice.
        String groupId = friendPickerRestoreGroupId;
        friendPickerRestoreGroupId = null;
        if (TextUtils.isEmpty(groupId)) {
            if (onReady != null) {
                runOnUi(onReady);
            }
            return;
        }
        switchIdentityForGroup(groupId, onReady, onError);
    }

    /**
     * Runs action as the real account, then switches back to the shadow group that was active
     * before; outside shadow mode it only posts action.
     */
    public void withRealIdentity(Runnable action, IdentityErrorCallback onError) {
        if (action == null) {
            return;
        }
        if (AppMode.isSingleImIdentity() || !UserInfo.getInstance().isShadowIdentity()) {
            runOnUi(action);
            return;
        }
        // Captured before the switch, because the switch to real clears the active group in
        // UserInfo.
        String activeGroupId = UserInfo.getInstance().getActiveGroupId();
        switchIdentityForGroup(null, () -> runOnUi(() -> {
            action.run();
            // This return trip passes the isIdentitySwitching check again and reports to onError
            // if a switch is still marked in progress; an empty captured group makes it a switch
            // to real.
            switchIdentityForGroup(activeGroupId, null, onError);
        }), onError);
    }

    /**
     * Needs both a real user id and a group id; the request runs on the executor and both outcomes
     * are posted back with runOnUi.
     */
    public void fetchGroupVipInfo(String groupId, VipGroupInfoCallback callback) {
        String ownerUserId = getRealUserId();
        if (TextUtils.isEmpty(ownerUserId) || TextUtils.isEmpty(groupId)) {
            if (callback != null) {
                runOnUi(() -> callback.onError("无法获取用户信息"));
            }
            return;
        }
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("group_id", groupId);
                body.put("user_id", ownerUserId);
                JSONObject result = postJson(APIConfig.getApiUrl("/v1/member/group.vip.info"), body);
                if (!result.optBoolean("success", false)) {
                    throw new Exception(result.optString("message", "获取私密群信息失败"));
                }
                if (callback != null) {
                    // isNull is true for a missing key or JSON null, so either case yields an
                    // empty expire time.
                    String expireTime = result.isNull("vip_expire_time")
                            ? ""
                            : result.optString("vip_expire_time", "");
                    boolean vipEnabled = result.optBoolean("vip_enabled", false);
                    int vipStatus = result.optInt("vip_status", 0);
                    runOnUi(() -> callback.onSuccess(vipEnabled, expireTime, vipStatus));
                }
            } catch (Exception e) {
                if (callback != null) {
                    String message = e.getMessage();
                    // An exception with no message, or whose message starts with an http or https
                    // URL, is replaced by the generic retry text.
                    if (TextUtils.isEmpty(message) || message.startsWith("http://") || message.startsWith("https://")) {
                        message = "获取私密群信息失败，请稍后重试";
                    }
                    final String finalMessage = message;
                    runOnUi(() -> callback.onError(finalMessage));
                }
            }
        });
    }

    /**
     * Sends the trimmed activation code with the real user id as owner; a backend reply without
     * success=true becomes an error with its message.
     */
    public void renewVipGroupViaBackend(
            String groupId,
            String code,
            Runnable onSuccess,
            IdentityErrorCallback onError) {
        if (TextUtils.isEmpty(getRealUserId())) {
            if (onError != null) {
                runOnUi(() -> onError.onError("无法获取真实 user_id"));
            }
            return;
        }
        if (TextUtils.isEmpty(code)) {
            if (onError != null) {
                runOnUi(() -> onError.onError("请输入私密群激活码"));
            }
            return;
        }
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("group_id", groupId);
                body.put("owner_user_id", getRealUserId());
                // Only the code is trimmed; a code of spaces passes the empty check above and is
                // sent as an empty string.
                body.put("code", code.trim());
                JSONObject result = postJson(APIConfig.getApiUrl("/v1/member/vip.group.renew"), body);
                if (!result.optBoolean("success", false)) {
                    throw new Exception(result.optString("message", "续费失败"));
                }
                if (onSuccess != null) {
                    runOnUi(onSuccess);
                }
            } catch (Exception e) {
                if (onError != null) {
                    String message = e.getMessage();
                    if (TextUtils.isEmpty(message) || message.startsWith("http://") || message.startsWith("https://")) {
                        message = "续费失败，请稍后重试";
                    }
                    final String finalMessage = message;
                    runOnUi(() -> onError.onError(finalMessage));
                }
            }
        });
    }

    /**
     * The missing-id error is reported synchronously; otherwise the group key is resolved to an IM
     * group id first.
     */
    public void applyJoinGroupNeedApproval(String groupIdentifier, Runnable onSuccess, IdentityErrorCallback onError) {
        if (TextUtils.isEmpty(getRealUserId()) || TextUtils.isEmpty(groupIdentifier)) {
            if (onError != null) {
                onError.onError("无法获取用户或群信息");
            }
            return;
        }
        resolveGroupKeyThen(groupIdentifier, groupId -> applyJoinGroupNeedApprovalResolved(groupId, onSuccess, onError), onError);
    }

    /**
     * Remembers the identity in use before the join so restoreIdentityAfterJoin can return to it
     * afterward.
     */
    private void applyJoinGroupNeedApprovalResolved(String groupId, Runnable onSuccess, IdentityErrorCallback onError) {
        boolean wasShadowWhenJoin = UserInfo.getInstance().isShadowIdentity();
        String previousActiveGroupId = UserInfo.getInstance().getActiveGroupId();

        // Joins with an empty request message; on failure the identity is restored first, then the
        // join error is reported.
        Runnable joinAction = () -> V2TIMManager.getInstance().joinGroup(
                groupId,
                "",
                new V2TIMCallback() {
                    @Override
                    public void onSuccess() {
                        restoreIdentityAfterJoin(wasShadowWhenJoin, previousActiveGroupId, onSuccess, onError);
                    }

                    @Override
                    public void onError(int joinCode, String desc) {
                        restoreIdentityAfterJoin(wasShadowWhenJoin, previousActiveGroupId, () -> {
                            if (onError != null) {
                                onError.onError(TextUtils.isEmpty(desc) ? "提交加群申请失败" : desc);
                            }
                        }, onError);
                    }
                }
        );

        // VIP groups are joined as the shadow identity; the join runs only after that switch
        // succeeds.
        if (VipGroupStore.getInstance().shouldUseShadowForGroup(groupId)) {
            switchIdentityForGroup(groupId, joinAction, onError);
        } else {
            joinAction.run();
        }
    }

    /**
     * Returns to the previous shadow group when one was active, otherwise to the real account.
     */
    private void restoreIdentityAfterJoin(
            boolean restoreShadow,
            String previousGroupId,
            Runnable onComplete,
            IdentityErrorCallback onError) {
        if (restoreShadow && !TextUtils.isEmpty(previousGroupId)) {
            switchIdentityForGroup(previousGroupId, onComplete, onError);
        } else {
            switchIdentityForGroup(null, onComplete, onError);
        }
    }

    /**
     * onRealJoinSuccess runs for both shadow and non-shadow joins, because the shadowJoin flag is
     * ignored.
     */
    public void joinGroupViaBackend(String groupIdentifier, Runnable onRealJoinSuccess, IdentityErrorCallback onError) {
        joinGroupViaBackend(groupIdentifier, new GroupJoinCallback() {
            @Override
            public void onSuccess(boolean shadowJoin) {
                if (onRealJoinSuccess != null) {
                    onRealJoinSuccess.run();
                }
            }

            @Override
            public void onError(String message) {
                if (onError != null) {
                    onError.onError(message);
                }
            }
        });
    }

    /**
     * Logs out and then into imUserId; if that id is already logged in, doLogin is called at once
     * with no logout.
     */
    private void relogin(
            String imUserId,
            String imUserSig,
            String identityType,
            String activeGroupId,
            boolean isVipGroup,
            boolean showToast,
            Runnable onSuccess,
            IdentityErrorCallback onError) {
        Context context = TIMAppService.getAppContext();
        String currentImId = getCurrentImUserId();
        // Same id as the current login: skips logout but still performs a fresh login.
        if (!TextUtils.isEmpty(currentImId) && currentImId.equals(imUserId)) {
            doLogin(context, imUserId, imUserSig, identityType, activeGroupId, isVipGroup, showToast, onSuccess, onError);
            return;
        }

        if ("shadow".equals(identityType)
                && !TextUtils.isEmpty(currentImId)
                && !currentImId.startsWith(SHADOW_ID_PREFIX)) {
            snapshotRealCredBeforeLeavingRealAccount();
        }

        // doLogin runs after logout whether logout succeeded or failed, so a failed logout never
        // blocks the switch.
        V2TIMManager.getInstance().logout(new V2TIMCallback() {
            @Override
            public void onSuccess() {
                doLogin(context, imUserId, imUserSig, identityType, activeGroupId, isVipGroup, showToast, onSuccess, onError);
            }

            @Override
            public void onError(int code, String desc) {
                doLogin(context, imUserId, imUserSig, identityType, activeGroupId, isVipGroup, showToast, onSuccess, onError);
            }
        });
    }

    /**
     * Performs the IM login and on success writes the new identity into UserInfo and
     * IdentityCredentialCache before clearing the switching flag.
     */
    private void doLogin(
            Context context,
            String imUserId,
            String imUserSig,
            String identityType,
            String activeGroupId,
            boolean isVipGroup,
            boolean showToast,
            Runnable onSuccess,
            IdentityErrorCallback onError) {
        LoginWrapper.getInstance().loginIMSDK(
                context,
                IM_SDK_APP_ID,
                imUserId,
                imUserSig,
                TUIUtils.getLoginConfig(),
                new TUICallback() {
                    @Override
                    public void onSuccess() {
                        UserInfo userInfo = UserInfo.getInstance();
                        // An id with the vs_ prefix is stored as a shadow session even when
                        // identityType says real.
                        if ("shadow".equals(identityType) || imUserId.startsWith(SHADOW_ID_PREFIX)) {
                            String vipGroupId = !TextUtils.isEmpty(activeGroupId)
                                    ? activeGroupId
                                    : userInfo.getVipContextGroupId();
                            userInfo.applyShadowSession(imUserId, imUserSig, activeGroupId, vipGroupId);
                            // The shadow signature is cached only for a real vs_ id, with the real
                            // user id as owner and no real signature.
                            if (imUserId.startsWith(SHADOW_ID_PREFIX)) {
                                IdentityCredentialCache.saveFromLogin(
                                        getRealUserId(),
                                        null,
                                        imUserId,
                                        imUserSig,
                                        IdentityCredentialCache.DEFAULT_EXPIRE_SEC);
                            }
                        } else {
                            // Real path: commits the session and caches only the real signature,
                            // leaving the shadow fields null.
                            userInfo.commitRealImSession(imUserId, imUserSig);
                            IdentityCredentialCache.saveFromLogin(
                                    getRealUserId(),
                                    imUserSig,
                                    null,
                                    null,
                                    IdentityCredentialCache.DEFAULT_EXPIRE_SEC);
                        }
                        // Example: switchToVipHub logs in as shadow with a null group, so neither
                        // branch runs and the existing VIP context is kept; a real login with no
                        // group clears it.
                        if (!TextUtils.isEmpty(activeGroupId)) {
                            userInfo.setVipContextGroupId(activeGroupId);
                        } else if (!"shadow".equals(identityType)) {
                            userInfo.setVipContextGroupId("");
                        }
                        // Cleared before the callbacks are posted, so a callback that starts
                        // another switch is not turned away by isIdentitySwitching.
                        switching = false;
                        if (showToast && context != null) {
                            runOnUi(() -> Toast.makeText(context, "您已经进入安全加密模式", Toast.LENGTH_SHORT).show());
                        }
                        if (onSuccess != null) {
                            runOnUi(onSuccess);
                        }
                    }

                    @Override
                    public void onError(int code, String desc) {
                        // The switching flag is lowered on failure too, so a failed login does not
                        // block later switches.
                        switching = false;
                        String message = desc;
                        if (isUserSigExpiredError(code, desc)) {
                            message = CRED_EXPIRED_MSG;
                        }
                        if (onError != null) {
                            final String finalMessage = message;
                            runOnUi(() -> onError.onError(finalMessage));
                        }
                    }
                }
        );
    }

    /**
     * && binds tighter than ||, so the null check guards both contains calls; codes 6206 and 70001
     * match whatever the description says.
     */
    private static boolean isUserSigExpiredError(int code, String desc) {
        return code == 6206
                || code == 70001
                || desc != null
                && (desc.contains("expired") || desc.contains("过期"));
    }

    /**
     * Also resets switching, since this ends a switch attempt without any login.
     */
    private void failCredExpired(IdentityErrorCallback onError) {
        switching = false;
        if (onError != null) {
            runOnUi(() -> onError.onError(CRED_EXPIRED_MSG));
        }
    }

    /**
     * The job receives the queue's next runnable; every job built in this class calls it on both
     * its success and error paths.
     */
    private void enqueueSwitch(Consumer<Runnable> job) {
        IdentitySwitchQueue.getInstance().enqueue(job);
    }

    /**
     * Runs a blocking POST with the stored token; it throws when no token exists, on non-2xx
     * status, and on an empty body.
     */
    private JSONObject postJson(String url, JSONObject body) throws Exception {
        String token = UserInfo.getInstance().getToken();
        if (TextUtils.isEmpty(token)) {
            throw new Exception("请重新登录后再试");
        }
        ApiHttp.Result resp = ApiHttp.exchange("POST", url, body.toString(), token);
        int code = resp.code;
        String responseText = resp.body;
        // A non-2xx reply uses the server's message field when the body parses as JSON; parse
        // errors keep the generic status text.
        if (code < 200 || code >= 300) {
            String message = "请求失败(" + code + ")";
            try {
                if (!TextUtils.isEmpty(responseText)) {
                    JSONObject errorJson = new JSONObject(responseText);
                    String serverMessage = errorJson.optString("message", "");
                    if (!TextUtils.isEmpty(serverMessage)) {
                        message = serverMessage;
                    }
                }
            } catch (Exception ignore) {
            }
            // Checked after parsing, so 401 always gives the login-expired text even when the
            // server sent its own message.
            if (code == 401) {
                message = "登录已失效，请重新登录";
            }
            throw new Exception(message);
        }
        // A 2xx reply with an empty body is an error; a body that is not JSON throws from the
        // JSONObject constructor.
        if (TextUtils.isEmpty(responseText)) {
            throw new Exception("服务器无响应");
        }
        return new JSONObject(responseText);
    }

    /**
     * Always posts to the main looper, so even a call made on the main thread runs later, not
     * inline.
     */
    private void runOnUi(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    /**
     * Resolves the group key, asks VipGroupStore whether the group is VIP, then joins on the main
     * thread using that answer as the shadow choice.
     */
    public void joinGroupViaBackend(String groupIdentifier, GroupJoinCallback callback) {
        if (TextUtils.isEmpty(groupIdentifier)) {
            if (callback != null) {
                runOnUi(() -> callback.onError("无法获取群信息"));
            }
            return;
        }
        resolveGroupKeyThen(groupIdentifier, groupId ->
                        VipGroupStore.getInstance().detectVipGroupAsync(groupId, vipGroup ->
                                runOnUi(() -> joinGroupViaImSdk(groupId, vipGroup, callback))),
                message -> {
                    if (callback != null) {
                        runOnUi(() -> callback.onError(message));
                    }
                });
    }

    /**
     * Both outcomes are posted to the main thread; a null error message becomes the
     * invalid-group-number text.
     */
    private void resolveGroupKeyThen(
            String groupKey,
            Consumer<String> onResolved,
            IdentityErrorCallback onError) {
        GroupNoBridge.resolveToTimGroupId(groupKey, new GroupNoBridge.ResolveCallback() {
            @Override
            public void onSuccess(String timGroupId) {
                runOnUi(() -> onResolved.accept(timGroupId));
            }

            @Override
            public void onError(String message) {
                if (onError != null) {
                    runOnUi(() -> onError.onError(message == null ? "群号无效" : message));
                }
            }
        });
    }

    /**
     * For VIP groups: switch to shadow, join, record the member group, switch to that group again;
     * otherwise join as is and then restore the prior identity.
     */
    private void joinGroupViaImSdk(String groupId, boolean useShadowForGroup, GroupJoinCallback callback) {
        boolean wasShadowWhenJoin = UserInfo.getInstance().isShadowIdentity();
        String previousGroupId = UserInfo.getInstance().getActiveGroupId();

        Runnable joinAction = () -> V2TIMManager.getInstance().joinGroup(
                groupId,
                "",
                new V2TIMCallback() {
                    @Override
                    public void onSuccess() {
                        // After a VIP join, success is reported even when the follow-up switch
                        // fails, since the join itself already went through.
                        if (useShadowForGroup) {
                            VipGroupStore.getInstance().addMemberGroup(groupId);
                            switchIdentityForGroup(groupId, () -> {
                                if (callback != null) {
                                    callback.onSuccess(true);
                                }
                            }, message -> {
                                if (callback != null) {
                                    callback.onSuccess(true);
                                }
                            });
                        } else {
                            restoreIdentityAfterJoin(wasShadowWhenJoin, previousGroupId, () -> {
                                if (callback != null) {
                                    callback.onSuccess(false);
                                }
                            }, message -> {
                                if (callback != null) {
                                    callback.onSuccess(false);
                                }
                            });
                        }
                    }

                    // The join error is reported after the identity restore, whatever the
                    // restore's outcome.
                    @Override
                    public void onError(int code, String desc) {
                        String finalMessage = TextUtils.isEmpty(desc) ? "加入群失败" : desc;
                        restoreIdentityAfterJoin(wasShadowWhenJoin, previousGroupId, () -> {
                            if (callback != null) {
                                callback.onError(finalMessage);
                            }
                        }, ignore -> {
                            if (callback != null) {
                                callback.onError(finalMessage);
                            }
                        });
                    }
                }
        );

        // If the switch to shadow fails, the join is never tried and the switch error goes to the
        // callback.
        if (useShadowForGroup) {
            switchIdentityForGroup(groupId, joinAction, message -> {
                if (callback != null) {
                    callback.onError(message);
                }
            });
        } else {
            joinAction.run();
        }
    }
}
