// Stand-in for the UI kit's ConversationPresenter: loads the login user's conversations from the IM SDK into an adapter.
package com.tencent.qcloud.tuikit.tuiconversation.presenter;

import android.util.Log;

import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMConversationResult;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.qcloud.tuikit.tuiconversation.bean.ConversationInfo;
import com.tencent.qcloud.tuikit.tuiconversation.commonutil.ConversationUtils;
import com.tencent.qcloud.tuikit.tuiconversation.interfaces.IConversationListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConversationPresenter {
    private static final String TAG = "ConversationPresenter";
    private static final int PAGE_SIZE = 100;

    /** The last loaded list, pinned rows first, then newest first. */
    private final List<ConversationInfo> loadedConversationInfoList = new ArrayList<>();
    private IConversationListAdapter adapter;

    public void setAdapter(IConversationListAdapter adapter) {
        this.adapter = adapter;
    }

    /** Loads every page of the conversation list, then hands the whole list to the adapter. */
    public void loadConversation() {
        loadPage(0, new ArrayList<>());
    }

    private void loadPage(long nextSeq, List<V2TIMConversation> collected) {
        V2TIMManager.getConversationManager().getConversationList(nextSeq, PAGE_SIZE,
                new V2TIMValueCallback<V2TIMConversationResult>() {
                    @Override
                    public void onSuccess(V2TIMConversationResult result) {
                        if (result.getConversationList() != null) {
                            collected.addAll(result.getConversationList());
                        }
                        // A page that does not move the cursor ends the load.
                        if (!result.isFinished() && result.getNextSeq() > nextSeq) {
                            loadPage(result.getNextSeq(), collected);
                        } else {
                            onLoaded(collected);
                        }
                    }

                    @Override
                    public void onError(int code, String desc) {
                        Log.w(TAG, "getConversationList failed: " + code + " " + desc);
                    }
                });
    }

    private void onLoaded(List<V2TIMConversation> conversations) {
        List<ConversationInfo> infos = ConversationUtils.convertV2TIMConversationList(conversations);
        Collections.sort(infos, (a, b) -> a.isTop() != b.isTop()
                ? (a.isTop() ? -1 : 1) : Long.compare(b.getOrderKey(), a.getOrderKey()));
        loadedConversationInfoList.clear();
        loadedConversationInfoList.addAll(infos);
        if (adapter != null) {
            adapter.onDataSourceChanged(loadedConversationInfoList);
        }
    }
}
