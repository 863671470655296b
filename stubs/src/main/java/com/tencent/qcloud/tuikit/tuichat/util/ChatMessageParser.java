// Stand-in for the UI kit's ChatMessageParser: turns an SDK message into a message bean (text messages only).
package com.tencent.qcloud.tuikit.tuichat.util;

import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.qcloud.tuikit.timcommon.bean.TUIMessageBean;
import com.tencent.qcloud.tuikit.tuichat.bean.message.TextMessageBean;

public final class ChatMessageParser {

    private ChatMessageParser() {
    }

    /** A TextMessageBean for a text message; null for a null message or any other element type. */
    public static TUIMessageBean parsePresentMessage(V2TIMMessage message) {
        if (message == null || message.getElemType() != V2TIMMessage.V2TIM_ELEM_TYPE_TEXT
                || message.getTextElem() == null) {
            return null;
        }
        String text = message.getTextElem().getText();
        TextMessageBean bean = new TextMessageBean();
        bean.setV2TIMMessage(message);
        bean.setText(text);
        bean.setExtra(text);
        return bean;
    }
}
