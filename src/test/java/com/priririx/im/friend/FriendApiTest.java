/*
 * Tests the friend calls that the contact kit reaches through PriririxUIKitBridge,
 * PriririxIdentityTitle and FriendShadowManager, against users, ids, blacklists and groups seeded
 * on MemberApiServer and ImServer. Each asynchronous call gets a callback from a Got via value()
 * or kit(), and await() returns the delivered value or, on failure, a string "error: " plus the
 * server message, as the assertions compare it. The tests cover searching by Priririx id, friend
 * requests (also from a group), answering applications, tier marks painted on names, and the
 * real-to-shadow id map used for invites in two-identity mode.
 */
package com.priririx.im.friend;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.util.Pair;
import android.widget.TextView;

import com.priririx.im.AppTest;
import com.priririx.im.api.APIService;
import com.priririx.im.identity.FriendShadowManager;
import com.tencent.qcloud.tuikit.timcommon.util.PriririxIdentityTitle;
import com.tencent.qcloud.tuikit.tuicontact.bean.ContactItemBean;
import com.tencent.qcloud.tuikit.tuicontact.bean.FriendApplicationBean;
import com.tencent.qcloud.tuikit.tuicontact.util.PriririxUIKitBridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import standin.api.MemberApiServer;
import standin.im.ImServer;

/** Friends through the member API as the kit's pages reach them, tier marks, shadows. */
public class FriendApiTest extends AppTest {

    @Test
    public void searchThenRequestMakesFriendsAndTellsTheServer() throws Exception {
        String amy = register("amy_f");
        String ben = register("ben_f");
        String cat = register("cat_f");
        MemberApiServer.setPriririxId(ben, "88888");
        MemberApiServer.setPriririxId(cat, "12222233");
        // cat blacklists amy before she logs in, so her later request to cat is refused.
        ImServer.addToBlackList(cat, amy);
        logIn("amy_f");

        Got<ContactItemBean> search = new Got<>();
        PriririxUIKitBridge.searchUserByPriririxId("88888", search.value());
        ContactItemBean found = (ContactItemBean) search.await();
        assertEquals("ben_f", found.getNickName());
        TextView id = new TextView(RuntimeEnvironment.getApplication());
        // The tier is remembered from the search result, so the mark can be painted without asking
        // the server again; 88888 gets the premium mark.
        PriririxUIKitBridge.applyIdMark(id, found.getId(), PriririxUIKitBridge.rememberedTier(found.getId()));
        assertEquals("88888 尊", id.getText().toString());

        // The kit's add page hands over the remark it asked for.
        Got<Pair<Integer, String>> add = new Got<>();
        // The kit's add page passes the remark it asked for and receives a code and a message; a
        // successful add returns ImServer.ADD_OK.
        PriririxUIKitBridge.requestFriendViaBackend("88888", "老同学", add.kit());
        assertEquals(Pair.create(ImServer.ADD_OK, "已添加对方为好友"), add.await());
        assertEquals(3, ImServer.checkFriend(amy, ben));
        // Repeating the request, asking a user who blacklisted amy and asking an unknown id each
        // come back as the server's error message.
        assertEquals("error: 你们已经是好友", request("88888"));
        assertEquals("error: 对方已将你拉黑", request("12222233"));
        assertEquals("error: 未找到该轻聊号用户", request("55555"));

        // Ben sees the request as accepted, and not with Amy's private remark as its wording.
        logIn("ben_f");
        Got<JSONArray> incoming = new Got<>();
        APIService.getInstance().fetchIncomingFriendRequests(ben, incoming);
        JSONObject friendRequest = ((JSONArray) incoming.await()).getJSONObject(0);
        assertEquals("accepted", friendRequest.getString("status"));
        // The remark amy typed is kept off the request ben sees, so its wording is empty.
        assertEquals("", friendRequest.getString("wording"));
    }

    private static Object request(String priririxId) {
        Got<Pair<Integer, String>> add = new Got<>();
        // Same request path as the kit's add page, with an empty remark; returns the await result
        // so callers can compare the success pair or the error string.
        PriririxUIKitBridge.requestFriendViaBackend(priririxId, "", add.kit());
        return add.await();
    }

    @Test
    public void addingFromAGroupIsCheckedAndApplicationsAreAnswered() {
        String amy = register("amy_g");
        String ben = register("ben_g");
        String cat = register("cat_g");
        String dan = register("dan_g");
        String group = ImServer.createGroup(null, "Work", "项目组", amy, Collections.singletonList(ben));
        // cat and dan apply to become amy's friends, filling her new-friend list for the reject
        // and accept below.
        ImServer.addFriend(cat, amy, "你好");
        ImServer.addFriend(dan, amy, "你好");
        logIn("amy_g");

        Got<Boolean> allowed = new Got<>();
        // Adding from a group is allowed only for someone in that group: ben is a member, cat is
        // not.
        PriririxUIKitBridge.checkFriendFromGroup(ben, group, allowed.value());
        assertEquals(true, allowed.await());
        Got<Boolean> outsider = new Got<>();
        PriririxUIKitBridge.checkFriendFromGroup(cat, group, outsider.value());
        assertEquals("error: 对方不在该群中", outsider.await());

        // The group context is set before the request and reset to null right after, so later
        // requests are not sent as coming from this group.
        PriririxUIKitBridge.setGroupFriendContextGroupId(group);
        Got<Pair<Integer, String>> add = new Got<>();
        PriririxUIKitBridge.requestFriendViaBackend(ben, "", add.kit());
        assertEquals(Pair.create(ImServer.ADD_OK, "已添加对方为好友"), add.await());
        PriririxUIKitBridge.setGroupFriendContextGroupId(null);
        assertEquals(3, ImServer.checkFriend(amy, ben));

        // The new-friend page rejects Cat and accepts Dan (the kit accepts in IM first).
        Got<Void> reject = new Got<>();
        PriririxUIKitBridge.rejectFriendViaBackend(application(cat), reject.kit());
        reject.await();
        // Rejecting cat leaves dan's application as the only one left for amy.
        assertEquals(Collections.singletonList(dan), ImServer.friendApplications(amy));
        ImServer.addFriend(amy, dan, "");
        Got<Void> accept = new Got<>();
        PriririxUIKitBridge.acceptFriendViaBackend(application(dan), accept.kit());
        accept.await();
        assertEquals(3, ImServer.checkFriend(amy, dan));
    }

