package com.priririx.im.vip;

import com.tencent.qcloud.tuikit.tuiconversation.bean.ConversationInfo;
import com.tencent.qcloud.tuikit.tuiconversation.classicui.widget.ConversationListAdapter;

import java.util.List;

/**
 * 经典模式会话列表：数据刷新时插入私信 Hub 固定入口。
 */
public class PriririxConversationListAdapter extends ConversationListAdapter {

    /**
     * Injects before the base class sees the list, so every presenter update keeps the hub
     * entries.
     */
    @Override
    public void onDataSourceChanged(List<ConversationInfo> dataSource) {
        PrivateHubConversationBridge.injectPinnedEntries(dataSource);
        super.onDataSourceChanged(dataSource);
    }
}
