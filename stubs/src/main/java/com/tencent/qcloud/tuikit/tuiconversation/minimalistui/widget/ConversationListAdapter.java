// Stand-in for the UI kit's minimalist ConversationListAdapter: the minimalist list's rows, drawn like the classic ones.
package com.tencent.qcloud.tuikit.tuiconversation.minimalistui.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.qcloud.tuikit.tuiconversation.R;
import com.tencent.qcloud.tuikit.tuiconversation.bean.ConversationInfo;
import com.tencent.qcloud.tuikit.tuiconversation.classicui.widget.ConversationCommonHolder;
import com.tencent.qcloud.tuikit.tuiconversation.interfaces.IConversationListAdapter;
import com.tencent.qcloud.tuikit.tuiconversation.minimalistui.interfaces.OnConversationAdapterListener;

import java.util.ArrayList;
import java.util.List;

public class ConversationListAdapter extends RecyclerView.Adapter<ConversationCommonHolder>
        implements IConversationListAdapter {
    private final List<ConversationInfo> mDataSource = new ArrayList<>();
    private OnConversationAdapterListener mOnConversationAdapterListener;

    public ConversationListAdapter() {
    }

    public void setOnConversationAdapterListener(OnConversationAdapterListener listener) {
        mOnConversationAdapterListener = listener;
    }

    @Override
    public void onDataSourceChanged(List<ConversationInfo> dataSource) {
        mDataSource.clear();
        if (dataSource != null) {
            mDataSource.addAll(dataSource);
        }
        notifyDataSetChanged();
        if (mOnConversationAdapterListener != null) {
            mOnConversationAdapterListener.onConversationChanged(new ArrayList<>(mDataSource));
        }
    }

    @Override
    public void onViewNeedRefresh() {
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ConversationCommonHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.conversation_item, parent, false);
        return new ConversationCommonHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ConversationCommonHolder holder, int position) {
        ConversationInfo info = mDataSource.get(position);
        holder.layoutViews(info, position);
        holder.itemView.setOnClickListener(v -> {
            if (mOnConversationAdapterListener != null) {
                mOnConversationAdapterListener.onItemClick(v, holder.getAdapterPosition(), info);
            }
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (mOnConversationAdapterListener == null) {
                return false;
            }
            mOnConversationAdapterListener.onItemLongClick(v, info);
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return mDataSource.size();
    }
}
