/*
 * Caches in SharedPreferences, per real user ID, a JSON document holding a "vip_groups" array and
 * an "owned_group_members" array. saveFromLogin writes the whole document for an account. Later
 * additions come from backend lists, group custom-info lookups and the joined-group list, and each
 * one appends a group entry only if that group ID is not stored yet. Every read re-parses the
 * stored string for the real user ID that UserInfo currently reports, so answers follow whoever is
 * logged in and no in-memory copy has to be kept in step. JSON and storage errors are swallowed
 * and read as empty lists or missing entries.
 */
package com.priririx.im.vip;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.priririx.im.TIMAppService;
import com.priririx.im.bean.UserInfo;
import com.priririx.im.identity.AppMode;
import com.tencent.imsdk.v2.V2TIMGroupInfo;
import com.tencent.imsdk.v2.V2TIMGroupInfoResult;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 本地缓存当前帐号所在的 VIP 群（群 ID、角色、VIP 状态），
 * 以及所拥有群中成员 IM ID 到真实 user_id 的映射；按真实 user_id 分别保存。
 */
public final class VipGroupStore {

    /**
     * Holds one string value per real user ID, each a serialized JSON root.
     */
    private static final String PREF = "priririx_vip_group_store_v1";
    /**
     * Holds no fields of its own; all state lives in preferences.
     */
    private static final VipGroupStore INSTANCE = new VipGroupStore();

    public static VipGroupStore getInstance() {
        return INSTANCE;
    }

    private VipGroupStore() {
    }

