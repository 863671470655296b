package com.priririx.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.priririx.im.api.APIService;
import com.priririx.im.bean.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import standin.api.MemberApiServer;
import standin.im.ImServer;

/** APIService's calls that no screen uses yet, against the member-API stand-in. */
public class ApiServiceCallsTest extends AppTest {

    private static final APIService API = APIService.getInstance();

    private static final class Member {
        String userId, token, pid;
    }

    /** Registers through APIService; the session is then the current one, as after a login. */
    private static Member member(String account) {
        Got<String> got = new Got<>();
        API.registerWithPassword(account, PASSWORD, got);
        Member m = new Member();
        m.userId = (String) got.await();
        m.token = got.token;
        assertNotNull(m.userId, m.token);
        m.pid = UserInfo.getInstance().getPriririxId();
        actAs(m);
        return m;
    }

    private static void actAs(Member m) {
        UserInfo.getInstance().setUserId(m.userId);
        UserInfo.getInstance().setToken(m.token);
    }

    private static String login(String account, String password) {
        Got<String> got = new Got<>();
        API.loginWithPassword(account, password, got);
        return (String) got.await();
    }

    /** Asks for a mailed code; returns the request id. */
    private static String emailCode(String email) {
        Got<String> requestId = new Got<>();
        API.sendVerificationCode(email, "zh", requestId);
        return (String) requestId.await();
    }

    @Test
    public void passwordChangeAndResetAndEmailBinding() {
        Member erin = member("erin05");
        Got<String> wrongOld = new Got<>(), changed = new Got<>();
        API.changePassword("not-my-password", "newpass1", erin.token, wrongOld);
        assertEquals("error: 原密码错误", wrongOld.await());
        API.changePassword(PASSWORD, "newpass1", erin.token, changed);
        assertEquals("密码修改成功", changed.await());
        assertEquals(erin.userId, login("erin05", "newpass1"));

        String bindId = emailCode("erin@example.com");
        String code = MemberApiServer.lastCode("erin@example.com");
        Got<String> badCode = new Got<>(), bound = new Got<>();
        API.bindEmail(erin.userId, "erin@example.com", code.equals("111111") ? "222222" : "111111", bindId, badCode);
        assertEquals("error: 验证码错误", badCode.await());
        API.bindEmail(erin.userId, "erin@example.com", code, bindId, bound);
        assertEquals("邮箱绑定成功", bound.await());
        assertEquals(erin.userId, login("erin@example.com", "newpass1"));

        Got<String> unknown = new Got<>(), reset = new Got<>();
        API.resetPassword("nobody@example.com", "123456", bindId, "reset123", unknown);
        assertEquals("error: 该邮箱未绑定账号", unknown.await());
        String resetId = emailCode("erin@example.com");
        API.resetPassword("erin@example.com", MemberApiServer.lastCode("erin@example.com"), resetId, "reset123", reset);
        assertEquals("密码重置成功", reset.await());
        assertEquals(erin.userId, login("erin05", "reset123"));
        assertEquals("error: 账号或密码错误", login("erin05", "newpass1"));
    }

    @Test
    public void reportsWorkGroupsAndPrivateGroupList() {
        Got<String> report = new Got<>(), empty = new Got<>();
        API.report("{\"type\":\"user\",\"target_id\":\"u1\",\"reason\":\"骚扰\"}", report);
        assertEquals("举报已提交", report.await());
        API.report("{}", empty);
        assertEquals("error: 举报内容不能为空", empty.await());

        Member fay = member("fay06");
        ImServer.createAccount("peer06", "小李");
        Got<String> noName = new Got<>(), work = new Got<>();
        API.createWorkGroup(fay.userId, " ", null, null, null, null, null, noName);
        assertEquals("error: 请输入群名称", noName.await());
        API.createWorkGroup(fay.userId, "项目组", "每周例会", null, null, 200, Collections.singletonList("peer06"), work);
        String workId = (String) work.await();
        assertEquals("项目组", ImServer.group(workId).name);
        assertTrue(ImServer.group(workId).members.containsKey("peer06"));

        String vipId = ImServer.createGroup(null, "Work", "私密群", fay.userId, Collections.emptyList());
        MemberApiServer.putVipGroup(vipId, fay.userId, true, 1, "2099-12-31 00:00:00");
        Got<JSONArray> all = new Got<>(), others = new Got<>(), stranger = new Got<>();
        API.fetchPrivateGroupsCreatedList(fay.userId, null, all);
        JSONArray list = (JSONArray) all.await();
        JSONObject only = list.optJSONObject(0);
        assertEquals(1, list.length());
        assertEquals(vipId, only.optString("group_id"));
        assertTrue(only.optBoolean("is_owner"));
        API.fetchPrivateGroupsCreatedList(fay.userId, Arrays.asList(workId, ""), others);
        assertEquals(0, ((JSONArray) others.await()).length());
        API.fetchPrivateGroupsCreatedList("u000000000", null, stranger);
        assertEquals("error: 用户不存在", stranger.await());
    }

    @Test
    public void friendRequestsAcceptanceAndSearchPrivacy() throws Exception {
        Member gus = member("gus07");
        Member hal = member("hal07");
        Member ivy = member("ivy07");
        ImServer.addFriend(hal.userId, gus.userId, "我是阿哈");
        ImServer.addFriend(ivy.userId, gus.userId, "");
        actAs(gus);

        Got<JSONArray> incoming = new Got<>(), notMine = new Got<>();
        API.fetchIncomingFriendRequests(gus.userId, incoming);
        JSONArray requests = (JSONArray) incoming.await();
        assertEquals(2, requests.length());
        assertEquals("pending", requests.getJSONObject(0).getString("status"));
        API.fetchIncomingFriendRequests(hal.userId, notMine);
        assertEquals("error: 无权操作", notMine.await());

        Got<String> byPid = new Got<>(), byId = new Got<>(), again = new Got<>();
        API.acceptFriendViaBackend(gus.userId, hal.pid, null, byPid);
        assertEquals("已添加好友", byPid.await());
        API.acceptFriendViaBackend(gus.userId, null, ivy.userId, byId);
        assertEquals("已添加好友", byId.await());
        assertEquals(3, ImServer.checkFriend(gus.userId, hal.userId));
        assertEquals(3, ImServer.checkFriend(gus.userId, ivy.userId));
        API.acceptFriendViaBackend(gus.userId, hal.pid, null, again);
        assertEquals("error: 没有待处理的好友申请", again.await());

        Got<String> hide = new Got<>(), othersSetting = new Got<>();
        API.updatePriririxSearchPrivacy(gus.userId, false, hide);
        assertEquals("设置成功", hide.await());
        actAs(hal);
        Got<JSONObject> search = new Got<>();
        API.searchUserByPriririxId(hal.userId, gus.pid, search);
        assertNull(search.await()); // no error and no profile: gus is no longer found by his id
        API.updatePriririxSearchPrivacy(gus.userId, true, othersSetting);
        assertEquals("error: 无权操作", othersSetting.await());
    }
}
