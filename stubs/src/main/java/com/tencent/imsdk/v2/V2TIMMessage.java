// Stand-in for the IM SDK's V2TIMMessage: a text message as seen by the logged-in user.
package com.tencent.imsdk.v2;

import standin.im.ImServer;

public class V2TIMMessage {
    public static final int V2TIM_ELEM_TYPE_NONE = 0;
    public static final int V2TIM_ELEM_TYPE_TEXT = 1;

    private final ImServer.Message message;
    private final String viewer;
    private final String nickName;
    private final String faceUrl;

    V2TIMMessage(ImServer.Message message, String viewer) {
        this.message = message;
        this.viewer = viewer;
        ImServer.User sender = ImServer.user(message.from);
        this.nickName = sender == null ? null : sender.nickname;
        this.faceUrl = sender == null ? null : sender.faceUrl;
    }

    public String getSender() {
        return message.from;
    }

    /** For a one-to-one message: the other party as seen by the logged-in user; null in a group. */
    public String getUserID() {
        if (message.groupId != null) {
            return null;
        }
        return message.from.equals(viewer) ? message.toUser : message.from;
    }

    public String getGroupID() {
        return message.groupId;
    }

    public int getElemType() {
        return message.text != null ? V2TIM_ELEM_TYPE_TEXT : V2TIM_ELEM_TYPE_NONE;
    }

    public V2TIMTextElem getTextElem() {
        return message.text != null ? new V2TIMTextElem(message.text) : null;
    }

    /** Seconds since the epoch. */
    public long getTimestamp() {
        return message.time;
    }

    public boolean isSelf() {
        return message.from.equals(viewer);
    }

    public String getNickName() {
        return nickName;
    }

    public String getFaceUrl() {
        return faceUrl;
    }
}
