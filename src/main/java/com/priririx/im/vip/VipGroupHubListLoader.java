/*
 * Builds the ordered list of VIP group conversations through a chain of asynchronous steps. It
 * collects group ids from VipGroupStore, waits for mergeJoinedVipGroups, and collects the ids
 * again. It then appends joined IM groups that look like VIP groups, fetches all group profiles in
 * one batch, and fetches conversations one at a time in id order. A group without a usable
 * conversation gets a placeholder built from its profile. Each failed request falls through to the
 * next step with less data, so the caller receives onSuccess with whatever was gathered.
 */
package com.priririx.im.vip;

import android.text.TextUtils;

import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMGroupInfo;
import com.tencent.imsdk.v2.V2TIMGroupInfoResult;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.qcloud.tuikit.tuiconversation.bean.ConversationInfo;
import com.tencent.qcloud.tuikit.tuiconversation.commonutil.ConversationUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * 从 IM 加载 VIP 群会话列表；取不到会话时用群资料构造占位会话，保持已知群的顺序。
 */
public final class VipGroupHubListLoader {

    /**
     * onSuccess gets the conversations in id order, or an empty list when no VIP group ids are
     * known.
     */
    public interface Callback {
        void onSuccess(List<ConversationInfo> conversations);

        void onError(String message);
    }

    private VipGroupHubListLoader() {}

    /**
     * The LinkedHashSet keeps the first position of each id and drops repeats. For example, a
     * store with [A, B] before the merge and [A, B, C] after it gives {A, B, C}, and joined groups
     * [D, B] then give {A, B, C, D}.
     */
    public static void load(Callback callback) {
        LinkedHashSet<String> orderedGroupIds = collectKnownGroupIds();
        VipGroupStore.getInstance().mergeJoinedVipGroups(() -> {
            orderedGroupIds.addAll(collectKnownGroupIds());
            mergeFromImJoinedGroups(orderedGroupIds, () -> resolveDisplayList(orderedGroupIds, callback));
        });
    }

    /**
     * Null entries and empty ids are skipped, so every id in the set is non-empty.
     */
    private static LinkedHashSet<String> collectKnownGroupIds() {
        LinkedHashSet<String> ordered = new LinkedHashSet<>();
        for (VipGroupStore.VipGroupEntry entry : VipGroupStore.getInstance().getVipGroups()) {
            if (entry != null && !TextUtils.isEmpty(entry.groupId)) {
                ordered.add(entry.groupId);
            }
        }
        return ordered;
    }

    /**
     * Each joined group that passes isVipGroupInfo is appended, and it is registered in the store
     * if the store does not know it yet. onDone runs on both success and error, so a failed
     * request still goes on with the ids already gathered.
     */
    private static void mergeFromImJoinedGroups(
            LinkedHashSet<String> orderedGroupIds,
            Runnable onDone) {
        V2TIMManager.getGroupManager().getJoinedGroupList(
                new V2TIMValueCallback<List<V2TIMGroupInfo>>() {
                    @Override
                    public void onSuccess(List<V2TIMGroupInfo> groups) {
                        if (groups != null) {
                            for (V2TIMGroupInfo group : groups) {
                                if (group == null || TextUtils.isEmpty(group.getGroupID())) {
                                    continue;
                                }
                                if (!isVipGroupInfo(group)) {
                                    continue;
                                }
                                orderedGroupIds.add(group.getGroupID());
                                if (!VipGroupStore.getInstance().isVipGroupId(group.getGroupID())) {
                                    VipGroupStore.getInstance().addMemberGroup(group.getGroupID());
                                }
                            }
                        }
                        if (onDone != null) {
                            onDone.run();
                        }
                    }

                    @Override
                    public void onError(int code, String desc) {
                        if (onDone != null) {
                            onDone.run();
                        }
                    }
                });
    }

    /**
     * A group counts as VIP if the store knows its id, or if its custom info holds a non-empty
     * value under the owner key; the content of that value is not checked.
     */
    private static boolean isVipGroupInfo(V2TIMGroupInfo group) {
        if (group == null) {
            return false;
        }
        if (VipGroupStore.getInstance().isVipGroupId(group.getGroupID())) {
            return true;
        }
        Map<String, byte[]> custom = group.getCustomInfo();
        if (custom == null) {
            return false;
        }
        byte[] owner = custom.get(VipGroupCustomFields.GROUP_KEY_OWNER_REAL);
        return owner != null && owner.length > 0;
    }

