/*
 * Gives static entry points for attaching a private-group entry to a fragment view or a
 * conversation menu. Both methods return without using their arguments, and the private
 * constructor blocks instances.
 */
package com.priririx.im.vip;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.tencent.qcloud.tuikit.timcommon.component.action.PopActionClickListener;
import com.tencent.qcloud.tuikit.timcommon.component.action.PopMenuAction;

import java.util.List;

/**
 * 不向会话页或菜单添加私密群入口（空实现）。
 */
public final class VipHubEntryProxy {

    private VipHubEntryProxy() {
    }

    public static void attach(Fragment fragment, View root) {
    }

    public static void appendConversationMenuItem(
            Activity activity, List<PopMenuAction> actions, PopActionClickListener popListener) {
    }
}
