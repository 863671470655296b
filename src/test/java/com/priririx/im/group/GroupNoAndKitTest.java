/*
 * Tests group numbers, the blacklist item on a friend's profile and the kit-side helpers, working
 * through PriririxUIKitBridge, GroupNoBridge, TUICore extensions and the app's font, activity and
 * log helpers. Asynchronous results arrive through Got callbacks or are polled with waitFor. Group
 * numbers are seeded on MemberApiServer and then looked up, shown with their mark, copied and
 * toggled searchable. The remaining tests check the remove-from-blacklist item and its
 * friend-changed event, and that the kit helpers follow the logged-in user, the font scale and the
 * activity on top.
 */
package com.priririx.im.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Switch;
import android.widget.TextView;

import com.priririx.im.AppTest;
import com.priririx.im.TIMAppService;
import com.priririx.im.bean.UserInfo;
import com.priririx.im.profile.ProfileDisplayHelper;
import com.priririx.im.qr.GroupQRCodeActivity;
import com.priririx.im.utils.DemoLog;
import com.priririx.im.utils.TopActivityTracker;
import com.tencent.qcloud.tuicore.TUICore;
import com.tencent.qcloud.tuicore.interfaces.TUIExtensionInfo;
import com.tencent.qcloud.tuikit.timcommon.component.LineControllerView;
import com.tencent.qcloud.tuikit.timcommon.util.FontScaleHelper;
import com.tencent.qcloud.tuikit.tuicontact.util.PriririxUIKitBridge;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.api.MemberApiServer;
import standin.im.ImServer;

/** Group numbers, the blacklist item, the kit-side helpers. */
public class GroupNoAndKitTest extends AppTest {

    /**
     * Returns the group id the number resolves to, or "error: " plus the server message when the
     * lookup fails.
     */
    private static String resolve(String groupNo) {
        Got<String> got = new Got<>();
        PriririxUIKitBridge.resolveGroupNo(groupNo, got.kit());
        return (String) got.await();
    }

