/*
 * Gates one-to-one chats and member profile views that start inside a VIP group context. The group
 * id comes from UserInfo, and the target's real user id is resolved asynchronously through
 * VipGroupProfileResolver. On the UI thread, unresolved ids and ids starting with vs_ are rejected
 * with a toast. Otherwise IdentityManager first switches to the real identity, and then
 * FriendProfileActivity or TUIC2CChatActivity is opened through TUICore.
 */
package com.priririx.im.custom;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.priririx.im.bean.UserInfo;
import com.priririx.im.friend.FriendApiBridge;
import com.priririx.im.identity.IdentityManager;
import com.priririx.im.vip.VipGroupProfileResolver;
import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.qcloud.tuicore.TUICore;

/** 私密群场景下的私聊与成员资料入口。 */
public final class VipPrivateChatGuard {

    private VipPrivateChatGuard() {
    }

    /**
     * andThen runs only after the identity switch succeeds; a failure shows a toast and nothing is
     * opened.
     */
    private static void runWithRealIdentityIfNeeded(Activity activity, Runnable andThen) {
        IdentityManager.getInstance().ensureRealIdentityForVipPrivateSocial(
                () -> {
                    if (andThen != null) {
                        andThen.run();
                    }
                },
                error -> {
                    if (activity != null) {
                        Toast.makeText(activity, error == null ? "切换真实身份失败" : error, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Returns true only when a target is given but no VIP group id is set, leaving the chat to the
     * caller. It returns false for an empty target and whenever resolution has been started here.
     */
    public static boolean tryStartC2C(Activity activity, String targetUserId) {
        if (TextUtils.isEmpty(targetUserId)) {
            return false;
        }
        String vipGroupId = resolveVipGroupId();
        if (TextUtils.isEmpty(vipGroupId)) {
            return true;
        }
        VipGroupProfileResolver.resolveRealUserIdInVipGroupContext(
                targetUserId, vipGroupId, result -> {
                    // A null result gets the same toast as an empty real id, as openVipUserProfile
                    // shows one for it.
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    activity.runOnUiThread(() -> handleC2CResolveResult(activity, result));
                });
        return false;
    }

    private static void handleC2CResolveResult(Activity activity, VipGroupProfileResolver.ResolveResult result) {
        if (result == null || TextUtils.isEmpty(result.realUserId)) {
            Toast.makeText(activity,
                    result == null || TextUtils.isEmpty(result.message) ? "无法私聊" : result.message,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // An id starting with vs_ is refused, just as a missing real id is.
        if (result.realUserId.startsWith("vs_")) {
            Toast.makeText(activity, "无法识别对方真实轻聊号", Toast.LENGTH_SHORT).show();
            return;
        }
        // When a friend must be added first, the profile opens with a hint instead of the chat.
        if (result.needAddFriend) {
            runWithRealIdentityIfNeeded(activity,
                    () -> showUserProfile(activity, result.realUserId, "请先添加对方为好友后再私聊"));
            return;
        }
        runWithRealIdentityIfNeeded(activity, () -> launchC2C(activity, result.realUserId));
    }

    /** 解析对方在私密群中的真实用户 ID 后再决定是否打开资料页。 */
    public static void openVipUserProfile(Activity activity, String targetUserId) {
        if (activity == null || TextUtils.isEmpty(targetUserId)) {
            return;
        }
        String vipGroupId = resolveVipGroupId();
        if (TextUtils.isEmpty(vipGroupId)) {
            return;
        }
        VipGroupProfileResolver.resolveRealUserIdInVipGroupContext(
                targetUserId, vipGroupId, result -> {
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    activity.runOnUiThread(() -> {
                        if (result == null || TextUtils.isEmpty(result.realUserId)) {
                            Toast.makeText(activity,
                                    result == null || TextUtils.isEmpty(result.message)
                                            ? "无权限操作"
                                            : result.message,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (result.realUserId.startsWith("vs_")) {
                            Toast.makeText(activity, "无权限操作", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The hint is shown as a toast just before the profile opens.
                        String hint = result.needAddFriend ? "请先添加对方为好友后再私聊" : null;
                        runWithRealIdentityIfNeeded(activity,
                                () -> showUserProfile(activity, result.realUserId, hint));
                    });
                });
    }

    /**
     * The VIP context group id is preferred and the active group id is the fallback; the result
     * may still be empty.
     */
    private static String resolveVipGroupId() {
        UserInfo info = UserInfo.getInstance();
        String vipGroupId = info.getVipContextGroupId();
        if (TextUtils.isEmpty(vipGroupId)) {
            vipGroupId = info.getActiveGroupId();
        }
        return vipGroupId;
    }

    private static void showUserProfile(Activity activity, String userId, String hintAfterOpen) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        if (userId.startsWith("vs_")) {
            Toast.makeText(activity, "无权限操作", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!TextUtils.isEmpty(hintAfterOpen)) {
            Toast.makeText(activity, hintAfterOpen, Toast.LENGTH_SHORT).show();
        }
        String vipGroupId = resolveVipGroupId();
        if (!TextUtils.isEmpty(vipGroupId)) {
            // The group id is set on FriendApiBridge and passed in the bundle, so the profile page
            // knows which group context it was opened from.
            FriendApiBridge.setGroupFriendContextGroupId(vipGroupId);
        }
        Bundle bundle = new Bundle();
        bundle.putString("userID", userId);
        if (!TextUtils.isEmpty(vipGroupId)) {
            bundle.putString("ql_group_friend_context", vipGroupId);
        }
        TUICore.startActivity("FriendProfileActivity", bundle);
    }

    /**
     * Opens a C2C chat keyed by the resolved real user id, never by the id shown in the group.
     */
    private static void launchC2C(Activity activity, String realUserId) {
        Bundle bundle = new Bundle();
        bundle.putString("chatId", realUserId);
        bundle.putInt("chatType", V2TIMConversation.V2TIM_C2C);
        TUICore.startActivity("TUIC2CChatActivity", bundle);
    }
}
