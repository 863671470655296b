// Stand-in for the UI kit's classic TUIConversationFragment: a page that shows the login user's conversation list.
package com.tencent.qcloud.tuikit.tuiconversation.classicui.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.tencent.qcloud.tuikit.tuiconversation.R;
import com.tencent.qcloud.tuikit.tuiconversation.classicui.widget.ConversationLayout;

public class TUIConversationFragment extends Fragment {
    private ConversationLayout conversationLayout;
    private boolean resumedOnce;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.conversation_fragment, container, false);
        conversationLayout = view.findViewById(R.id.conversation_layout);
        conversationLayout.initDefault();
        resumedOnce = false;
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back to the page (e.g. from a chat) reloads the list.
        if (resumedOnce) {
            conversationLayout.initDefault();
        }
        resumedOnce = true;
    }
}
