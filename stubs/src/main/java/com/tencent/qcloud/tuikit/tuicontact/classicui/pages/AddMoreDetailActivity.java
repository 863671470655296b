// Stand-in for the UI kit's add-friend detail page: shows the contact passed in the "content" extra.
package com.tencent.qcloud.tuikit.tuicontact.classicui.pages;

import com.tencent.qcloud.tuicore.StandInPageActivity;
import com.tencent.qcloud.tuikit.tuicontact.bean.ContactItemBean;

import java.util.List;

public class AddMoreDetailActivity extends StandInPageActivity {

    @Override
    protected List<String> describe() {
        List<String> lines = super.describe();
        Object content = getIntent().getSerializableExtra("content");
        if (content instanceof ContactItemBean) {
            ContactItemBean bean = (ContactItemBean) content;
            lines.removeIf(line -> line.startsWith("content="));
            lines.add("id=" + bean.getId());
            lines.add("nickName=" + bean.getNickName());
            lines.add("friend=" + bean.isFriend());
            lines.add("avatarUrl=" + bean.getAvatarUrl());
        }
        return lines;
    }
}
