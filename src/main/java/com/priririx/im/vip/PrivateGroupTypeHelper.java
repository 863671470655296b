/*
 * Decides whether a conversation is a group of type "Public", reading the type stored on
 * ConversationInfo first and falling back to the underlying V2TIMConversation.
 */
package com.priririx.im.vip;

import android.text.TextUtils;

import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.qcloud.tuikit.tuiconversation.bean.ConversationInfo;

/**
 * 私密群类型判断。
 */
public final class PrivateGroupTypeHelper {

    private PrivateGroupTypeHelper() {
    }

    /** 判断会话是否为 Public 类型的群。 */
    public static boolean isPublicVipGroup(ConversationInfo info) {
        if (info == null || !info.isGroup()) {
            return false;
        }
        String groupType = info.getGroupType();
        // A null or empty stored type counts as unknown rather than non-Public, so the SDK
        // conversation decides instead.
        if (!TextUtils.isEmpty(groupType)) {
            return "Public".equals(groupType);
        }
        V2TIMConversation conversation = info.getConversation();
        return conversation != null && "Public".equals(conversation.getGroupType());
    }
}
