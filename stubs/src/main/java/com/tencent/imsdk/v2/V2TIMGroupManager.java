// Stand-in for the IM SDK's V2TIMGroupManager: groups and members in standin.im.ImServer, seen by the logged-in user.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.List;

import standin.im.ImServer;

public class V2TIMGroupManager {
    static final V2TIMGroupManager INSTANCE = new V2TIMGroupManager();

    static final int ERR_NO_GROUP = 10010;
    static final int ERR_NOT_MEMBER = 10007;
    static final int ERR_FORBIDDEN = 10014;
    private static final int PAGE = 100;

    V2TIMGroupManager() {
    }

    public void getJoinedGroupList(V2TIMValueCallback<List<V2TIMGroupInfo>> callback) {
        String me = V2TIMManager.getInstance().getLoginUser();
        if (me == null) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        List<V2TIMGroupInfo> out = new ArrayList<>();
        for (ImServer.Group g : ImServer.joinedGroups(me)) {
            out.add(new V2TIMGroupInfo(g, me));
        }
        V2TIMManager.ok(callback, out);
    }

    /** One result per id: code 0 with the info, or ERR_NO_GROUP with no info for an unknown group. */
    public void getGroupsInfo(List<String> groupIDList, V2TIMValueCallback<List<V2TIMGroupInfoResult>> callback) {
        String me = V2TIMManager.getInstance().getLoginUser();
        if (me == null) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        List<V2TIMGroupInfoResult> out = new ArrayList<>();
        if (groupIDList != null) {
            for (String id : groupIDList) {
                ImServer.Group g = ImServer.group(id);
                out.add(g == null ? new V2TIMGroupInfoResult(ERR_NO_GROUP, null)
                        : new V2TIMGroupInfoResult(0, new V2TIMGroupInfo(g, me)));
            }
        }
        V2TIMManager.ok(callback, out);
    }

    /** The listed members of a group the logged-in user belongs to; ids that are not members are left out. */
    public void getGroupMembersInfo(String groupID, List<String> memberList,
                                    V2TIMValueCallback<List<V2TIMGroupMemberFullInfo>> callback) {
        ImServer.Group g = readableGroup(groupID, callback);
        if (g == null) {
            return;
        }
        List<V2TIMGroupMemberFullInfo> out = new ArrayList<>();
        if (memberList != null) {
            for (String id : memberList) {
                ImServer.Member m = g.members.get(id);
                if (m != null) {
                    out.add(member(m));
                }
            }
        }
        V2TIMManager.ok(callback, out);
    }

    /** Pages of 100 members; filter 0 is everyone, any other value the members with that role. nextSeq 0 = last page. */
    public void getGroupMemberList(String groupID, int filter, long nextSeq,
                                   V2TIMValueCallback<V2TIMGroupMemberInfoResult> callback) {
        ImServer.Group g = readableGroup(groupID, callback);
        if (g == null) {
            return;
        }
        List<ImServer.Member> all = new ArrayList<>();
        for (ImServer.Member m : g.members.values()) {
            if (filter == V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_FILTER_ALL || m.role == filter) {
                all.add(m);
            }
        }
        int from = (int) Math.max(0, Math.min(nextSeq, all.size()));
        int to = Math.min(all.size(), from + PAGE);
        List<V2TIMGroupMemberFullInfo> page = new ArrayList<>();
        for (ImServer.Member m : all.subList(from, to)) {
            page.add(member(m));
        }
        V2TIMManager.ok(callback, new V2TIMGroupMemberInfoResult(to < all.size() ? to : 0, page));
    }

    /** A member invites users: each known user is added (SUCC, also when already in); an unknown one is FAIL. */
    public void inviteUserToGroup(String groupID, List<String> userList,
                                  V2TIMValueCallback<List<V2TIMGroupMemberOperationResult>> callback) {
        ImServer.Group g = readableGroup(groupID, callback);
        if (g == null) {
            return;
        }
        List<V2TIMGroupMemberOperationResult> out = new ArrayList<>();
        if (userList != null) {
            for (String id : userList) {
                boolean known = ImServer.hasAccount(id);
                if (known && ImServer.memberRole(groupID, id) == 0) {
                    ImServer.addGroupMember(groupID, id, ImServer.ROLE_MEMBER);
                }
                out.add(new V2TIMGroupMemberOperationResult(id, known
                        ? V2TIMGroupMemberOperationResult.OPERATION_RESULT_SUCC
                        : V2TIMGroupMemberOperationResult.OPERATION_RESULT_FAIL));
            }
        }
        V2TIMManager.ok(callback, out);
    }

    /** The group, when it exists and the logged-in user is a member; otherwise reports the error and returns null. */
    private ImServer.Group readableGroup(String groupID, V2TIMValueCallback<?> callback) {
        String me = V2TIMManager.getInstance().getLoginUser();
        if (me == null) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_NOT_LOGGED_IN, "not logged in");
            return null;
        }
        ImServer.Group g = ImServer.group(groupID);
        if (g == null) {
            V2TIMManager.fail(callback, ERR_NO_GROUP, "group not found: " + groupID);
            return null;
        }
        if (!g.members.containsKey(me)) {
            V2TIMManager.fail(callback, ERR_NOT_MEMBER, "not a member of the group");
            return null;
        }
        return g;
    }

    private static V2TIMGroupMemberFullInfo member(ImServer.Member m) {
        ImServer.User u = ImServer.user(m.userId);
        return new V2TIMGroupMemberFullInfo(m.userId, u == null ? null : u.nickname,
                u == null ? null : u.faceUrl, m.role, m.custom);
    }
}
