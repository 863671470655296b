// Stand-in for the UI kit's ChatEventListener: hooks the chat page calls; return true to consume the event.
package com.tencent.qcloud.tuikit.tuichat.interfaces;

import android.view.View;

import com.tencent.qcloud.tuikit.timcommon.bean.TUIMessageBean;

public abstract class ChatEventListener {

    public boolean onUserIconClicked(View view, TUIMessageBean messageBean) {
        return false;
    }
}