    private static FriendApplicationBean application(String from) {
        // Only the sender's user id is set; that is all the reject and accept calls here use from
        // the application.
        FriendApplicationBean bean = new FriendApplicationBean();
        bean.setUserId(from);
        return bean;
    }

    @Test
    public void peerTiersArriveInOneBatchAndPaintTheMarks() {
        register("amy_t");
        String ben = register("ben_t");
        String cat = register("cat_t");
        String dan = register("dan_t");
        MemberApiServer.setPriririxId(ben, "88888");
        MemberApiServer.setPriririxId(cat, "12222233");
        logIn("amy_t");

        TextView title = new TextView(RuntimeEnvironment.getApplication());
        // The first show paints the plain name; the tier reply later repaints it with the mark
        // prefixed and the colour 0xFF7A3FF2.
        PriririxIdentityTitle.show(title, "ben_t", false, ben);
        assertEquals("ben_t", title.getText().toString());
        waitFor(() -> title.getText().toString().equals("尊 ben_t"));
        assertEquals(0xFF7A3FF2, title.getCurrentTextColor());

        int[] done = new int[1];
        // cat appears twice in the list, and done is counted once for the whole request.
        PriririxIdentityTitle.requestPeerTiers(Arrays.asList(cat, dan, cat, ben), () -> done[0]++);
        waitFor(() -> done[0] == 1);
        assertEquals("normal", PriririxUIKitBridge.userTier(cat));
        PriririxIdentityTitle.show(title, "cat_t", false, cat);
        assertEquals("靓 cat_t", title.getText().toString());
        PriririxIdentityTitle.show(title, "dan_t", false, dan);
        // dan has no Priririx id set, so his name stays plain and black.
        assertEquals("dan_t", title.getText().toString());
        assertEquals(Color.BLACK, title.getCurrentTextColor());
        // With the flag true the name is painted red with no tier mark, even though ben has a
        // premium tier.
        PriririxIdentityTitle.show(title, "ben_t", true, ben);
        assertEquals("ben_t", title.getText().toString());
        assertEquals(Color.RED, title.getCurrentTextColor());

        // Signed out nothing is fetched, and the caller still hears that the request is done.
        restart();
        // Signed out, the callback runs before requestPeerTiers returns, which is why the count is
        // checked without waiting.
        PriririxIdentityTitle.requestPeerTiers(Arrays.asList("u_nobody"), () -> done[0]++);
        assertEquals(2, done[0]);
    }

    @Test
    public void shadowMapFollowsTheFriendListAndInvitesUseShadows() {
        String dan = register("dan_v");   // made before two-identity mode: no shadow account
        MemberApiServer.setTwoIdentityMode(true);
        String amy = register("amy_v");
        String ben = register("ben_v");
        String cat = register("cat_v");
        ImServer.makeFriends(amy, ben);
        ImServer.makeFriends(amy, dan);
        logIn("amy_v");
        FriendShadowManager shadows = FriendShadowManager.getInstance();
        // The map fills in after login, so the test polls until ben maps to "vs_" plus his id; the
        // reverse lookup is then checked too.
        waitFor(() -> shadows.shadowUserIdForRealFriendId(ben).equals("vs_" + ben));
        assertEquals(ben, shadows.realUserIdForShadow("vs_" + ben));

        ImServer.makeFriends(amy, cat);
        // A friendship made after login is also picked up, so the map follows changes to the
        // friend list.
        waitFor(() -> shadows.shadowUserIdForRealFriendId(cat).equals("vs_" + cat));

        String group = ImServer.createGroup(null, "Public", "私密群", amy, null);
        assertEquals("ok", invite(group, ben, cat));
        assertEquals(ImServer.ROLE_MEMBER, ImServer.memberRole(group, "vs_" + cat));
        // An invite that includes dan, who has no shadow account, fails as a whole with a message
        // asking him to log in again.
        assertEquals("部分好友缺少影子号映射，请对方重新登录后再邀请", invite(group, ben, dan));
    }

    private static Object invite(String group, String... realFriends) {
        Got<String> result = new Got<>();
        // Success reports "ok" and the failure callback delivers its message through onSuccess, so
        // both outcomes come back as plain strings.
        FriendShadowManager.getInstance().inviteRealFriendsToVipGroup(group, Arrays.asList(realFriends),
                () -> result.onSuccess("ok"), result::onSuccess);
        return result.await();
    }
}
