// Stand-in for the UI kit's classic ConversationListAdapter: shows conversation rows and reports row events.
package com.tencent.qcloud.tuikit.tuiconversation.classicui.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.qcloud.tuikit.tuiconversation.R;
import com.tencent.qcloud.tuikit.tuiconversation.bean.ConversationInfo;
import com.tencent.qcloud.tuikit.tuiconversation.classicui.interfaces.OnConversationAdapterListener;
import com.tencent.qcloud.tuikit.tuiconversation.interfaces.IConversationListAdapter;

import java.util.ArrayList;
import java.util.List;

public class ConversationListAdapter extends RecyclerView.Adapter<ConversationCommonHolder>
        implements IConversationListAdapter {
    private final List<ConversationInfo> mDataSource = new ArrayList<>();
    private OnConversationAdapterListener mOnConversationAdapterListener;
    private boolean showFoldedStyle;

    public ConversationListAdapter() {
    }

    public void setOnConversationAdapterListener(OnConversationAdapterListener listener) {
        mOnConversationAdapterListener = listener;
    }

    public void setShowFoldedStyle(boolean showFoldedStyle) {
        this.showFoldedStyle = showFoldedStyle;
        notifyDataSetChanged();
    }

    /** Keeps its own copy of the rows, then tells the listener the list changed. */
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

    /** Row text sizes, in sp: title, last message, time. */
    public int getItemTopTextSize() {
        // These sizes are fixed in this stub and have no setters. In the kit's adapter they can be
        // changed, since the list layout sets them through the adapter.
        return 16;
    }

    public int getItemBottomTextSize() {
        return 13;
    }

    public int getItemDateTextSize() {
        return 12;
    }

    @NonNull
    @Override
    public ConversationCommonHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.conversation_item, parent, false);
        ConversationCommonHolder holder = new ConversationCommonHolder(view);
        holder.setAdapter(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ConversationCommonHolder holder, int position) {
        ConversationInfo info = mDataSource.get(position);
        holder.setShowFoldedStyle(showFoldedStyle);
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
