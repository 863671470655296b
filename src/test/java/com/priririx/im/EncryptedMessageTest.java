/*
 * Checks that the parser wrapper shows an encrypted text message as plain text and leaves other
 * text as sent. receive has the server deliver a text from a peer to the signed-in user, fetches
 * that peer's c2c conversation, and parses its last message with
 * ChatMessageParserWrapper.parsePresentMessage. The test encrypts with MessageEncryption and
 * compares what comes out of the parser.
 */
package com.priririx.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.priririx.im.bean.UserInfo;
import com.priririx.im.utils.ChatMessageParserWrapper;
import com.priririx.im.utils.MessageEncryption;
import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.qcloud.tuikit.tuichat.bean.message.TextMessageBean;

import org.junit.Test;

import standin.im.ImServer;

/** Encrypted text messages come out of the parser in plain text. */
public class EncryptedMessageTest extends AppTest {

    /** The peer sends the text; returns the bean the parser wrapper makes of the message as received. */
    private static TextMessageBean receive(String peer, String text) {
        // The recipient is whoever is signed in, so callers must register or log in first.
        ImServer.sendText(peer, UserInfo.getInstance().getUserId(), null, text);
        TextMessageBean[] bean = new TextMessageBean[1];
        // The conversation ID is "c2c_" plus the peer's user ID, e.g. "c2c_peer04".
        V2TIMManager.getConversationManager().getConversation("c2c_" + peer,
                new V2TIMValueCallback<V2TIMConversation>() {
                    @Override
                    public void onSuccess(V2TIMConversation conversation) {
                        bean[0] = (TextMessageBean) ChatMessageParserWrapper.parsePresentMessage(
                                conversation.getLastMessage());
                    }

                    @Override
                    public void onError(int code, String desc) {
                        throw new AssertionError(desc);
                    }
                });
        // The callback can arrive later on the main looper, so the main looper is run until the
        // bean is set.
        waitFor(() -> bean[0] != null);
        return bean[0];
    }

    @Test
    public void encryptedTextIsDecryptedAndPlainTextPassesThrough() {
        MainScreenTest.registerOnLoginScreen("dave04");
        // The peer must exist on the server before it can send.
        ImServer.createAccount("peer04", "小红");

        String secret = MessageEncryption.encryptMessage("今晚七点老地方见");
        // Makes sure the ciphertext differs from the plain text, so the decryption assertions
        // below test something.
        assertNotEquals("今晚七点老地方见", secret);
        TextMessageBean decrypted = receive("peer04", secret);
        assertEquals("今晚七点老地方见", decrypted.getText());
        // The extra field carries the decrypted text as well, so both fields must be filled.
        assertEquals("今晚七点老地方见", decrypted.getExtra());

        assertEquals("好的，收到", receive("peer04", "好的，收到").getText());
        // Looks like Base64 ciphertext but is not: left as sent.
        assertEquals("HelloWorldHelloWorld1234", receive("peer04", "HelloWorldHelloWorld1234").getText());
    }
}