    /**
     * An empty set ends at once with an empty list and no request. Otherwise one batch profile
     * request is made; failed results are skipped, and on an overall error an empty map is used,
     * so every placeholder title falls back to its group id.
     */
    private static void resolveDisplayList(LinkedHashSet<String> orderedGroupIds, Callback callback) {
        if (orderedGroupIds.isEmpty()) {
            if (callback != null) {
                callback.onSuccess(new ArrayList<>());
            }
            return;
        }
        List<String> groupIds = new ArrayList<>(orderedGroupIds);
        V2TIMManager.getGroupManager().getGroupsInfo(groupIds,
                new V2TIMValueCallback<List<V2TIMGroupInfoResult>>() {
                    @Override
                    public void onSuccess(List<V2TIMGroupInfoResult> results) {
                        Map<String, V2TIMGroupInfo> groupInfoMap = new LinkedHashMap<>();
                        if (results != null) {
                            for (V2TIMGroupInfoResult result : results) {
                                if (result == null || result.getResultCode() != 0
                                        || result.getGroupInfo() == null) {
                                    continue;
                                }
                                V2TIMGroupInfo group = result.getGroupInfo();
                                if (!TextUtils.isEmpty(group.getGroupID())) {
                                    groupInfoMap.put(group.getGroupID(), group);
                                }
                            }
                        }
                        // groupIds is a snapshot of the set, so the order of the results follows
                        // the order of the ids.
                        loadConversationsSequentially(groupIds, 0, new ArrayList<>(), groupInfoMap,
                                callback);
                    }

                    @Override
                    public void onError(int code, String desc) {
                        loadConversationsSequentially(groupIds, 0, new ArrayList<>(),
                                new LinkedHashMap<>(), callback);
                    }
                });
    }

    /**
     * Only one conversation request is in flight at a time: the next one starts from the previous
     * request's callback, and the shared collected list grows along the chain. The chain finishes
     * when index reaches the number of ids.
     */
    private static void loadConversationsSequentially(
            List<String> groupIds,
            int index,
            List<ConversationInfo> collected,
            Map<String, V2TIMGroupInfo> groupInfoMap,
            Callback callback) {
        if (index >= groupIds.size()) {
            if (callback != null) {
                callback.onSuccess(collected);
            }
            return;
        }
        String groupId = groupIds.get(index);
        // The conversation id is the group id with a fixed prefix, so group G1 is looked up as
        // group_G1.
        String conversationId = "group_" + groupId;
        V2TIMManager.getConversationManager().getConversation(conversationId,
                new V2TIMValueCallback<V2TIMConversation>() {
                    @Override
                    public void onSuccess(V2TIMConversation conversation) {
                        ConversationInfo info = null;
                        if (conversation != null) {
                            List<V2TIMConversation> list = new ArrayList<>();
                            list.add(conversation);
                            List<ConversationInfo> converted =
                                    ConversationUtils.convertV2TIMConversationList(list);
                            if (converted != null && !converted.isEmpty()) {
                                info = converted.get(0);
                            }
                        }
                        // A null conversation, or a conversion that yields no item, is treated
                        // like an error, and a placeholder is built.
                        if (info == null) {
                            info = buildFallbackConversation(groupId, groupInfoMap.get(groupId));
                        }
                        if (info != null) {
                            collected.add(info);
                        }
                        loadConversationsSequentially(groupIds, index + 1, collected,
                                groupInfoMap, callback);
                    }

                    @Override
                    public void onError(int code, String desc) {
                        ConversationInfo info = buildFallbackConversation(groupId,
                                groupInfoMap.get(groupId));
                        if (info != null) {
                            collected.add(info);
                        }
                        loadConversationsSequentially(groupIds, index + 1, collected,
                                groupInfoMap, callback);
                    }
                });
    }

    /**
     * The placeholder uses the bare group id, without the conversation prefix. Its group type is
     * always public, and its title defaults to the id. A non-empty group name replaces the title,
     * and a non-empty face URL sets the icon. It returns null only for an empty id.
     */
    private static ConversationInfo buildFallbackConversation(String groupId,
            V2TIMGroupInfo groupInfo) {
        if (TextUtils.isEmpty(groupId)) {
            return null;
        }
        ConversationInfo info = new ConversationInfo();
        info.setId(groupId);
        info.setGroup(true);
        info.setGroupType(V2TIMManager.GROUP_TYPE_PUBLIC);
        info.setTitle(groupId);
        if (groupInfo != null) {
            if (!TextUtils.isEmpty(groupInfo.getGroupName())) {
                info.setTitle(groupInfo.getGroupName());
            }
            if (!TextUtils.isEmpty(groupInfo.getFaceUrl())) {
                info.setIconPath(groupInfo.getFaceUrl());
            }
        }
        return info;
    }

    /**
     * Returns an empty string for a null group, an empty key, missing custom info, or a missing or
     * empty value. Otherwise it decodes the stored bytes as UTF-8.
     */
    static String readGroupCustom(V2TIMGroupInfo group, String key) {
        if (group == null || TextUtils.isEmpty(key)) {
            return "";
        }
        Map<String, byte[]> custom = group.getCustomInfo();
        if (custom == null) {
            return "";
        }
        byte[] bytes = custom.get(key);
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
