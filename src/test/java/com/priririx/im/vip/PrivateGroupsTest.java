/*
 * Covers "Public" groups run as private (VIP) groups. On create, GroupCreateProxy asks for an
 * activation code. The group-profile rows show expiry and renewal from the MemberApiServer
 * records. In two-identity mode, the hub activities switch the IM login to a "vs_"-prefixed
 * account and back when left. Guards handle avatar taps and private chats. State is shared through
 * singletons: the V2TIMManager login user; IdentityManager and IdentitySwitchQueue, which run
 * identity switches one after another; and the ImServer and MemberApiServer data set up by each
 * test. Most checks wait for asynchronous switches with waitFor and read started pages through
 * StandInPageActivity's page extra.
 */
package com.priririx.im.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.priririx.im.AppTest;
import com.priririx.im.R;
import com.priririx.im.identity.IdentityManager;
import com.priririx.im.identity.IdentitySwitchQueue;
import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.qcloud.tuicore.StandInPageActivity;
import com.tencent.qcloud.tuicore.TUICore;
import com.tencent.qcloud.tuicore.interfaces.TUIExtensionInfo;
import com.tencent.qcloud.tuikit.timcommon.bean.GroupProfileBean;
import com.tencent.qcloud.tuikit.timcommon.bean.TUIMessageBean;
import com.tencent.qcloud.tuikit.tuichat.config.TUIChatConfigs;
import com.tencent.qcloud.tuikit.tuicontact.bean.GroupInfo;
import com.tencent.qcloud.tuikit.tuicontact.bean.GroupMemberInfo;
import com.tencent.qcloud.tuikit.tuicontact.classicui.util.ClassicUIUtils;
import com.tencent.qcloud.tuikit.tuicontact.classicui.util.GroupCreateProxy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.api.MemberApiServer;
import standin.im.ImServer;

/** Private (VIP) groups: activation gate, expiry row and renewal, hubs with the shadow login, avatar and C2C guard. */
public class PrivateGroupsTest extends AppTest {

    // ---- activation code before a "Public" group ----

