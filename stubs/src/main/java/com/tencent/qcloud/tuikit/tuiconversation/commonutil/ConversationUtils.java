// Stand-in for the UI kit's ConversationUtils: turns IM SDK conversations into list rows.
package com.tencent.qcloud.tuikit.tuiconversation.commonutil;

import android.text.TextUtils;

import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.qcloud.tuikit.tuiconversation.bean.ConversationInfo;

import java.util.ArrayList;
import java.util.List;

public class ConversationUtils {

    public static List<ConversationInfo> convertV2TIMConversationList(List<V2TIMConversation> conversationList) {
        List<ConversationInfo> result = new ArrayList<>();
        if (conversationList == null) {
            return result;
        }
        for (V2TIMConversation conversation : conversationList) {
            if (conversation != null) {
                result.add(convertV2TIMConversation(conversation));
            }
        }
        return result;
    }

    private static ConversationInfo convertV2TIMConversation(V2TIMConversation conversation) {
        ConversationInfo info = new ConversationInfo();
        boolean group = conversation.getType() == V2TIMConversation.V2TIM_GROUP;
        String id = group ? conversation.getGroupID() : conversation.getUserID();
        info.setConversation(conversation);
        info.setConversationId(conversation.getConversationID());
        info.setGroup(group);
        info.setId(id);
        info.setGroupType(group ? conversation.getGroupType() : null);
        // A conversation without a show name falls back to its user or group id.
        info.setTitle(TextUtils.isEmpty(conversation.getShowName()) ? id : conversation.getShowName());
        info.setIconPath(conversation.getFaceUrl());
        info.setUnRead(conversation.getUnreadCount());
        info.setTop(conversation.isPinned());
        info.setOrderKey(conversation.getOrderKey());
        info.setLastMessage(conversation.getLastMessage());
        return info;
    }
}
