/*
 * Runs a screen that switches the account into a VIP hub identity on the first resume, loads
 * private group conversations into a list, and opens a group chat after switching identity for the
 * tapped group. Boolean flags order the flow. didStartEntry limits entry to one attempt, and
 * leavingHub stops every later load, tap and callback once exit begins. didEnterShadowHub decides
 * whether exit must restore the real identity, and didScheduleRestore keeps onDestroy from
 * restoring a second time. The back button, the title bar's left button and finish() all lead into
 * leaveHubAndFinish, which restores the identity before the screen closes.
 */
package com.priririx.im.vip;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

import java.util.List;

/** 私密群模式：展示私密群列表。 */
public class VipGroupsHubActivity extends BaseLightActivity {

    private RecyclerView listView;
    private ProgressBar loadingView;
    private PrivateGroupHubConversationAdapter adapter;
    /**
     * Posts the switch poll and the single delayed reload on the main thread; onDestroy clears
     * both.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean didScheduleRestore;
    private boolean didStartEntry;
    private boolean didEnterShadowHub;
    /**
     * Limits the reload after an empty result to one attempt per page instance.
     */
    private boolean didRetryGroupLoad;
    private boolean leavingHub;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_groups_hub);

        TitleBarLayout titleBar = findViewById(R.id.vip_hub_title_bar);
        titleBar.setTitle(getString(R.string.ql_private_groups_my_title), ITitleBarLayout.Position.MIDDLE);
        titleBar.setOnLeftClickListener(v -> leaveHubAndFinish());

        loadingView = findViewById(R.id.vip_hub_loading);
        listView = findViewById(R.id.vip_hub_list);
        listView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PrivateGroupHubConversationAdapter();
        adapter.setOnItemClickListener(this::openGroupChat);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs when the user returns from a group chat, but only the first resume
        // switches identity and loads, so returning does not reload the list.
        if (!didStartEntry && !leavingHub) {
            didStartEntry = true;
            enterShadowAndLoadGroups();
        }
    }

    @Override
    public void onBackPressed() {
        leaveHubAndFinish();
    }

    /** 恢复真实身份后再关闭页面。 */
    private void leaveHubAndFinish() {
        // A second exit request is ignored, for example a back press while a restore is already
        // running.
        if (leavingHub) {
            return;
        }
        leavingHub = true;
        // The identity was not switched yet, so there is nothing to restore here; an entry switch
        // still in flight restores when it lands.
        if (!didEnterShadowHub) {
            super.finish();
            return;
        }
        // The spinner stays visible during the restore, and the page closes from either callback.
        loadingView.setVisibility(View.VISIBLE);
        IdentityManager.getInstance().restoreRealIdentityLeavingVipHub(
                () -> runOnUiThread(this::finishAfterRestore),
                error -> runOnUiThread(() -> {
                    if (!TextUtils.isEmpty(error)) {
                        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
                    }
                    // A failed restore still closes the page after showing its message.
                    finishAfterRestore();
                }));
    }

    private void finishAfterRestore() {
        // Marks the restore as done so onDestroy, which runs after this finish, does not start
        // another.
        didScheduleRestore = true;
        super.finish();
    }

    @Override
    public void finish() {
        // Any outside call while not leaving, including the entry error path, is sent through
        // leaveHubAndFinish so that a restore starts when the hub was entered.
        if (!leavingHub) {
            leaveHubAndFinish();
            return;
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Drops a pending poll or retry, so neither runs for a page that is gone.
        mainHandler.removeCallbacksAndMessages(null);
        // Covers destruction without the normal exit path. The restore starts with no callbacks
        // because no views remain to update.
        if (didEnterShadowHub && !didScheduleRestore) {
            didScheduleRestore = true;
            IdentityManager.getInstance().restoreRealIdentityLeavingVipHub(null, null);
        }
        super.onDestroy();
    }

    private void enterShadowAndLoadGroups() {
        if (leavingHub) {
            return;
        }
        if (IdentityManager.getInstance().isIdentitySwitching()) {
            // Polls every 400 ms until the other switch ends. There is no retry cap; it stops once
            // leaving or when the page is destroyed.
            mainHandler.postDelayed(this::enterShadowAndLoadGroups, 400);
            return;
        }
        // Reached only once no other switch is running. The spinner covers the switch and the load
        // that follows it.
        loadingView.setVisibility(View.VISIBLE);
        IdentityManager.getInstance().switchToVipHub(
                () -> {
                    // A switch that completes after exit has begun does not mark the hub as
                    // entered; the page has closed without a restore, so the restore runs here.
                    if (leavingHub) {
                        IdentityManager.getInstance().restoreRealIdentityLeavingVipHub(null, null);
                        return;
                    }
                    didEnterShadowHub = true;
                    loadGroupConversations();
                },
                error -> {
                    loadingView.setVisibility(View.GONE);
                    Toast.makeText(this, TextUtils.isEmpty(error) ? "进入私密群模式失败" : error, Toast.LENGTH_SHORT).show();
                    // This goes through the finish override. didEnterShadowHub is still false
                    // here, so the page closes without a restore.
                    finish();
                });
    }

    private void loadGroupConversations() {
        if (leavingHub) {
            return;
        }
        // The spinner is hidden by either load callback.
        loadingView.setVisibility(View.VISIBLE);
        // 直接从 IM 拉取会话列表。
        loadGroupConversationsFromIm();
    }

    private void loadGroupConversationsFromIm() {
        if (leavingHub) {
            return;
        }
        VipGroupHubListLoader.load(new VipGroupHubListLoader.Callback() {
            @Override
            public void onSuccess(List<ConversationInfo> conversations) {
                // Drops results that arrive after exit has begun, so the closing page is not
                // updated.
                if (leavingHub) {
                    return;
                }
                loadingView.setVisibility(View.GONE);
                adapter.setConversationInfos(conversations);
                // The empty list is shown first. If VipGroupStore still holds groups, one reload
                // follows 1200 ms later, and didRetryGroupLoad stops a second empty result from
                // scheduling another.
                if (conversations.isEmpty() && !VipGroupStore.getInstance().getVipGroups().isEmpty()
                        && !didRetryGroupLoad) {
                    didRetryGroupLoad = true;
                    mainHandler.postDelayed(() -> {
                        // Checked again because exit can begin during the 1200 ms delay.
                        if (!leavingHub) {
                            loadGroupConversationsFromIm();
                        }
                    }, 1200);
                }
            }

            @Override
            public void onError(String message) {
                if (leavingHub) {
                    return;
                }
                loadingView.setVisibility(View.GONE);
                Toast.makeText(VipGroupsHubActivity.this,
                        TextUtils.isEmpty(message) ? "拉取私密群失败" : message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void openGroupChat(ConversationInfo item) {
        // Taps are refused while leaving, for a null item, or during any identity switch, and
        // every one of these cases shows the same switching message.
        if (leavingHub || item == null || IdentityManager.getInstance().isIdentitySwitching()) {
            Toast.makeText(this, "身份切换中，请稍候", Toast.LENGTH_SHORT).show();
            // 身份切换中禁止点击。
            return;
        }
        String groupId = item.getId();
        // Uses the group ID from the underlying conversation and falls back to the item's own ID
        // when the conversation or its group ID is missing.
        if (item.getConversation() != null && !TextUtils.isEmpty(item.getConversation().getGroupID())) {
            groupId = item.getConversation().getGroupID();
        }
        // Copied to a final local so the success lambda can capture it after groupId was
        // reassigned.
        String finalGroupId = groupId;
        String title = item.getTitle();
        IdentityManager.getInstance().switchIdentityForGroup(
                groupId,
                () -> {
                    // 进群前记录群上下文。
                    UserInfo.getInstance().setVipContextGroupId(finalGroupId);
                    // Passes the group chat type, group ID and title to the activity registered
                    // under TUIGroupChatActivity.
                    Bundle bundle = new Bundle();
                    bundle.putInt("chatType", V2TIMConversation.V2TIM_GROUP);
                    bundle.putString("chatId", finalGroupId);
                    bundle.putString("chatName", title);
                    TUICore.startActivity("TUIGroupChatActivity", bundle);
                },
                error -> Toast.makeText(this,
                        TextUtils.isEmpty(error) ? "身份切换失败" : error, Toast.LENGTH_SHORT).show());
    }
}
