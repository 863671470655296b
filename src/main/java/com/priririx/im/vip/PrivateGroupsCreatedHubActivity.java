/*
 * Lists the groups in which the user holds the "owner" role, after first switching the login to
 * the hub identity through IdentityManager. The path runs onCreate, then switchToVipHub, then
 * VipGroupHubListLoader.load. It keeps only conversations whose id matches a VipGroupStore entry
 * with role "owner" and hands them to the adapter. Tapping a row switches identity again for that
 * group before the group chat opens. Destroying the page asks IdentityManager to restore the real
 * identity.
 */
package com.priririx.im.vip;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.priririx.im.R;
import com.priririx.im.bean.UserInfo;
import com.priririx.im.identity.IdentityManager;
import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.qcloud.tuicore.TUICore;
import com.tencent.qcloud.tuikit.timcommon.component.TitleBarLayout;
import com.tencent.qcloud.tuikit.timcommon.component.activities.BaseLightActivity;
import com.tencent.qcloud.tuikit.timcommon.component.interfaces.ITitleBarLayout;
import com.tencent.qcloud.tuikit.tuiconversation.bean.ConversationInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 私密群员首页「我创建的群聊」—— 显示用户以群主身份创建的私密群列表。
 */
public class PrivateGroupsCreatedHubActivity extends BaseLightActivity {

    private RecyclerView listView;
    private ProgressBar loadingView;
    private PrivateGroupHubConversationAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_groups_hub);
        TitleBarLayout titleBarLayout = findViewById(R.id.vip_hub_title_bar);
        titleBarLayout.setTitle(getString(R.string.ql_private_groups_created_title), ITitleBarLayout.Position.MIDDLE);
        titleBarLayout.setOnLeftClickListener(v -> finish());

        loadingView = findViewById(R.id.vip_hub_loading);
        listView = findViewById(R.id.vip_hub_list);
        listView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PrivateGroupHubConversationAdapter();
        adapter.setOnItemClickListener(this::openGroupChat);
        listView.setAdapter(adapter);

        // Called last because both of its callbacks use loadingView and adapter, which must
        // already exist.
        enterShadowAndLoadOwnerGroups();
    }

    @Override
    protected void onDestroy() {
        // Closing the page restores the real login, as VipGroupsHubActivity does.
        IdentityManager.getInstance().restoreRealIdentityLeavingVipHub(null, null);
        super.onDestroy();
    }

    /** 切换到私密群中心身份后，从 IM 拉取群列表并过滤出群主角色的群 */
    private void enterShadowAndLoadOwnerGroups() {
        loadingView.setVisibility(View.VISIBLE);
        // The list is fetched only in the success callback; on failure the spinner hides and a
        // toast shows the error, or a default message when the error is empty.
        IdentityManager.getInstance().switchToVipHub(
                this::loadOwnerGroupsFromIm,
                error -> {
                    loadingView.setVisibility(View.GONE);
                    Toast.makeText(this, TextUtils.isEmpty(error) ? "进入私密群模式失败" : error, Toast.LENGTH_SHORT).show();
                });
    }

    private void loadOwnerGroupsFromIm() {
        VipGroupHubListLoader.load(new VipGroupHubListLoader.Callback() {
            @Override
            public void onSuccess(List<ConversationInfo> conversations) {
                // 仅保留用户为群主的群
                List<ConversationInfo> ownerList = new ArrayList<>();

                // Each conversation id is compared with every stored entry, stopping at the first
                // owner match, so a conversation is added at most once even if the store lists its
                // group twice. Empty ids are skipped. Example: ids A and B with entries (A, owner)
                // and (B, member) give a list holding only A.
                for (ConversationInfo c : conversations) {
                    String id = c.getId();
                    if (TextUtils.isEmpty(id)) {
                        continue;
                    }
                    for (VipGroupStore.VipGroupEntry e : VipGroupStore.getInstance().getVipGroups()) {
                        if (id.equals(e.groupId) && "owner".equals(e.role)) {
                            ownerList.add(c);
                            break;
                        }
                    }
                }
                loadingView.setVisibility(View.GONE);
                // An empty result shows an empty list with no message.
                adapter.setConversationInfos(ownerList);
            }

            @Override
            public void onError(String errMessage) {
                loadingView.setVisibility(View.GONE);
                Toast.makeText(PrivateGroupsCreatedHubActivity.this,
                        TextUtils.isEmpty(errMessage) ? "拉取群列表失败" : errMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void openGroupChat(ConversationInfo conversation) {
        // A null conversation also lands here and shows the same "switching" message.
        if (conversation == null || IdentityManager.getInstance().isIdentitySwitching()) {
            Toast.makeText(this, "身份切换中，请稍候", Toast.LENGTH_SHORT).show();
            return;
        }
        final String groupId = conversation.getId();
        final String title = conversation.getTitle();
        // The chat opens only after the identity switch for this group succeeds; on failure only a
        // toast appears.
        IdentityManager.getInstance().switchIdentityForGroup(
                groupId,
                () -> {
                    // 切换成功，再跳转到群聊
                    UserInfo.getInstance().setVipContextGroupId(groupId);
                    // Opens the group as a group-type chat, passing its id and title under the
                    // route name TUIGroupChatActivity.
                    Bundle bundle = new Bundle();
                    bundle.putInt("chatType", V2TIMConversation.V2TIM_GROUP);
                    bundle.putString("chatId", groupId);
                    bundle.putString("chatName", title);
                    TUICore.startActivity("TUIGroupChatActivity", bundle);
                },
                error -> Toast.makeText(this,
                        TextUtils.isEmpty(error) ? "身份切换失败" : error, Toast.LENGTH_SHORT).show());
    }
}
