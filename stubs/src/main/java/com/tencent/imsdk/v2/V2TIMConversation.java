// Stand-in for the IM SDK's V2TIMConversation: one conversation of the logged-in user.
package com.tencent.imsdk.v2;

import standin.im.ImServer;

public class V2TIMConversation {
    public static final int V2TIM_C2C = 1;
    public static final int V2TIM_GROUP = 2;

    private final ImServer.Conversation conversation;
    private final V2TIMMessage lastMessage;
    private final String showName;
    private final String faceUrl;
    private final String groupType;

    V2TIMConversation(ImServer.Conversation conversation, String viewer) {
        this.conversation = conversation;
        this.lastMessage = conversation.last == null ? null : new V2TIMMessage(conversation.last, viewer);
        String name = null;
        String face = null;
        String type = null;
        if (conversation.group) {
            ImServer.Group g = ImServer.group(conversation.targetId);
            if (g != null) {
                name = g.name;
                face = g.faceUrl;
                type = g.type;
            }
        } else {
            ImServer.User u = ImServer.user(conversation.targetId);
            if (u != null) {
                name = u.nickname;
                face = u.faceUrl;
            }
        }
        this.showName = name == null || name.isEmpty() ? conversation.targetId : name;
        this.faceUrl = face;
        this.groupType = type;
    }

    public String getConversationID() {
        return conversation.id;
    }

    public int getType() {
        return conversation.group ? V2TIM_GROUP : V2TIM_C2C;
    }

    public String getUserID() {
        return conversation.group ? null : conversation.targetId;
    }

    public String getGroupID() {
        return conversation.group ? conversation.targetId : null;
    }

    public String getShowName() {
        return showName;
    }

    public String getFaceUrl() {
        return faceUrl;
    }

    public String getGroupType() {
        return groupType;
    }

    public V2TIMMessage getLastMessage() {
        return lastMessage;
    }

    public int getUnreadCount() {
        return conversation.unread;
    }

    /** Nothing can pin a conversation in this stand-in. */
    public boolean isPinned() {
        return false;
    }

    public long getOrderKey() {
        return conversation.orderKey;
    }
}
