// Stand-in for the UI kit's ConversationBaseHolder: a conversation row holder that knows its adapter.
package com.tencent.qcloud.tuikit.tuiconversation.classicui.widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.qcloud.tuikit.tuiconversation.bean.ConversationInfo;

public abstract class ConversationBaseHolder extends RecyclerView.ViewHolder {
    protected RecyclerView.Adapter mAdapter;

    public ConversationBaseHolder(View itemView) {
        super(itemView);
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        mAdapter = adapter;
    }

    public abstract void layoutViews(ConversationInfo conversationInfo, int position);
}
