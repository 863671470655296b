/*
 * Static helpers that open chat or profile screens through TUICore by route name, with the
 * arguments packed into a Bundle, and that classify conversation types against the IM SDK
 * constants. For one-to-one chats, startChatActivity first asks an optional guard class found by
 * reflection. Navigation stops only if the guard returns false or throws. If the class is missing,
 * the top activity is null or the lookup fails, the chat opens anyway.
 */
package com.tencent.qcloud.tuikit.tuicontact.classicui.util;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.qcloud.tuicore.TUICore;
import com.tencent.qcloud.tuikit.tuicontact.util.PriririxUIKitBridge;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ClassicUIUtils {

    public static void startChatActivity(String chatId, int chatType, String chatName, String groupType) {
        if (TextUtils.isEmpty(chatId)) {
            return;
        }
        if (isC2CChat(chatType)) {
            // Optional guard, looked up by reflection, that may veto opening a private chat
            try {
                Class<?> guard = Class.forName("com.priririx.im.custom.VipPrivateChatGuard");
                Activity activity = PriririxUIKitBridge.getTopActivity();
                if (activity != null) {
                    // The method is invoked with a null receiver, so the guard must expose a
                    // static method taking exactly an Activity and a String.
                    Method m = guard.getMethod("tryStartC2C", Activity.class, String.class);
                    Object ok;
                    try {
                        ok = m.invoke(null, activity, chatId);
                    } catch (InvocationTargetException e) {
                        // The guard itself threw, so the chat is not opened; this inner catch
                        // stops the outer one from swallowing the error and continuing.
                        return;
                    }
                    // A null or non-Boolean result counts as approval, and only Boolean false
                    // blocks.
                    if (ok instanceof Boolean && !(Boolean) ok) {
                        return;
                    }
                }
            } catch (Exception ignored) {

            }
        }
        Bundle bundle = new Bundle();
        bundle.putString("chatId", chatId);
        bundle.putString("chatName", chatName);
        bundle.putInt("chatType", chatType);
        // A type that matches neither constant starts no activity. groupType is put into the
        // bundle only for group chats.
        if (isC2CChat(chatType)) {
            TUICore.startActivity("TUIC2CChatActivity", bundle);
        } else if (isGroupChat(chatType)) {
            bundle.putString("groupType", groupType);
            TUICore.startActivity("TUIGroupChatActivity", bundle);
        }
    }

    public static void showContactDetails(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("userID", userId);
        TUICore.startActivity("FriendProfileActivity", bundle);
    }

    public static String getLoginUser() {
        return V2TIMManager.getInstance().getLoginUser();
    }

    public static boolean isC2CChat(int type) {
        return type == V2TIMConversation.V2TIM_C2C;
    }

    public static boolean isGroupChat(int type) {
        return type == V2TIMConversation.V2TIM_GROUP;
    }

}
