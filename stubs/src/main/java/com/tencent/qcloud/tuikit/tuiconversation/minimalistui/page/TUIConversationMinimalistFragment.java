// Stand-in for the UI kit's TUIConversationMinimalistFragment: the minimalist page with the conversation list.
package com.tencent.qcloud.tuikit.tuiconversation.minimalistui.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.tencent.qcloud.tuikit.tuiconversation.R;
import com.tencent.qcloud.tuikit.tuiconversation.minimalistui.widget.ConversationLayout;

public class TUIConversationMinimalistFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.conversation_minimalist_fragment, container, false);
        ConversationLayout conversationLayout = view.findViewById(R.id.conversation_layout);
        conversationLayout.initDefault();
        return view;
    }
}
