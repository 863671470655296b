/*
 * Installs one chat event listener so that tapping another user's avatar in a VIP group opens that
 * user's profile through VipPrivateChatGuard. On each tap it resolves a group ID from the message
 * or from UserInfo and records it as the VIP context in FriendApiBridge and UserInfo. It handles
 * the click only when that group is a VIP group and an Activity can be found from the tapped view.
 */
package com.priririx.im.custom;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.view.View;

import com.priririx.im.bean.UserInfo;
import com.priririx.im.friend.FriendApiBridge;
import com.priririx.im.vip.VipGroupStore;
import com.tencent.qcloud.tuikit.timcommon.bean.TUIMessageBean;
import com.tencent.qcloud.tuikit.tuichat.config.TUIChatConfigs;
import com.tencent.qcloud.tuikit.tuichat.interfaces.ChatEventListener;

/**
 * VIP群聊：点击头像直接进入资料。
 */
public final class VipChatAvatarHook {

    /**
     * volatile so that a value set on one thread is seen by the others; it is set before the
     * listener is installed, so repeat calls return at once.
     */
    private static volatile boolean installed;

    private VipChatAvatarHook() {
    }

    public static void installIfNeeded() {
        if (installed) {
            return;
        }
        installed = true;
        // Only a successful profile launch returns true; every other path returns false.
        TUIChatConfigs.getChatEventConfig().setChatEventListener(new ChatEventListener() {
            @Override
            public boolean onUserIconClicked(View view, TUIMessageBean messageBean) {
                // Clicks on your own avatar, and on messages with no sender, are never handled
                // here.
                if (messageBean == null || messageBean.isSelf()) {
                    return false;
                }
                String userId = messageBean.getSender();
                if (TextUtils.isEmpty(userId)) {
                    return false;
                }
                // The resolved group ID is recorded for any group, VIP or not, before the VIP
                // check, and any Throwable from UserInfo is swallowed so it cannot stop the click
                // handling.
                String groupId = resolveVipGroupId(messageBean.getGroupId());
                if (!TextUtils.isEmpty(groupId)) {
                    FriendApiBridge.setGroupFriendContextGroupId(groupId);
                    try {
                        UserInfo.getInstance().setVipContextGroupId(groupId);
                    } catch (Throwable ignored) {
                    }
                }
                if (!TextUtils.isEmpty(groupId) && VipGroupStore.getInstance().isVipGroupId(groupId)) {
                    // An Activity is needed to open the profile page, so without a view or a
                    // reachable Activity the click is not handled.
                    Activity activity = view != null ? getActivityFromView(view) : null;
                    if (activity == null) {
                        return false;
                    }
                    VipPrivateChatGuard.openVipUserProfile(activity, userId);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Returns the first non-empty value from the message, the stored VIP context and the active
     * group, so a message with no group ID can still match a VIP group.
     */
    private static String resolveVipGroupId(String fromMessage) {
        if (!TextUtils.isEmpty(fromMessage)) {
            return fromMessage;
        }
        UserInfo info = UserInfo.getInstance();
        String fromContext = info.getVipContextGroupId();
        if (!TextUtils.isEmpty(fromContext)) {
            return fromContext;
        }
        return info.getActiveGroupId();
    }

    /**
     * Unwraps ContextWrapper layers through getBaseContext until it finds an Activity, because a
     * view's context can be a wrapper around it. It returns null when the chain ends at a context
     * that is not a wrapper.
     */
    private static Activity getActivityFromView(View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
