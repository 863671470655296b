/*
 * Defines the two fixed hub-entry conversation ids and tests whether an id is one of them; null
 * gives false.
 */
package com.priririx.im.vip;

/**
 * 私密群会话列表中的固定入口（创建群 / 我的群）。
 */
public final class PrivateHubConstants {

    public static final String CONV_ID_MY = "ql_private_hub_my";
    public static final String CONV_ID_CREATED = "ql_private_hub_created";

    private PrivateHubConstants() {
    }

    public static boolean isPrivateHubConversationId(String conversationId) {
        return CONV_ID_MY.equals(conversationId) || CONV_ID_CREATED.equals(conversationId);
    }
}
