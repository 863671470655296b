// Stand-in for the UI kit's MinimalistUIUtils: opens the minimalist chat page through TUICore.
package com.tencent.qcloud.tuikit.tuicontact.minimalistui.util;

import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.qcloud.tuicore.TUICore;

public final class MinimalistUIUtils {

    private MinimalistUIUtils() {
    }

    /** chatType 1 = C2C, 2 = group. */
    public static void startChatActivity(String chatId, int chatType, String chatName, String faceUrl, String groupType) {
        if (TextUtils.isEmpty(chatId)) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("chatId", chatId);
        bundle.putString("chatName", chatName);
        bundle.putInt("chatType", chatType);
        if (!TextUtils.isEmpty(faceUrl)) {
            bundle.putString("faceUrl", faceUrl);
        }
        if (chatType == V2TIMConversation.V2TIM_C2C) {
            TUICore.startActivity("TUIC2CChatActivity", bundle);
        } else if (chatType == V2TIMConversation.V2TIM_GROUP) {
            if (groupType != null) {
                bundle.putString("groupType", groupType);
            }
            TUICore.startActivity("TUIGroupChatActivity", bundle);
        }
    }
}
