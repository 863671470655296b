/*
 * Resolves which user ID may be shown when a member's profile is opened inside a VIP group, and
 * reports it through one ResolveResult callback. The work is a chain of async SDK lookups: the
 * member's group profile first, then the viewer's own role. From there it tries, in order: the
 * member's "ql_real" field or the store's owned-member map (owner or admin viewers only), the
 * member's "ql_pub" field, the group's "ql_owner_real" field for the group owner, and finally the
 * friend-shadow map. Each found ID then goes through a friendship check that sets needAddFriend.
 * SDK errors become empty values or role 0, so a failure moves on to the next source instead of
 * stopping the chain.
 */
package com.priririx.im.vip;

import android.text.TextUtils;

import com.priririx.im.bean.UserInfo;
import com.priririx.im.identity.FriendShadowManager;
import com.priririx.im.identity.IdentityManager;
import com.tencent.imsdk.v2.V2TIMFriendCheckResult;
import com.tencent.imsdk.v2.V2TIMGroupInfo;
import com.tencent.imsdk.v2.V2TIMGroupInfoResult;
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * VIP 群内查看成员资料时解析真实 user_id。
 */
public final class VipGroupProfileResolver {

    /**
     * Shown when no real ID may be revealed; it is paired with an empty realUserId.
     */
    public static final String NO_PERMISSION_MSG = "无权限操作";

    /**
     * Receives null when the context is not a VIP group or an ID is missing, and a non-null
     * ResolveResult in every other case.
     */
    public interface ResolveCallback {
        void onResult(ResolveResult result);
    }

    public static class ResolveResult {
        /** 真实 user_id；无权限为空串 */
        public final String realUserId;
        /** true 表示双方目前不是好友，应展示「申请好友」 */
        public final boolean needAddFriend;
        /** 无权限等错误文案 */
        public final String message;

        /**
         * A null realUserId becomes "", so callers test for emptiness rather than null.
         */
        public ResolveResult(String realUserId, boolean needAddFriend, String message) {
            this.realUserId = realUserId != null ? realUserId : "";
            this.needAddFriend = needAddFriend;
            this.message = message;
        }
    }

    private VipGroupProfileResolver() {
    }

