/*
 * Removes in place each conversation for which shouldHideFromMainList returns true, and always
 * skips the hub entries that PrivateHubConversationBridge recognises so they stay in the list.
 */
package com.priririx.im.vip;

import com.tencent.qcloud.tuikit.tuiconversation.bean.ConversationInfo;

import java.util.Iterator;
import java.util.List;

/**
 * 从主会话列表中剔除需隐藏的会话；当前没有需隐藏的会话，固定入口始终保留。
 */
public final class PrivateGroupMainListFilter {

    private PrivateGroupMainListFilter() {
    }

    /**
     * Returns false for every input, so stripFromMainList leaves lists unchanged.
     */
    public static boolean shouldHideFromMainList(ConversationInfo info) {
        return false;
    }

    public static void stripFromMainList(List<ConversationInfo> list) {
        if (list == null) {
            return;
        }
        Iterator<ConversationInfo> it = list.iterator();
        while (it.hasNext()) {
            ConversationInfo info = it.next();
            if (PrivateHubConversationBridge.isHubEntry(info)) {
                continue;
            }
            if (shouldHideFromMainList(info)) {
                it.remove();
            }
        }
    }
}
