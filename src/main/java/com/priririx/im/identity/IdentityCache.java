/*
 * Persists two JSON maps as strings in app-private preferences: per current real user, group to
 * that user's shadow ID, and per group, IM user ID to real user ID. Each write parses the whole
 * string, changes one entry and saves it back. JSON or storage exceptions are swallowed, so
 * readers then get null. cacheShadowUserId also records the reverse pair, so getCachedRealUserId
 * can map the user's own shadow back to them.
 */
package com.priririx.im.identity;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.priririx.im.TIMAppService;
import com.priririx.im.bean.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/** 影子/真实用户映射缓存 */
public class IdentityCache {

    private static final String PREF = "priririx_identity_cache_v1";
    private static final String KEY_SHADOW = "shadow_by_group";   // real_user_id -> group -> shadow_user_id
    private static final String KEY_REAL = "real_by_group";      // group -> im_user_id -> real_user_id

    private static SharedPreferences prefs() {
        return TIMAppService.getAppContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    private static String realUserId() {
        return UserInfo.getInstance().getRealUserId();
    }

    /**
     * Reads under the current real user's entry, so the result follows the logged-in account. It
     * returns null when the group or user entry is missing.
     */
    public static String getCachedShadowUserId(String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return null;
        }
        try {
            String raw = prefs().getString(KEY_SHADOW, "{}");
            JSONObject root = new JSONObject(raw);
            JSONObject group = root.optJSONObject(realUserId());
            if (group == null) {
                return null;
            }
            return group.optString(groupId, null);
        } catch (Exception ignored) {
            return null;
        }
    }

    public static void cacheShadowUserId(String groupId, String shadowUserId) {
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(shadowUserId)) {
            return;
        }
        try {
            String raw = prefs().getString(KEY_SHADOW, "{}");
            JSONObject root = new JSONObject(raw);
            // Reusing the user's existing group map keeps other groups' entries. Example: adding
            // g2→vs_x to {"g1":"vs_a"} gives {"g1":"vs_a","g2":"vs_x"}.
            JSONObject group = root.optJSONObject(realUserId());
            if (group == null) {
                group = new JSONObject();
            }
            group.put(groupId, shadowUserId);
            root.put(realUserId(), group);
            prefs().edit().putString(KEY_SHADOW, root.toString()).apply();
            // 同时记录影子 im_user_id → 当前真实用户的反向映射
            cacheMemberReal(groupId, shadowUserId, realUserId());
        } catch (Exception ignored) {
        }
    }

    public static String getCachedRealUserId(String groupId, String imUserId) {
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(imUserId)) {
            return null;
        }
        // IDs without the vs_ prefix are returned unchanged without reading storage. Only shadow
        // IDs are looked up in the group's map.
        if (!imUserId.startsWith("vs_")) {
            return imUserId;
        }
        try {
            String raw = prefs().getString(KEY_REAL, "{}");
            JSONObject root = new JSONObject(raw);
            JSONObject group = root.optJSONObject(groupId);
            if (group == null) {
                return null;
            }
            return group.optString(imUserId, null);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * 写入一条群内 im_user_id → 真实用户 的映射。
     */
    public static void cacheMemberReal(String groupId, String imUserId, String realUserId) {
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(imUserId) || TextUtils.isEmpty(realUserId)) {
            return;
        }
        try {
            String raw = prefs().getString(KEY_REAL, "{}");
            JSONObject root = new JSONObject(raw);
            JSONObject group = root.optJSONObject(groupId);
            if (group == null) {
                group = new JSONObject();
            }
            // A later write for the same group and IM ID replaces the earlier real ID.
            group.put(imUserId, realUserId);
            root.put(groupId, group);
            prefs().edit().putString(KEY_REAL, root.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * 批量写入成员映射：items 每项含 im_user_id 与 real_user_id，
     * 写入 real_by_group，供 getCachedRealUserId 反查。
     */
    public static void cacheMemberMappings(String groupId, JSONArray items) {
        if (TextUtils.isEmpty(groupId) || items == null) {
            return;
        }
        try {
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                if (it == null) continue;
                String im = it.optString("im_user_id", "");
                String real = it.optString("real_user_id", "");
                if (TextUtils.isEmpty(im) || TextUtils.isEmpty(real)) continue;
                // Each valid item goes through cacheMemberReal, so the stored string is parsed and
                // saved once per item. Items lacking either ID are skipped.
                cacheMemberReal(groupId, im, real);
            }
        } catch (Exception ignored) {
        }
    }

    public static void clear() {
        // Removes both maps for all users and groups.
        prefs().edit().remove(KEY_SHADOW).remove(KEY_REAL).apply();
    }
}
