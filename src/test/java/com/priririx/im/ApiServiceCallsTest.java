package com.priririx.im;

import static org.junit.Assert.assertEquals;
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

/** APIService's calls that no screen uses yet (job 27), against the member-API stand-in. */
public class ApiServiceCallsTest extends AppTest {

    private static final APIService API = APIService.getInstance();

    /** What a call's callback got: a value or an error message. */
    private static final class Answer<T> implements APIService.ApiCallback<T>, APIService.GroupCreateCallback {
        T value;
        String error;
        boolean done;

        @Override
        public void onSuccess(T result) {
            value = result;
            done = true;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onSuccess(String groupId, String message) {
            onSuccess((T) groupId);
        }

        @Override
        public void onError(String message) {
            error = message;
            done = true;
        }

        Answer<T> await() {
            waitFor(() -> done);
            return this;
        }
    }

    private static final class Member {
        String userId, token, pid;
    }

    /** Registers through APIService; the session is then the current one, as after a login. */
    private static Member register(String account) {
        Member m = new Member();
        API.registerWithPassword(account, "secret123", new APIService.LoginCallback() {
            @Override
            public void onSuccess(String userid, String userSig, String email, String token) {
                m.userId = userid;
                m.token = token;
                m.pid = UserInfo.getInstance().getPriririxId();
            }

            @Override
            public void onError(String errorMessage) {
                throw new AssertionError(errorMessage);
            }
        });
        waitFor(() -> m.token != null);
        actAs(m);
        return m;
    }

    private static void actAs(Member m) {
        UserInfo.getInstance().setUserId(m.userId);
        UserInfo.getInstance().setToken(m.token);
    }

    private static String login(String account, String password) {
        String[] out = new String[1];
        API.loginWithPassword(account, password, new APIService.LoginCallback() {
            @Override
            public void onSuccess(String userid, String userSig, String email, String token) {
                out[0] = userid;
            }

            @Override
            public void onError(String errorMessage) {
                out[0] = "error: " + errorMessage;
            }
        });
        waitFor(() -> out[0] != null);
        return out[0];
    }

    private static String emailCode(String email, Answer<String> requestId) {
        API.sendVerificationCode(email, "zh", requestId);
        requestId.await();
        return MemberApiServer.lastCode(email);
    }

    @Test
    public void passwordChangeAndResetAndEmailBinding() {
        Member erin = register("erin05");
        Answer<String> wrongOld = new Answer<>();
        API.changePassword("not-my-password", "newpass1", erin.token, wrongOld);
        assertEquals("原密码错误", wrongOld.await().error);
        Answer<String> changed = new Answer<>();
        API.changePassword("secret123", "newpass1", erin.token, changed);
        assertEquals("密码修改成功", changed.await().value);
        assertEquals(erin.userId, login("erin05", "newpass1"));

        Answer<String> bindId = new Answer<>();
        String code = emailCode("erin@example.com", bindId);
        Answer<String> badCode = new Answer<>();
        API.bindEmail(erin.userId, "erin@example.com", code.equals("111111") ? "222222" : "111111", bindId.value, badCode);
        assertEquals("验证码错误", badCode.await().error);
        Answer<String> bound = new Answer<>();
        API.bindEmail(erin.userId, "erin@example.com", code, bindId.value, bound);
        assertEquals("邮箱绑定成功", bound.await().value);
        assertEquals(erin.userId, login("erin@example.com", "newpass1"));

        Answer<String> unknown = new Answer<>();
        API.resetPassword("nobody@example.com", "123456", bindId.value, "reset123", unknown);
        assertEquals("该邮箱未绑定账号", unknown.await().error);
        Answer<String> resetId = new Answer<>();
        code = emailCode("erin@example.com", resetId);
        Answer<String> reset = new Answer<>();
        API.resetPassword("erin@example.com", code, resetId.value, "reset123", reset);
        assertEquals("密码重置成功", reset.await().value);
        assertEquals(erin.userId, login("erin05", "reset123"));
        assertEquals("error: 账号或密码错误", login("erin05", "newpass1"));
    }

