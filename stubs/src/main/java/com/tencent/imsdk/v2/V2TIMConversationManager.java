// Stand-in for the IM SDK's V2TIMConversationManager: the logged-in user's conversations in standin.im.ImServer.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.List;

import standin.im.ImServer;

public class V2TIMConversationManager {
    static final V2TIMConversationManager INSTANCE = new V2TIMConversationManager();

    V2TIMConversationManager() {
    }

    /** Newest first; nextSeq is the index to continue from. */
    public void getConversationList(long nextSeq, int count, V2TIMValueCallback<V2TIMConversationResult> callback) {
        String me = V2TIMManager.getInstance().getLoginUser();
        if (me == null) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        List<ImServer.Conversation> all = ImServer.conversations(me);
        int from = (int) Math.max(0, Math.min(nextSeq, all.size()));
        int to = (int) Math.min(all.size(), from + (long) Math.max(count, 1));
        List<V2TIMConversation> page = new ArrayList<>();
        for (ImServer.Conversation c : all.subList(from, to)) {
            page.add(new V2TIMConversation(c, me));
        }
        V2TIMManager.ok(callback, new V2TIMConversationResult(page, to, to >= all.size()));
    }

    /** "group_<id>" or "c2c_<userId>"; a group the user is in, or a known peer, always has one. */
    public void getConversation(String conversationID, V2TIMValueCallback<V2TIMConversation> callback) {
        String me = V2TIMManager.getInstance().getLoginUser();
        if (me == null) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        ImServer.Conversation c = conversationID == null ? null : ImServer.conversation(me, conversationID);
        if (c == null && conversationID != null && conversationID.startsWith("c2c_")
                && ImServer.hasAccount(conversationID.substring(4))) {
            // A peer with no messages yet: an empty conversation that is not stored.
            c = new ImServer.Conversation();
            c.id = conversationID;
            c.targetId = conversationID.substring(4);
        }
        if (c == null) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_INVALID, "conversation not found: " + conversationID);
            return;
        }
        V2TIMManager.ok(callback, new V2TIMConversation(c, me));
    }
}
