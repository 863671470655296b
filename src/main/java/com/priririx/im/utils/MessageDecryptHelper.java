/*
 * Decrypts a TUIKit text bean in place: it reads the text, runs it through MessageEncryption, and
 * writes the result back. A reflective handle on the bean's private text field is resolved once at
 * class load; writing falls back to the public setter when that field is absent or the write
 * fails.
 */
package com.priririx.im.utils;

import com.tencent.qcloud.tuikit.tuichat.bean.message.TextMessageBean;

import java.lang.reflect.Field;

public class MessageDecryptHelper {
    private static final Field TEXT_FIELD;

    static {
        Field f;
        try {
            f = TextMessageBean.class.getDeclaredField("text");
            f.setAccessible(true);
        } catch (Exception e) {
            f = null;
        }
        TEXT_FIELD = f;
    }

    public static void decryptTextMessage(TextMessageBean textMessageBean) {
        if (textMessageBean == null) return;
        String original = textMessageBean.getText();
        // Null or empty text is left alone, so no decrypt call is made for it.
        if (original == null || original.isEmpty()) return;
        String decrypted = MessageEncryption.decryptMessage(original);
        if (TEXT_FIELD != null) {
            try {
                TEXT_FIELD.set(textMessageBean, decrypted);
            } catch (Exception e) {
                textMessageBean.setText(decrypted);
            }
        } else {
            textMessageBean.setText(decrypted);
        }
        // The extra is overwritten too, so both the text and the extra hold the same decrypted
        // string after the call.
        textMessageBean.setExtra(decrypted);
    }
}
