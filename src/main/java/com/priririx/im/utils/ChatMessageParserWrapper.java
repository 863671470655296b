/*
 * Parses an IM SDK message into a TUIKit bean through the chat parser and, when the result is a
 * text bean, decrypts its text in place through MessageDecryptHelper before returning it; other
 * bean types pass through untouched.
 */
package com.priririx.im.utils;

import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.qcloud.tuikit.timcommon.bean.TUIMessageBean;
import com.tencent.qcloud.tuikit.tuichat.bean.message.TextMessageBean;
import com.tencent.qcloud.tuikit.tuichat.util.ChatMessageParser;

public class ChatMessageParserWrapper {
    public static TUIMessageBean parsePresentMessage(V2TIMMessage v2TIMMessage) {
        TUIMessageBean messageBean = ChatMessageParser.parsePresentMessage(v2TIMMessage);
        if (messageBean instanceof TextMessageBean) {
            MessageDecryptHelper.decryptTextMessage((TextMessageBean) messageBean);
        }
        return messageBean;
    }
}