    /** 登录响应写入（按 realUserId 缓存） */
    public void saveFromLogin(String realUserId, JSONArray vipGroups, JSONArray ownedGroupMembers) {
        // An empty ID would have no key to store under, so nothing is written.
        if (TextUtils.isEmpty(realUserId)) {
            return;
        }
        // This replaces the account's whole document, dropping any group entries that were added
        // locally before. Null arrays are stored as empty arrays so readers find both keys.
        try {
            JSONObject root = new JSONObject();
            root.put("vip_groups", vipGroups != null ? vipGroups : new JSONArray());
            root.put("owned_group_members", ownedGroupMembers != null ? ownedGroupMembers : new JSONArray());
            prefs().edit().putString(realUserId, root.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears the data of every account in the file, not only the current one.
     */
    public void clear() {
        prefs().edit().clear().apply();
    }

    /**
     * vipEnabled defaults to true; isVipGroupUsable rejects an entry when it is false or when
     * vipStatus is 2.
     */
    public static class VipGroupEntry {
        public String groupId;
        public String role;
        public boolean vipEnabled = true;
        public int vipStatus;
        public String vipExpireTime;
    }

    public static class OwnedGroupMember {
        public String groupId;
        public String imUserId;
        public String realUserId;
    }

    /**
     * Builds a new list on each call. Non-object items and entries without group_id are skipped,
     * and a parse failure gives the entries read up to that point.
     */
    public List<VipGroupEntry> getVipGroups() {
        List<VipGroupEntry> list = new ArrayList<>();
        try {
            JSONObject root = loadRoot();
            if (root == null) {
                return list;
            }
            JSONArray arr = root.optJSONArray("vip_groups");
            if (arr == null) {
                return list;
            }
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                VipGroupEntry entry = parseVipGroup(item);
                if (!TextUtils.isEmpty(entry.groupId)) {
                    list.add(entry);
                }
            }
        } catch (Exception ignored) {
        }
        return list;
    }

    /**
     * An entry needs both group_id and im_user_id to be kept, while real_user_id may still be
     * empty.
     */
    public List<OwnedGroupMember> getOwnedGroupMembers() {
        List<OwnedGroupMember> list = new ArrayList<>();
        try {
            JSONObject root = loadRoot();
            if (root == null) {
                return list;
            }
            JSONArray arr = root.optJSONArray("owned_group_members");
            if (arr == null) {
                return list;
            }
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                OwnedGroupMember m = new OwnedGroupMember();
                m.groupId = item.optString("group_id", "");
                m.imUserId = item.optString("im_user_id", "");
                m.realUserId = item.optString("real_user_id", "");
                if (!TextUtils.isEmpty(m.groupId) && !TextUtils.isEmpty(m.imUserId)) {
                    list.add(m);
                }
            }
        } catch (Exception ignored) {
        }
        return list;
    }

    /**
     * Any usable entry with a matching ID is enough. A stored entry that is disabled or has status
     * 2 makes this return false.
     */
    public boolean isVipGroupId(String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return false;
        }
        for (VipGroupEntry e : getVipGroups()) {
            if (groupId.equals(e.groupId) && isVipGroupUsable(e)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The role is compared to "owner" ignoring case, and usability is not checked here.
     */
    public boolean isOwnerGroup(String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return false;
        }
        for (VipGroupEntry e : getVipGroups()) {
            if (groupId.equals(e.groupId) && "owner".equalsIgnoreCase(e.role)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first entry with this ID whether or not it is usable, or null if none is stored.
     */
    public VipGroupEntry getGroupEntry(String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return null;
        }
        for (VipGroupEntry e : getVipGroups()) {
            if (groupId.equals(e.groupId)) {
                return e;
            }
        }
        return null;
    }

    /**
     * 该群是否应使用影子映射；单 IM 身份模式下始终不使用。
     */
    public boolean shouldUseShadowForGroup(String groupId) {
        // Answers false before the store is read at all.
        if (AppMode.isSingleImIdentity()) {
            return false;
        }
        return isVipGroupId(groupId);
    }

    /**
     * The first entry matching both IDs wins. "" means not found, and the resolver then moves on
     * to other sources.
     */
    public String ownedMemberRealId(String groupId, String imUserId) {
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(imUserId)) {
            return "";
        }
        for (OwnedGroupMember m : getOwnedGroupMembers()) {
            if (groupId.equals(m.groupId) && imUserId.equals(m.imUserId)) {
                return m.realUserId != null ? m.realUserId : "";
            }
        }
        return "";
    }

    /**
     * Because addGroup skips IDs already stored, a group cached as "member" is not upgraded to
     * "owner" here.
     */
    public void addOwnerGroup(String groupId) {
        addGroup(groupId, "owner");
    }

    public void addMemberGroup(String groupId) {
        addGroup(groupId, "member");
    }

    /** 合并后端返回的群列表 */
    public void mergeBackendGroups(JSONArray groups) {
        // Items without group_id are skipped, and a missing is_owner flag counts as membership.
        if (groups == null) {
            return;
        }
        for (int i = 0; i < groups.length(); i++) {
            JSONObject item = groups.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String groupId = item.optString("group_id", "");
            if (TextUtils.isEmpty(groupId)) {
                continue;
            }
            boolean isOwner = item.optBoolean("is_owner", false);
            if (isOwner) {
                addOwnerGroup(groupId);
            } else {
                addMemberGroup(groupId);
            }
        }
    }

    /** 查群 customInfo 检测是否为 VIP 群，并写入本地缓存 */
    public void detectVipGroupAsync(String groupId, VipDetectCallback callback) {
        // An empty ID reports false without any lookup; a null callback is allowed throughout.
        if (TextUtils.isEmpty(groupId)) {
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }
        // A cached usable group is answered at once, before any callback-based lookup. An unusable
        // cached entry still triggers the lookup.
        if (isVipGroupId(groupId)) {
            if (callback != null) {
                callback.onResult(true);
            }
            return;
        }
        V2TIMManager.getGroupManager().getGroupsInfo(Collections.singletonList(groupId),
                new V2TIMValueCallback<List<V2TIMGroupInfoResult>>() {
                    @Override
                    public void onSuccess(List<V2TIMGroupInfoResult> list) {
                        boolean isVip = false;
                        // Only a per-group result code of 0 is trusted; any other code leaves
                        // isVip false.
                        if (list != null && !list.isEmpty() && list.get(0) != null
                                && list.get(0).getResultCode() == 0) {
                            V2TIMGroupInfo info = list.get(0).getGroupInfo();
                            if (info != null) {
                                String ownerReal = readGroupCustom(info, "ql_owner_real");
                                // A non-empty "ql_owner_real" is the VIP marker, and the group is
                                // cached with the "member" role.
                                if (!TextUtils.isEmpty(ownerReal)) {
                                    isVip = true;
                                    addMemberGroup(groupId);
                                }
                            }
                        }
                        if (callback != null) {
                            callback.onResult(isVip);
                        }
                    }

                    @Override
                    public void onError(int code, String desc) {
                        if (callback != null) {
                            callback.onResult(false);
                        }
                    }
                });
    }

    /**
     * onComplete runs after both success and error, so callers can always continue once the merge
     * finishes.
     */
    public void mergeJoinedVipGroups(Runnable onComplete) {
        V2TIMManager.getGroupManager().getJoinedGroupList(new V2TIMValueCallback<List<V2TIMGroupInfo>>() {
            @Override
            public void onSuccess(List<V2TIMGroupInfo> list) {
                if (list != null) {
                    for (V2TIMGroupInfo info : list) {
                        if (info == null) {
                            continue;
                        }
                        String groupId = info.getGroupID();
                        // Any group already stored, usable or not, is skipped and keeps its
                        // existing entry.
                        if (TextUtils.isEmpty(groupId) || hasGroupId(groupId)) {
                            continue;
                        }
                        String ownerReal = readGroupCustom(info, "ql_owner_real");
                        if (!TextUtils.isEmpty(ownerReal)) {
                            addMemberGroup(groupId);
                        }
                    }
                }
                if (onComplete != null) {
                    onComplete.run();
                }
            }

            @Override
            public void onError(int code, String desc) {
                if (onComplete != null) {
                    onComplete.run();
                }
            }
        });
    }

    public interface VipDetectCallback {
        void onResult(boolean isVipGroup);
    }

    /**
     * Unlike isVipGroupId, this ignores vip_enabled and vip_status.
     */
    private boolean hasGroupId(String groupId) {
        for (VipGroupEntry e : getVipGroups()) {
            if (groupId.equals(e.groupId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "" for a null info or key, a missing map or an empty value; otherwise it decodes the
     * bytes as UTF-8.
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
     * Loads the current account's root or starts an empty one, returns if the ID is already
     * stored, then appends an enabled status-0 entry. With no current real user ID, persistRoot
     * discards the result.
     */
    private void addGroup(String groupId, String role) {
        if (TextUtils.isEmpty(groupId)) {
            return;
        }
        try {
            JSONObject root = loadRoot();
            if (root == null) {
                root = new JSONObject();
            }
            JSONArray arr = root.optJSONArray("vip_groups");
            if (arr == null) {
                arr = new JSONArray();
            }
            for (int i = 0; i < arr.length(); i++) {
                JSONObject e = arr.optJSONObject(i);
                if (e != null && groupId.equals(e.optString("group_id", ""))) {
                    return;
                }
            }
            JSONObject g = new JSONObject();
            g.put("group_id", groupId);
            g.put("role", role);
            g.put("vip_enabled", true);
            g.put("vip_status", 0);
            arr.put(g);
            root.put("vip_groups", arr);
            persistRoot(root);
        } catch (Exception ignored) {
        }
    }

    /**
     * Example: enabled with status 2 gives false; enabled with status 0 or 1 gives true.
     */
    private static boolean isVipGroupUsable(VipGroupEntry e) {
        if (e == null) {
            return false;
        }
        if (!e.vipEnabled) {
            return false;
        }
        if (e.vipStatus == 2) {
            return false;
        }
        return true;
    }

    /**
     * Missing keys fall back to role "member", enabled true and status 0.
     */
    private static VipGroupEntry parseVipGroup(JSONObject item) {
        VipGroupEntry entry = new VipGroupEntry();
        entry.groupId = item.optString("group_id", "");
        entry.role = item.optString("role", "member");
        entry.vipEnabled = item.optBoolean("vip_enabled", true);
        entry.vipStatus = item.optInt("vip_status", 0);
        // isNull is true both for a missing key and for an explicit JSON null, and in either case
        // vipExpireTime stays null.
        if (!item.isNull("vip_expire_time")) {
            entry.vipExpireTime = item.optString("vip_expire_time", null);
        }
        return entry;
    }

    /**
     * Returns null when no real user ID is set, nothing is stored for it, or the stored text is
     * not valid JSON.
     */
    private JSONObject loadRoot() {
        try {
            String uid = UserInfo.getInstance().getRealUserId();
            if (TextUtils.isEmpty(uid)) {
                return null;
            }
            String raw = prefs().getString(uid, null);
            if (TextUtils.isEmpty(raw)) {
                return null;
            }
            return new JSONObject(raw);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes under the current real user ID and does nothing when that ID is empty or root is
     * null.
     */
    private void persistRoot(JSONObject root) {
        String uid = UserInfo.getInstance().getRealUserId();
        if (TextUtils.isEmpty(uid) || root == null) {
            return;
        }
        prefs().edit().putString(uid, root.toString()).apply();
    }

    /**
     * Uses the application context, so the same file is reached from any caller.
     */
    private static SharedPreferences prefs() {
        return TIMAppService.getAppContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
}
