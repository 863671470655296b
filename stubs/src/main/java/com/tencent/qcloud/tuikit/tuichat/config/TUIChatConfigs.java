// Stand-in for the UI kit's TUIChatConfigs: holds the chat event listener the chat page calls.
package com.tencent.qcloud.tuikit.tuichat.config;

import com.tencent.qcloud.tuikit.tuichat.interfaces.ChatEventListener;

public final class TUIChatConfigs {

    private static final ChatEventConfig CHAT_EVENT_CONFIG = new ChatEventConfig();

    private TUIChatConfigs() {
    }

    public static ChatEventConfig getChatEventConfig() {
        return CHAT_EVENT_CONFIG;
    }

    public static final class ChatEventConfig {

        private volatile ChatEventListener chatEventListener;

        public ChatEventListener getChatEventListener() {
            return chatEventListener;
        }

        public void setChatEventListener(ChatEventListener chatEventListener) {
            this.chatEventListener = chatEventListener;
        }
    }
}