    @Test
    public void groupNumberResolvesShowsCopiesAndItsSearchSwitchSaves() {
        String amy = register("amy_n");
        String ben = register("ben_n");
        String group = ImServer.createGroup(null, "Meeting", "读书会", amy, Collections.singletonList(ben));
        // The number is seeded as premium, which isGroupNoPremium confirms and which adds the mark
        // to the shown text below.
        MemberApiServer.setGroupNo(group, "8888888", true);
        logIn("amy_n");
        Application app = RuntimeEnvironment.getApplication();

        assertEquals(group, resolve("8888888"));
        assertTrue(PriririxUIKitBridge.isGroupNoPremium("8888888"));
        assertEquals("error: 未找到该群号", resolve("1234567"));

        TextView number = new TextView(app);
        // The text is filled in once the number is fetched, as the given prefix, the number and
        // its mark; tapping it copies only the number.
        GroupNoBridge.bindGroupNoTextView(number, group, true, "群号：");
        waitFor(() -> number.getText().toString().equals("群号：8888888 靓"));
        number.performClick();
        assertEquals("已复制群号", ShadowToast.getTextOfLatestToast());
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("8888888", clip.getPrimaryClip().getItemAt(0).getText().toString());

        Switch searchable = bindSwitch(group, true);
        // Unchecking saves searchable = off on the server, after which the same number no longer
        // resolves.
        searchable.setChecked(false);
        waitFor(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("error: 该群未开启群号搜索", resolve("8888888"));

        // A plain member may not change it: the switch goes back.
        logIn("ben_n");
        // ben is a plain member and the server now reports false; his attempt to check the switch
        // is refused and the switch reverts.
        Switch refused = bindSwitch(group, false);
        refused.setChecked(true);
        waitFor(() -> "仅群主或管理员可以设置".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(refused.isChecked());
    }

    @Test
    public void blacklistItemRemovesAListedUserAndRefusesOthers() {
        String amy = register("amy_b");
        String ben = register("ben_b");
        ImServer.addToBlackList(amy, ben);
        logIn("amy_b");
        Object[] changed = new Object[1];
        // The listener records the friendId of the remark-changed event, to show that removing
        // someone from the blacklist tells the friend pages.
        TUICore.registerEvent("eventFriendInfoChanged", "eventFriendRemarkChanged",
                (key, subKey, param) -> changed[0] = param.get("friendId"));
        Map<String, Object> param = new HashMap<>();
        param.put("ContactFriendProfileUserID", ben);
        // The extension list for ben's profile is built from the same key the profile page uses;
        // its first item is the remove-from-blacklist entry.
        List<TUIExtensionInfo> items = TUICore.getExtensionList("ContactFriendProfileItemClassicID", param);
        assertEquals("移除黑名单", items.get(0).getText());

        items.get(0).getExtensionListener().onClicked(null);
        waitFor(() -> "已移除黑名单".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ImServer.blackList(amy).isEmpty());
        assertEquals(ben, changed[0]);
        // A second click on the same item finds ben no longer blacklisted and only shows a toast.
        items.get(0).getExtensionListener().onClicked(null);
        waitFor(() -> "该用户不在黑名单中".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void kitHelpersFollowTheSessionAndThePages() throws Exception {
        register("amy_k");
        logIn("amy_k");
        Application app = RuntimeEnvironment.getApplication();
        // With a null argument the shown user id falls back to the logged-in user's Priririx id.
        assertEquals(UserInfo.getInstance().getPriririxId(), ProfileDisplayHelper.getDisplayUserId(null));

        // The tracker is registered by TIMAppService.init; a tracker left from an earlier test's
        // application is dropped first.
        Field tracker = TopActivityTracker.class.getDeclaredField("instance");
        // Clearing the private singleton field lets init register a fresh tracker on this test's
        // application.
        tracker.setAccessible(true);
        tracker.set(null, null);
        TIMAppService.getInstance().init(app);

        FontScaleHelper.setLevel(app, FontScaleHelper.LEVEL_LARGE);
        String group = ImServer.createGroup(null, "Meeting", "长辈群", UserInfo.getInstance().getUserId(), null);
        ActivityController<GroupQRCodeActivity> page = Robolectric.buildActivity(GroupQRCodeActivity.class,
                new Intent(app, GroupQRCodeActivity.class).putExtra("groupID", group)).setup();
        // LEVEL_LARGE makes pages opened afterwards use a font scale of 1.15.
        assertEquals(1.15f, page.get().getResources().getConfiguration().fontScale, 0.001f);
        FontScaleHelper.setScale(app, 2f);
        // setScale(2f) reads back as a scale whose label is 140%, not 200%.
        assertEquals("140%", FontScaleHelper.percentLabel(FontScaleHelper.getScale(app)));

        // The tracker reports the resumed QR page as the current activity; once it is destroyed no
        // top activity is left.
        assertSame(page.get(), PriririxUIKitBridge.findActivity(app));
        page.pause().stop().destroy();
        assertNull(PriririxUIKitBridge.getTopActivity());

        DemoLog.i("QR", "tracked");
        // DemoLog writes under its tag with the "TUIKitDemo-" prefix added.
        assertEquals("tracked", ShadowLog.getLogsForTag("TUIKitDemo-QR").get(0).msg);
    }

    /** The group profile page's "searchable" row, bound until it shows the server's value. */
    private static Switch bindSwitch(String group, boolean serverValue) {
        LineControllerView line = new LineControllerView(RuntimeEnvironment.getApplication());
        // The switch is the view's second child; it starts opposite to the server value, so the
        // wait ends only once the binding has applied the server's value.
        Switch sw = (Switch) line.getChildAt(1);
        sw.setChecked(!serverValue);
        GroupNoBridge.bindSearchableSwitch(line, group, true);
        waitFor(() -> sw.isChecked() == serverValue);
        return sw;
    }
}