    @Test
    public void publicGroupAsksForCodeAndTheRefusalReachesThePage() {
        String a = register("alice1"), b = register("bobby1");
        assertEquals(a, logIn("alice1"));
        Activity page = Robolectric.buildActivity(StandInPageActivity.class).setup().get();
        Got<String> outcome = new Got<>();
        // A "Work" group is not intercepted: the call returns false and no dialog appears.
        assertFalse(GroupCreateProxy.interceptCreateGroupChat(page, group("Work", a, b), outcome.kit()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A "Public" group is intercepted, and the dialog asks for an activation code before
        // anything is created.
        assertTrue(GroupCreateProxy.interceptCreateGroupChat(page, group("Public", a, b), outcome.kit()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("VIP-2024-ABCD");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server's refusal reaches the create callback as "error: " plus its message, and no
        // group is created for alice.
        assertEquals("error: 激活码无效或已被使用", outcome.await());
        assertTrue(ImServer.joinedGroups(a).isEmpty());
    }

    // ---- expiry row and renewal on the group profile page ----

    @Test
    public void ownerSeesExpiryAndRenewalIsRefused() {
        String a = register("alice1"), b = register("bobby1");
        ImServer.createGroup("r1", "Public", "甲群", a, Arrays.asList(b));
        ImServer.createGroup("r2", "Public", "乙群", a, Arrays.asList(b));
        MemberApiServer.putVipGroup("r1", a, true, 1, "2030-05-01 08:00:00");
        MemberApiServer.putVipGroup("r2", a, true, 2, "2024-01-31");
        assertEquals(a, logIn("alice1"));
        Activity profile = Robolectric.buildActivity(StandInPageActivity.class).setup().get();

        List<TUIExtensionInfo> rows = profileRows("r1", profile);
        // Only the date part of a stored expiry is shown, so the time of day in r1's record is
        // dropped from the row.
        assertEquals("私密群续费, 群到期时间=2030-05-01", describe(rows));
        // An expired group's row adds a note that the group is expired and has the rights of an
        // ordinary group.
        assertEquals("私密群续费, 群到期时间=2024-01-31（已到期，权限同普通群）", describe(profileRows("r2", profile)));

        // The renewal dialog needs the page as context, which params passes under
        // "GroupProfileContext".
        rows.get(0).getExtensionListener().onClicked(params("r1", profile));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("当前到期：2030-05-01", shadowOf(dialog).getMessage().toString());
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText("RENEW-1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A refused renewal is reported as a toast.
        waitFor(() -> "激活码无效或已被使用".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void nonOwnerSeesNoRenewalRows() {
        String a = register("alice1"), b = register("bobby1");
        ImServer.createGroup("r3", "Public", "丙群", a, Arrays.asList(b));
        MemberApiServer.putVipGroup("r3", a, true, 1, "2030-05-01");
        assertEquals(b, logIn("bobby1"));
        Activity profile = Robolectric.buildActivity(StandInPageActivity.class).setup().get();
        // A member who is not the owner gets no rows. Asking again after idling the looper shows
        // that no later load adds them.
        assertTrue(profileRows("r3", profile).isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(profileRows("r3", profile).isEmpty());
    }

    // ---- hubs with the shadow login ----

    @Test
    public void myHubEntersShadowOpensChatAsShadowAndRestoresOnLeave() {
        // With two-identity mode on, entering a hub moves the IM login to "vs_" plus the real id,
        // as the assertions below check.
        MemberApiServer.setTwoIdentityMode(true);
        String a = register("alice1"), b = register("bobby1");
        vipGroups(a, b, "h1", "h2");
        assertEquals(a, logIn("alice1"));

        VipGroupsHubActivity hub = openHub();
        assertEquals("vs_" + a, V2TIMManager.getInstance().getLoginUser());
        assertTrue(texts(hub.findViewById(R.id.vip_hub_title_bar)).contains("我的私密群"));
        // Both groups are listed in creation order, which includes the one bob owns where alice is
        // only a member.
        assertEquals(Arrays.asList("甲群", "乙群"), rowTitles(hub));

        // Row 1 is the second group, "h2". Opening its chat keeps the shadow login.
        row(hub, 1).performClick();
        Intent chat = waitForPage("TUIGroupChatActivity");
        assertEquals("h2", chat.getStringExtra("chatId"));
        assertEquals("vs_" + a, V2TIMManager.getInstance().getLoginUser());

        // An action that needs the real login runs as it; then the shadow login for h2 comes back.
        List<String> seen = new ArrayList<>();
        // withRealIdentity switches to the real login for the action and then switches back. The
        // list records the login user seen inside the action, or the error.
        IdentityManager.getInstance().withRealIdentity(() -> seen.add(V2TIMManager.getInstance().getLoginUser()),
                message -> seen.add("error: " + message));
        // Waiting for the switch to end as well as for the action makes sure the restore to the
        // shadow login is done before it is checked.
        waitFor(() -> !seen.isEmpty() && !IdentityManager.getInstance().isIdentitySwitching());
        assertEquals(Arrays.asList(a), seen);
        assertEquals("vs_" + a, V2TIMManager.getInstance().getLoginUser());

        hub.onBackPressed();
        // Leaving the hub restores the real login asynchronously.
        waitFor(() -> a.equals(V2TIMManager.getInstance().getLoginUser()));
        assertTrue(hub.isFinishing());
    }

    @Test
    public void createdHubListsOwnedGroupsAndRestoresTheRealLoginWhenClosed() {
        MemberApiServer.setTwoIdentityMode(true);
        String a = register("alice1"), b = register("bobby1");
        vipGroups(a, b, "c1", "c2");
        assertEquals(a, logIn("alice1"));

        ActivityController<PrivateGroupsCreatedHubActivity> hub =
                Robolectric.buildActivity(PrivateGroupsCreatedHubActivity.class).setup();
        // This hub lists only groups alice owns, so just the first of the two appears.
        waitFor(() -> rowTitles(hub.get()).size() == 1);
        assertTrue(texts(hub.get().findViewById(R.id.vip_hub_title_bar)).contains("我创建的群聊"));
        assertEquals(Arrays.asList("甲群"), rowTitles(hub.get()));
        assertEquals("vs_" + a, V2TIMManager.getInstance().getLoginUser());

        hub.get().onBackPressed();
        // Driving the hub through to destroy matches a real close. The real login must come back
        // afterwards.
        hub.pause().stop().destroy();
        waitFor(() -> a.equals(V2TIMManager.getInstance().getLoginUser()));
    }

    @Test
    public void aHubDestroyedOrLeftBeforeItsEntrySwitchEndsKeepsTheRealLogin() {
        MemberApiServer.setTwoIdentityMode(true);
        String a = register("alice1"), b = register("bobby1");
        vipGroups(a, b, "e1", "e2");
        assertEquals(a, logIn("alice1"));

        // Destroyed (as on a configuration change) while it polls for another switch: the poll goes too.
        Runnable[] other = holdTheSwitchQueue();
        Robolectric.buildActivity(VipGroupsHubActivity.class).setup().pause().stop().destroy();
        other[0].run();
        // Two seconds of looper time give any leftover poll its chance to fire. The login stays
        // real because the destroyed hub's poll was dropped.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(a, V2TIMManager.getInstance().getLoginUser());

        // Back right after the poll queued the entry switch: the switch lands, then the real login comes back.
        other = holdTheSwitchQueue();
        VipGroupsHubActivity hub = Robolectric.buildActivity(VipGroupsHubActivity.class).setup().get();
        other[0].run();
        // Running one task at a time stops right as the entry switch starts, before it finishes.
        while (!IdentityManager.getInstance().isIdentitySwitching()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Back pressed mid-switch: the hub finishes, the entry switch completes, and then the real
        // login is restored.
        hub.onBackPressed();
        assertTrue(hub.isFinishing());
        waitFor(() -> !IdentityManager.getInstance().isIdentitySwitching());
        assertEquals(a, V2TIMManager.getInstance().getLoginUser());
    }

    /** Another identity switch runs until the returned runnable (its next) is run. */
    private static Runnable[] holdTheSwitchQueue() {
        // The queued task stores its continuation instead of calling it. Idling lets the queue
        // start the task, and the queue then stays busy until that runnable is run.
        Runnable[] next = new Runnable[1];
        IdentitySwitchQueue.getInstance().enqueue(n -> next[0] = n);
        shadowOf(Looper.getMainLooper()).idle();
        return next;
    }

    @Test
    public void singleIdentityModeSwitchesNothing() {
        // Two-identity mode is not turned on here, so hubs and chats keep the real login
        // throughout.
        String a = register("alice1"), b = register("bobby1");
        vipGroups(a, b, "s1", "s2");
        assertEquals(a, logIn("alice1"));

        VipGroupsHubActivity hub = openHub();
        row(hub, 0).performClick();
        assertEquals("s1", waitForPage("TUIGroupChatActivity").getStringExtra("chatId"));
        assertEquals(a, V2TIMManager.getInstance().getLoginUser());
        hub.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a, V2TIMManager.getInstance().getLoginUser());
    }

    // ---- avatar tap in a private-group chat, guarded private chat ----

    @Test
    public void avatarTapOpensTheMembersRealProfileOrRefuses() {
        MemberApiServer.setTwoIdentityMode(true);
        String a = register("alice1"), b = register("bobby1"), c = register("carol1");
        vipGroups(a, b, "v1", "v2");
        // Carol's shadow account joins v2 as a plain member, beside bob's shadow.
        ImServer.addGroupMember("v2", "vs_" + c, ImServer.ROLE_MEMBER);
        assertEquals(a, logIn("alice1"));
        VipGroupsHubActivity hub = openHub();
        row(hub, 0).performClick();
        View chat = Robolectric.buildActivity(StandInPageActivity.class, waitForPage("TUIGroupChatActivity"))
                .setup().get().findViewById(android.R.id.content);

        // As owner of v1: the member's real id comes from the login reply's member map; not a friend yet.
        tapAvatar(chat, "vs_" + b, "v1");
        Intent profile = waitForPage("FriendProfileActivity");
        assertEquals(b, profile.getStringExtra("userID"));
        // Alice and bob are not friends yet, so the toast tells alice to add bob before a private
        // chat.
        assertEquals("请先添加对方为好友后再私聊", ShadowToast.getTextOfLatestToast());

        // As a plain member of v2: another plain member who is no friend stays hidden.
        row(hub, 1).performClick();
        waitForPage("TUIGroupChatActivity");
        tapAvatar(chat, "vs_" + c, "v2");
        waitFor(() -> "无权限操作".equals(ShadowToast.getTextOfLatestToast()));
        // A null from nextPage shows that no page opened for the refused tap.
        assertNull(nextPage());
    }

    @Test
    public void privateChatGoesThroughTheGuard() {
        MemberApiServer.setTwoIdentityMode(true);
        String a = register("alice1"), b = register("bobby1");
        vipGroups(a, b, "p1", "p2");
        ImServer.makeFriends(a, b);
        // Must run before the login, so the tracker follows this test's activities.
        trackTopActivity();
        assertEquals(a, logIn("alice1"));
        ClassicUIUtils.startChatActivity(b, V2TIMConversation.V2TIM_C2C, "B", null);
        assertEquals(b, waitForPage("TUIC2CChatActivity").getStringExtra("chatId"));

        // In a private group's chat (shadow login) the member's shadow id resolves to the real friend.
        VipGroupsHubActivity hub = openHub();
        row(hub, 0).performClick();
        Robolectric.buildActivity(StandInPageActivity.class, waitForPage("TUIGroupChatActivity")).setup();
        // The shadow id resolves to the real friend, and the login afterwards is alice's real one.
        ClassicUIUtils.startChatActivity("vs_" + b, V2TIMConversation.V2TIM_C2C, "B", null);
        assertEquals(b, waitForPage("TUIC2CChatActivity").getStringExtra("chatId"));
        assertEquals(a, V2TIMManager.getInstance().getLoginUser());
    }

    // ---- helpers ----

    /** A owns the first group, B the second; each is a member of the other's (as shadows in two-identity mode). */
    private static void vipGroups(String a, String b, String first, String second) {
        // Uses the "vs_" account when ImServer has one and the real id otherwise, so the same
        // setup serves both identity modes.
        String sa = ImServer.hasAccount("vs_" + a) ? "vs_" + a : a;
        String sb = ImServer.hasAccount("vs_" + b) ? "vs_" + b : b;
        ImServer.createGroup(first, "Public", "甲群", sa, Arrays.asList(sb));
        ImServer.createGroup(second, "Public", "乙群", sb, Arrays.asList(sa));
        // The VIP records are keyed by the real owner id, even when the IM group's owner is the
        // shadow account.
        MemberApiServer.putVipGroup(first, a, true, 1, "2030-05-01");
        MemberApiServer.putVipGroup(second, b, true, 1, "2030-06-01");
    }

    /**
     * Builds the create request the proxy inspects: the group type, a fixed name and members given
     * by id only.
     */
    private static GroupInfo group(String type, String... memberIds) {
        GroupInfo info = new GroupInfo();
        info.setGroupType(type);
        info.setGroupName("新群");
        List<GroupMemberInfo> members = new ArrayList<>();
        for (String id : memberIds) {
            GroupMemberInfo m = new GroupMemberInfo();
            m.setUserId(id);
            members.add(m);
        }
        info.setMemberDetails(members);
        return info;
    }

    private static Map<String, Object> params(String groupId, Activity page) {
        GroupProfileBean bean = new GroupProfileBean();
        bean.setGroupID(groupId);
        bean.setGroupType("Public");
        // The owner comes from ImServer's record, so the page sees whoever actually owns the
        // group, which may be a shadow account.
        bean.setOwner(ImServer.group(groupId).owner);
        Map<String, Object> params = new HashMap<>();
        params.put("TUIChatGroupProfileBean", bean);
        params.put("GroupProfileContext", page);
        return params;
    }

    /** The app's rows for the group profile page, as the page asks for them. */
    private static List<TUIExtensionInfo> profileRows(String groupId, Activity page) {
        return TUICore.getExtensionList("TUIChatGroupProfileSettingsItemExtension", params(groupId, page));
    }

    /**
     * Joins row texts with ", ", appending "=content" when a row's data has one. For example, rows
     * "A" with content "x" and "B" with none give "A=x, B".
     */
    private static String describe(List<TUIExtensionInfo> rows) {
        StringBuilder sb = new StringBuilder();
        for (TUIExtensionInfo row : rows) {
            sb.append(sb.length() == 0 ? "" : ", ").append(row.getText());
            if (row.getData() != null && row.getData().get("content") != null) {
                sb.append('=').append(row.getData().get("content"));
            }
        }
        return sb.toString();
    }

    /**
     * Collects depth-first the text of each visible, non-empty TextView under the view. A null
     * view gives an empty list.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** Opens the private-groups hub and waits for both groups' rows. */
    private static VipGroupsHubActivity openHub() {
        VipGroupsHubActivity hub = Robolectric.buildActivity(VipGroupsHubActivity.class).setup().get();
        waitFor(() -> rowTitles(hub).size() == 2);
        return hub;
    }

    private static View row(Activity hub, int index) {
        RecyclerView list = hub.findViewById(R.id.vip_hub_list);
        // A fixed 1080×1920 measure and layout make the RecyclerView create child views.
        // getChildAt indexes laid-out children, which match adapter positions only while every row
        // fits on screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(index);
    }

    /** The first text of each visible row (the group's name). */
    private static List<String> rowTitles(Activity hub) {
        RecyclerView list = hub.findViewById(R.id.vip_hub_list);
        List<String> titles = new ArrayList<>();
        // The count comes from the adapter, so a row that is not laid out gives a null child and
        // appears as "".
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            List<String> texts = texts(row(hub, i));
            titles.add(texts.isEmpty() ? "" : texts.get(0));
        }
        return titles;
    }

    private static Intent nextPage() {
        Intent next;
        // Drains the application's started intents and discards those without a page extra. It
        // returns null once none is left.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getStringExtra(StandInPageActivity.EXTRA_PAGE) != null) {
                return next;
            }
        }
        return null;
    }

    private static Intent waitForPage(String name) {
        // The one-element array carries the Intent out of the lambda passed to waitFor.
        Intent[] page = new Intent[1];
        waitFor(() -> (page[0] = nextPage()) != null);
        assertEquals(name, page[0].getStringExtra(StandInPageActivity.EXTRA_PAGE));
        return page[0];
    }

    /** Sender posts in the group, then the chat page reports a tap on the sender's avatar. */
    private static void tapAvatar(View chat, String sender, String groupId) {
        ImServer.sendText(sender, null, groupId, "你好");
        Got<V2TIMConversation> conv = new Got<>();
        // A group's conversation id is "group_" plus the group id. Its last message is the one
        // just sent.
        V2TIMManager.getConversationManager().getConversation("group_" + groupId, conv);
        TUIMessageBean bean = new TUIMessageBean();
        bean.setV2TIMMessage(((V2TIMConversation) conv.await()).getLastMessage());
        // The listener must return true, meaning the app handled the tap itself.
        assertTrue(TUIChatConfigs.getChatEventConfig().getChatEventListener().onUserIconClicked(chat, bean));
    }

    /** TopActivityTracker registers with the first Application of the JVM only; point it at this test's. */
    private static void trackTopActivity() {
        try {
            java.lang.reflect.Field f = com.priririx.im.utils.TopActivityTracker.class.getDeclaredField("instance");
            f.setAccessible(true);
            // Clearing the static instance lets register create a new tracker bound to this test's
            // Application.
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        com.priririx.im.utils.TopActivityTracker.register(RuntimeEnvironment.getApplication());
    }
}