    /**
     * 在 VIP 群上下文中解析真实 user_id。
     * 非 VIP 群返回 null；非影子 ID（不以 vs_ 开头）原样返回。
     */
    public static void resolveRealUserIdInVipGroupContext(String memberUserId,
                                                           String activeGroupId,
                                                           ResolveCallback callback) {
        // Every outcome is delivered only through the callback, so without one there is nothing to
        // compute.
        if (callback == null) {
            return;
        }
        // An explicit group ID wins; otherwise the VIP context group is used, then the active
        // group.
        String groupId = !TextUtils.isEmpty(activeGroupId) ? activeGroupId : getVipContextGroupId();
        // A null result means "not a VIP context", which callers can tell apart from the
        // no-permission result.
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(memberUserId)
                || !VipGroupStore.getInstance().isVipGroupId(groupId)) {
            callback.onResult(null);
            return;
        }
        // IDs without the vs_ prefix are taken as already real and skip the friend check; for
        // example "u123" yields ("u123", false, null).
        if (!memberUserId.startsWith("vs_")) {
            callback.onResult(new ResolveResult(memberUserId, false, null));
            return;
        }
        // The steps are nested so that the member info, which may be null after an SDK error, and
        // the viewer's role are both in scope.
        fetchMemberProfile(groupId, memberUserId, memberFullInfo ->
                resolveMyRole(groupId, myRole -> {
                    // Only an owner or admin viewer may see the member's private real ID.
                    if (isOwnerOrAdminRole(myRole)) {
                        String realFromMember = readMemberCustom(memberFullInfo, "ql_real");
                        // The owned-member map is consulted only when the member's custom field is
                        // empty.
                        if (TextUtils.isEmpty(realFromMember)) {
                            realFromMember = VipGroupStore.getInstance()
                                    .ownedMemberRealId(groupId, memberUserId);
                        }
                        if (!TextUtils.isEmpty(realFromMember)) {
                            final String resolvedUid = realFromMember;
                            checkMutualFriend(resolvedUid, isFriend -> callback.onResult(
                                    new ResolveResult(resolvedUid, !isFriend, null)));
                            return;
                        }
                    }
                    // This branch does not depend on the viewer's role: owners and admins may
                    // expose a public ID. Null member info counts as role 0 and skips it.
                    if (isOwnerOrAdminRole(memberFullInfo != null ? memberFullInfo.getRole() : 0)) {
                        String pub = readMemberCustom(memberFullInfo, "ql_pub");
                        if (!TextUtils.isEmpty(pub)) {
                            checkMutualFriend(pub, isFriend -> callback.onResult(
                                    new ResolveResult(pub, !isFriend, null)));
                            return;
                        }
                        // 400：群主
                        if (memberFullInfo != null && memberFullInfo.getRole() == V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_ROLE_SUPER) {
                            // A group owner without "ql_pub" falls back to the group's
                            // "ql_owner_real" field; an empty value goes to the shadow map.
                            fetchGroupOwnerReal(groupId, ownerReal -> {
                                if (!TextUtils.isEmpty(ownerReal)) {
                                    checkMutualFriend(ownerReal, isFriend -> callback.onResult(
                                            new ResolveResult(ownerReal, !isFriend, null)));
                                } else {
                                    tryFriendShadowFallback(memberUserId, callback);
                                }
                            });
                            // The async branch handles both outcomes itself, so returning here
                            // keeps the shadow fallback below from running a second time.
                            return;
                        }
                    }
                    // Reached by ordinary members, by viewers without a usable private ID, and by
                    // admins without "ql_pub".
                    tryFriendShadowFallback(memberUserId, callback);
                }));
    }

    /**
     * Here the real ID is revealed only to someone who is already a friend. needAddFriend is
     * always false, so this path never offers a friend request.
     */
    private static void tryFriendShadowFallback(String memberUserId, ResolveCallback callback) {
        String realFromShadow = FriendShadowManager.getInstance().realUserIdForShadow(memberUserId);
        if (!TextUtils.isEmpty(realFromShadow)) {
            checkMutualFriend(realFromShadow, isFriend -> {
                if (isFriend) {
                    callback.onResult(new ResolveResult(realFromShadow, false, null));
                } else {
                    callback.onResult(new ResolveResult("", false, NO_PERMISSION_MSG));
                }
            });
            return;
        }
        callback.onResult(new ResolveResult("", false, NO_PERMISSION_MSG));
    }

    /**
     * Each of these one-method callbacks carries a single value from one async step to the next.
     */
    private interface MemberCallback {
        void onMember(V2TIMGroupMemberFullInfo info);
    }

    private interface RoleCallback {
        void onRole(int role);
    }

    private interface StringCallback {
        void onResult(String value);
    }

    private interface BoolCallback {
        void onResult(boolean value);
    }

    /**
     * The first entry of the result is used; an empty list or an SDK error gives null.
     */
    private static void fetchMemberProfile(String groupId, String memberUserId, MemberCallback callback) {
        V2TIMManager.getGroupManager().getGroupMembersInfo(groupId,
                Collections.singletonList(memberUserId),
                new V2TIMValueCallback<List<V2TIMGroupMemberFullInfo>>() {
                    @Override
                    public void onSuccess(List<V2TIMGroupMemberFullInfo> list) {
                        V2TIMGroupMemberFullInfo info = list != null && !list.isEmpty() ? list.get(0) : null;
                        callback.onMember(info);
                    }

                    @Override
                    public void onError(int code, String desc) {
                        callback.onMember(null);
                    }
                });
    }

    /**
     * The viewer is looked up by the effective IM user ID. Role 0, returned when that ID is empty
     * or the lookup fails, fails isOwnerOrAdminRole.
     */
    private static void resolveMyRole(String groupId, RoleCallback callback) {
        String myId = IdentityManager.getInstance().getEffectiveImUserId();
        if (TextUtils.isEmpty(myId)) {
            callback.onRole(0);
            return;
        }
        V2TIMManager.getGroupManager().getGroupMembersInfo(groupId,
                Collections.singletonList(myId),
                new V2TIMValueCallback<List<V2TIMGroupMemberFullInfo>>() {
                    @Override
                    public void onSuccess(List<V2TIMGroupMemberFullInfo> list) {
                        int role = 0;
                        if (list != null && !list.isEmpty() && list.get(0) != null) {
                            role = list.get(0).getRole();
                        }
                        callback.onRole(role);
                    }

                    @Override
                    public void onError(int code, String desc) {
                        callback.onRole(0);
                    }
                });
    }

    /**
     * Only the first group result is read. An error, an empty list or a missing field gives "",
     * which callers treat as not found.
     */
    private static void fetchGroupOwnerReal(String groupId, StringCallback callback) {
        V2TIMManager.getGroupManager().getGroupsInfo(Collections.singletonList(groupId),
                new V2TIMValueCallback<List<V2TIMGroupInfoResult>>() {
                    @Override
                    public void onSuccess(List<V2TIMGroupInfoResult> list) {
                        String value = "";
                        if (list != null && !list.isEmpty()) {
                            V2TIMGroupInfo groupInfo = list.get(0).getGroupInfo();
                            if (groupInfo != null) {
                                value = readGroupCustom(groupInfo, "ql_owner_real");
                            }
                        }
                        callback.onResult(value);
                    }

                    @Override
                    public void onError(int code, String desc) {
                        callback.onResult("");
                    }
                });
    }

    /**
     * An empty ID is reported as not a friend, which makes the main path set needAddFriend to
     * true.
     */
    private static void checkMutualFriend(String userId, BoolCallback callback) {
        if (TextUtils.isEmpty(userId)) {
            callback.onResult(false);
            return;
        }
        // Under the shadow login checkFriend sees the shadow account's friends, never the real
        // ones; the friend map, read from the real login's friend list, tells those instead.
        if (UserInfo.getInstance().isShadowIdentity()) {
            callback.onResult(!TextUtils.isEmpty(FriendShadowManager.getInstance().shadowUserIdForRealFriendId(userId)));
            return;
        }
        // 检查类型 2：双向好友；结果类型 3：互为好友
        V2TIMManager.getFriendshipManager().checkFriend(
                Collections.singletonList(userId),
                2,
                new V2TIMValueCallback<List<V2TIMFriendCheckResult>>() {
                    @Override
                    public void onSuccess(List<V2TIMFriendCheckResult> resultList) {
                        // A missing entry, any other result type, or an SDK error counts as not a
                        // friend.
                        boolean friend = false;
                        if (resultList != null && !resultList.isEmpty() && resultList.get(0) != null) {
                            friend = resultList.get(0).getResultType() == 3;
                        }
                        callback.onResult(friend);
                    }

                    @Override
                    public void onError(int code, String desc) {
                        callback.onResult(false);
                    }
                });
    }

    /**
     * Returns "" for a null info or key, a missing map, or a missing or zero-length value;
     * otherwise it decodes the bytes as UTF-8.
     */
    private static String readMemberCustom(V2TIMGroupMemberFullInfo info, String key) {
        if (info == null || TextUtils.isEmpty(key)) {
            return "";
        }
        Map<String, byte[]> custom = info.getCustomInfo();
        if (custom == null) {
            return "";
        }
        byte[] bytes = custom.get(key);
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Same rules as readMemberCustom, applied to the group's own custom info.
     */
    private static String readGroupCustom(V2TIMGroupInfo info, String key) {
        if (info == null || TextUtils.isEmpty(key)) {
            return "";
        }
        Map<String, byte[]> custom = info.getCustomInfo();
        if (custom == null) {
            return "";
        }
        byte[] bytes = custom.get(key);
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * May return an empty value; the resolver then treats the request as outside a VIP group.
     */
    private static String getVipContextGroupId() {
        UserInfo userInfo = UserInfo.getInstance();
        String vipContext = userInfo.getVipContextGroupId();
        if (!TextUtils.isEmpty(vipContext)) {
            return vipContext;
        }
        return userInfo.getActiveGroupId();
    }

    /** 400：群主，300：管理员 */
    private static boolean isOwnerOrAdminRole(int role) {
        // Any other role, including the 0 used for "unknown", returns false.
        return role == V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_ROLE_SUPER
                || role == V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_ROLE_ADMIN;
    }
}
