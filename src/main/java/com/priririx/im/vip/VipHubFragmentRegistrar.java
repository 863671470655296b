/*
 * Watches a FragmentActivity's fragments, including nested child fragments because the callbacks
 * are registered recursively. When a view is created for one of two conversation fragment classes,
 * it defers PrivateHubConversationHook.attachConversationFragment until the view's message queue
 * runs. Each call to register adds a separate callback to the activity's fragment manager.
 */
package com.priririx.im.vip;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/** TUIConversation Fragment 生命周期钩子：在会话页 View 创建后挂载 PrivateHubConversationHook。 */
public final class VipHubFragmentRegistrar {

    /**
     * Fully qualified class names that are compared as strings, so these fragment types are not
     * referenced directly.
     */
    private static final String[] CONVERSATION_FRAGMENTS = {
            "com.tencent.qcloud.tuikit.tuiconversation.classicui.page.TUIConversationFragment",
            "com.tencent.qcloud.tuikit.tuiconversation.minimalistui.page.TUIConversationMinimalistFragment"
    };

    private VipHubFragmentRegistrar() {
    }

    public static void register(FragmentActivity activity) {
        if (activity == null) {
            return;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        // The second argument, true, extends the callbacks to child fragments of the activity's
        // fragments.
        fm.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(
                    FragmentManager fragmentManager, Fragment fragment, View view, Bundle savedInstanceState) {
                if (isConversationFragment(fragment)) {
                    // post 到 View 消息队列后再挂载。
                    view.post(() -> PrivateHubConversationHook.attachConversationFragment(fragment));
                }
            }
        }, true);
    }

    private static boolean isConversationFragment(Fragment fragment) {
        if (fragment == null) {
            return false;
        }
        // Compares the exact runtime class name, so a subclass of either listed fragment does not
        // match.
        String name = fragment.getClass().getName();
        for (String target : CONVERSATION_FRAGMENTS) {
            if (target.equals(name)) {
                return true;
            }
        }
        return false;
    }
}
