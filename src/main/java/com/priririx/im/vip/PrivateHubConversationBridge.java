/*
 * Recognises the fixed hub entries by conversation id, gives them the ic_my_vip icon, removes them
 * from lists and sends taps on them to VipGroupsHubActivity. buildEntry creates such an entry and
 * records its subtitle in a static map that getSubtitleForId reads back. A subtitle therefore
 * exists for an id only after its entry has been built.
 */
package com.priririx.im.vip;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import com.priririx.im.R;
import com.tencent.qcloud.tuikit.tuiconversation.bean.ConversationInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 会话列表中「创建群 / 我的群」固定入口的识别、图标与点击处理。
 */
public final class PrivateHubConversationBridge {

    /**
     * Static and shared by all callers; only buildEntry writes to it, and lookups for ids never
     * built return null.
     */
    private static final Map<String, String> SUBTITLE_BY_CONV_ID = new HashMap<>();

    private PrivateHubConversationBridge() {
    }

    public static String getSubtitleForId(String conversationId) {
        return SUBTITLE_BY_CONV_ID.get(conversationId);
    }

    public static boolean isHubEntry(ConversationInfo info) {
        return info != null && PrivateHubConstants.isPrivateHubConversationId(info.getId());
    }

    /**
     * Returns true only when it has set the icon, so false means the view was left untouched.
     */
    public static boolean trySetHubIcon(ImageView iconView, ConversationInfo info) {
        if (iconView == null || info == null || !isHubEntry(info)) {
            return false;
        }
        iconView.setImageResource(R.drawable.ic_my_vip);
        return true;
    }

    /** 与 IM 拉取列表合并时调用，移除列表中的固定入口 */
    public static void removePinnedEntries(List<ConversationInfo> list) {
        if (list == null) {
            return;
        }
        removeHubEntries(list);
    }

    public static void removeHubEntries(List<ConversationInfo> list) {
        if (list == null) {
            return;
        }
        Iterator<ConversationInfo> it = list.iterator();
        while (it.hasNext()) {
            if (isHubEntry(it.next())) {
                it.remove();
            }
        }
    }

    private static ConversationInfo buildEntry(Context ctx, String convId, int titleRes, int subtitleRes) {
        ConversationInfo info = new ConversationInfo();
        // Pinned with the largest possible order key, so ordering by that key places the entry
        // first; it has no unread count and is not a group.
        info.setType(1);
        info.setId(convId);
        info.setConversationId(convId);
        info.setTitle(ctx.getString(titleRes));
        info.setGroup(false);
        info.setTop(true);
        info.setOrderKey(Long.MAX_VALUE);
        info.setUnRead(0);
        SUBTITLE_BY_CONV_ID.put(convId, ctx.getString(subtitleRes));
        return info;
    }

    public static boolean handleHubClick(Context ctx, ConversationInfo info) {
        // Returns true only when the tap was consumed, so callers handle every other conversation
        // themselves; NEW_TASK lets the start work when ctx is not an Activity.
        if (ctx == null || !isHubEntry(info)) {
            return false;
        }
        // 固定入口均进入私密群中心页
        ctx.startActivity(new Intent(ctx, VipGroupsHubActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }
}
