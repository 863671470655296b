package com.priririx.im.vip;

import com.tencent.qcloud.tuikit.tuiconversation.bean.ConversationInfo;
import com.tencent.qcloud.tuikit.tuiconversation.classicui.widget.ConversationListAdapter;

import java.util.List;

/**
 * 经典模式会话列表：数据刷新时插入私信 Hub 固定入口。
 */
public class PriririxConversationListAdapter extends ConversationListAdapter {

    /**
     * Runs before the base class sees the list, so no presenter update shows a hub entry as a
     * row.
     */
    @Override
    public void onDataSourceChanged(List<ConversationInfo> dataSource) {
        PrivateHubConversationBridge.removePinnedEntries(dataSource);
        super.onDataSourceChanged(dataSource);
    }
}
