/*
 * Shows a list of ConversationInfo rows in the classic conversation item layout through
 * ConversationCommonHolder, and reports taps through one listener. Callers always replace the
 * whole list, either with raw V2TIMConversation objects that ConversationUtils converts or with
 * ready ConversationInfo objects. Each setter clears the backing list and redraws everything.
 * Every holder is also given one shared ConversationListAdapter instance, which this class never
 * fills with data; rows come only from its own list.
 */
package com.priririx.im.vip;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.imsdk.v2.V2TIMConversation;
import com.priririx.im.R;
import com.tencent.qcloud.tuikit.tuiconversation.bean.ConversationInfo;
import com.tencent.qcloud.tuikit.tuiconversation.classicui.widget.ConversationCommonHolder;
import com.tencent.qcloud.tuikit.tuiconversation.classicui.widget.ConversationListAdapter;
import com.tencent.qcloud.tuikit.tuiconversation.commonutil.ConversationUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 与主会话列表相同样式的群列表适配器。
 */
public class PrivateGroupHubConversationAdapter extends RecyclerView.Adapter<ConversationCommonHolder> {

    public interface OnItemClickListener {
        void onItemClick(ConversationInfo conversation);
    }

    /**
     * Backing rows for every position; only the two setters change it, and always as a whole.
     */
    private final List<ConversationInfo> dataSource = new ArrayList<>();
    private final ConversationListAdapter stubAdapter = new ConversationListAdapter();
    /**
     * May stay null or be replaced at any time; click handlers read it when the tap happens, not
     * when the row is bound.
     */
    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * A null list, or a null result from the conversion, leaves the adapter empty rather than
     * keeping the previous rows.
     */
    public void setConversations(List<V2TIMConversation> list) {
        dataSource.clear();
        if (list != null) {
            List<ConversationInfo> converted = ConversationUtils.convertV2TIMConversationList(list);
            if (converted != null) {
                dataSource.addAll(converted);
            }
        }
        notifyDataSetChanged();
    }

    public void setConversationInfos(List<ConversationInfo> list) {
        dataSource.clear();
        if (list != null) {
            dataSource.addAll(list);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ConversationCommonHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.conversation_list_item_classic, parent, false);
        ConversationCommonHolder holder = new ConversationCommonHolder(view);
        // Rows here never use the folded-group or forward-mode styling.
        holder.setShowFoldedStyle(false);
        holder.setForwardMode(false);
        holder.setAdapter(stubAdapter);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ConversationCommonHolder holder, int position) {
        final ConversationInfo conversationInfo = dataSource.get(position);
        holder.layoutViews(conversationInfo, position);
        // Because the listener is read inside the click, one set after binding still receives taps
        // on rows already on screen.
        holder.itemView.setOnClickListener(v -> {
            OnItemClickListener listener = this.listener;
            if (listener != null) {
                listener.onItemClick(conversationInfo);
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataSource.size();
    }
}