    @Test
    public void reportsWorkGroupsAndPrivateGroupList() {
        Answer<String> report = new Answer<>();
        API.report("{\"type\":\"user\",\"target_id\":\"u1\",\"reason\":\"骚扰\"}", report);
        assertEquals("举报已提交", report.await().value);
        Answer<String> empty = new Answer<>();
        API.report("{}", empty);
        assertEquals("举报内容不能为空", empty.await().error);

        Member fay = register("fay06");
        ImServer.createAccount("peer06", "小李");
        Answer<String> noName = new Answer<>();
        API.createWorkGroup(fay.userId, " ", null, null, null, null, null, noName);
        assertEquals("请输入群名称", noName.await().error);
        Answer<String> work = new Answer<>();
        API.createWorkGroup(fay.userId, "项目组", "每周例会", null, null, 200, Collections.singletonList("peer06"), work);
        String workId = work.await().value;
        assertEquals("项目组", ImServer.group(workId).name);
        assertTrue(ImServer.group(workId).members.containsKey("peer06"));

        String vipId = ImServer.createGroup(null, "Work", "私密群", fay.userId, Collections.emptyList());
        MemberApiServer.putVipGroup(vipId, fay.userId, true, 1, "2099-12-31 00:00:00");
        Answer<JSONArray> all = new Answer<>();
        API.fetchPrivateGroupsCreatedList(fay.userId, null, all);
        JSONObject only = all.await().value.optJSONObject(0);
        assertEquals(1, all.value.length());
        assertEquals(vipId, only.optString("group_id"));
        assertTrue(only.optBoolean("is_owner"));
        Answer<JSONArray> others = new Answer<>();
        API.fetchPrivateGroupsCreatedList(fay.userId, Arrays.asList(workId, ""), others);
        assertEquals(0, others.await().value.length());
        Answer<JSONArray> stranger = new Answer<>();
        API.fetchPrivateGroupsCreatedList("u000000000", null, stranger);
        assertEquals("用户不存在", stranger.await().error);
    }

    @Test
    public void friendRequestsAcceptanceAndSearchPrivacy() throws Exception {
        Member gus = register("gus07");
        Member hal = register("hal07");
        Member ivy = register("ivy07");
        ImServer.addFriend(hal.userId, gus.userId, "我是阿哈");
        ImServer.addFriend(ivy.userId, gus.userId, "");
        actAs(gus);

        Answer<JSONArray> incoming = new Answer<>();
        API.fetchIncomingFriendRequests(gus.userId, incoming);
        assertEquals(2, incoming.await().value.length());
        assertEquals("pending", incoming.value.getJSONObject(0).getString("status"));
        Answer<JSONArray> notMine = new Answer<>();
        API.fetchIncomingFriendRequests(hal.userId, notMine);
        assertEquals("无权操作", notMine.await().error);

        Answer<String> byPid = new Answer<>();
        API.acceptFriendViaBackend(gus.userId, hal.pid, null, byPid);
        assertEquals("已添加好友", byPid.await().value);
        Answer<String> byId = new Answer<>();
        API.acceptFriendViaBackend(gus.userId, null, ivy.userId, byId);
        assertEquals("已添加好友", byId.await().value);
        assertEquals(3, ImServer.checkFriend(gus.userId, hal.userId));
        assertEquals(3, ImServer.checkFriend(gus.userId, ivy.userId));
        Answer<String> again = new Answer<>();
        API.acceptFriendViaBackend(gus.userId, hal.pid, null, again);
        assertEquals("没有待处理的好友申请", again.await().error);

        Answer<String> hide = new Answer<>();
        API.updatePriririxSearchPrivacy(gus.userId, false, hide);
        assertEquals("设置成功", hide.await().value);
        actAs(hal);
        Answer<JSONObject> search = new Answer<>();
        API.searchUserByPriririxId(hal.userId, gus.pid, search);
        assertNull(search.await().error);
        assertNull(search.value); // no profile: gus is no longer found by his id
        Answer<String> othersSetting = new Answer<>();
        API.updatePriririxSearchPrivacy(gus.userId, true, othersSetting);
        assertEquals("无权操作", othersSetting.await().error);
    }
}
