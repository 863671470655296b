// Stand-in for the UI kit's ConversationCommonHolder: binds one conversation row (avatar, title, last message, time, unread).
package com.tencent.qcloud.tuikit.tuiconversation.classicui.widget;

import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.qcloud.tuikit.tuiconversation.R;
import com.tencent.qcloud.tuikit.tuiconversation.bean.ConversationInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ConversationCommonHolder extends ConversationBaseHolder {
    private final ImageView avatarView;
    private final TextView titleView;
    private final TextView messageView;
    private final TextView timeView;
    private final TextView unreadView;
    private boolean showFoldedStyle;
    private boolean forwardMode;

    public ConversationCommonHolder(View itemView) {
        super(itemView);
        avatarView = itemView.findViewById(R.id.conversation_icon);
        titleView = itemView.findViewById(R.id.conversation_title);
        messageView = itemView.findViewById(R.id.conversation_last_msg);
        timeView = itemView.findViewById(R.id.conversation_time);
        unreadView = itemView.findViewById(R.id.conversation_unread);
    }

    /** Folded style sets pinned rows apart with a grey background. */
    public void setShowFoldedStyle(boolean showFoldedStyle) {
        this.showFoldedStyle = showFoldedStyle;
    }

    /** Forward mode (picking a target) shows only avatar and title. */
    public void setForwardMode(boolean forwardMode) {
        this.forwardMode = forwardMode;
    }

    @Override
    public void layoutViews(ConversationInfo info, int position) {
        if (mAdapter instanceof ConversationListAdapter) {
            ConversationListAdapter adapter = (ConversationListAdapter) mAdapter;
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, adapter.getItemTopTextSize());
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, adapter.getItemBottomTextSize());
            timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, adapter.getItemDateTextSize());
        }
        itemView.setBackgroundColor(showFoldedStyle && info.isTop() ? Color.parseColor("#F2F2F2") : Color.TRANSPARENT);
        titleView.setText(info.getTitle());
        // Only a local file can be shown as the avatar here; anything else keeps the placeholder.
        String icon = info.getIconPath();
        if (!TextUtils.isEmpty(icon) && new File(icon).isFile()) {
            avatarView.setImageURI(Uri.fromFile(new File(icon)));
        } else {
            avatarView.setImageDrawable(null);
        }
        V2TIMMessage last = info.getLastMessage();
        messageView.setText(forwardMode ? "" : lastMessageText(info, last));
        messageView.setVisibility(forwardMode ? View.GONE : View.VISIBLE);
        timeView.setText(forwardMode || last == null ? "" : formatTime(last.getTimestamp() * 1000L));
        int unread = info.getUnRead();
        unreadView.setVisibility(!forwardMode && unread > 0 ? View.VISIBLE : View.GONE);
        unreadView.setText(unread > 99 ? "99+" : String.valueOf(unread));
    }

    private static String lastMessageText(ConversationInfo info, V2TIMMessage message) {
        if (message == null) {
            return "";
        }
        String text = message.getElemType() == V2TIMMessage.V2TIM_ELEM_TYPE_TEXT && message.getTextElem() != null
                ? message.getTextElem().getText() : "[消息]";
        // In a group, someone else's message is prefixed with the sender's name.
        if (info.isGroup() && !message.isSelf()) {
            String sender = TextUtils.isEmpty(message.getNickName()) ? message.getSender() : message.getNickName();
            if (!TextUtils.isEmpty(sender)) {
                text = sender + ": " + text;
            }
        }
        return text;
    }

    private static String formatTime(long millis) {
        String pattern = DateUtils.isToday(millis) ? "HH:mm" : "yyyy/MM/dd";
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }
}
