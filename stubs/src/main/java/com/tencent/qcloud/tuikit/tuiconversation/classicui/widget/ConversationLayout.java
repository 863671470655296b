// Stand-in for the UI kit's classic ConversationLayout: the conversation list with its presenter.
package com.tencent.qcloud.tuikit.tuiconversation.classicui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.tencent.qcloud.tuikit.tuiconversation.interfaces.IConversationListAdapter;
import com.tencent.qcloud.tuikit.tuiconversation.presenter.ConversationPresenter;

public class ConversationLayout extends FrameLayout {
    private final ConversationListLayout conversationList;
    private ConversationPresenter presenter;

    public ConversationLayout(Context context) {
        this(context, null);
    }

    public ConversationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        conversationList = new ConversationListLayout(context);
        addView(conversationList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ConversationListLayout getConversationList() {
        return conversationList;
    }

    /** Sets up the adapter and presenter on the first call; every call reloads the list. */
    public void initDefault() {
        if (presenter == null) {
            ConversationListAdapter adapter = new ConversationListAdapter();
            conversationList.setAdapter((IConversationListAdapter) adapter);
            presenter = new ConversationPresenter();
            presenter.setAdapter(adapter);
        }
        presenter.loadConversation();
    }
}
