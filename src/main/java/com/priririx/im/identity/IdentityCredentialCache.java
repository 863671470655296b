/*
 * Stores IM login signatures in app-private preferences: one entry per user ID, holding a JSON
 * object with optional real and shadow credentials, each stamped with its save time and lifetime.
 * saveFromLogin merges into the existing entry. The getters read only the current real user's
 * entry and return a credential only while it is younger than its lifetime minus one hour.
 */
package com.priririx.im.identity;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.priririx.im.TIMAppService;
import com.priririx.im.bean.UserInfo;

import org.json.JSONObject;

/**
 * 缓存登录返回的 UserSig / 影子 UserSig，按用户 ID 分键存储。
 */
public final class IdentityCredentialCache {

    private static final String PREF = "priririx_im_cred_cache_v1";
    private static final String KEY_REAL = "real_cred";
    private static final String KEY_SHADOW = "shadow_cred";
    /**
     * 60 × 24 × 3600 = 5,184,000 seconds.
     */
    public static final long DEFAULT_EXPIRE_SEC = 60L * 24 * 3600;
    /**
     * Subtracted from the lifetime so a credential counts as stale an hour before it expires.
     */
    private static final long REFRESH_SKEW_SEC = 3600;

    private IdentityCredentialCache() {}

    /** 登录后快照真实凭证（多账号独立键） */
    public static void snapshotRealCredFromSession(String realOrShadowId, String userSig) {
        if (!TextUtils.isEmpty(realOrShadowId) && !TextUtils.isEmpty(userSig)
                && !realOrShadowId.startsWith("vs_")) {
            saveFromLogin(realOrShadowId, userSig, null, null, DEFAULT_EXPIRE_SEC);
        }
    }

    private static SharedPreferences prefs() {
        return TIMAppService.getAppContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    private static String realUserId() {
        return UserInfo.getInstance().getRealUserId();
    }

    public static void saveFromLogin(String realOrShadowId, String userSig,
                                     String shadowUserId, String shadowSig,
                                     long expireSec) {
        if (TextUtils.isEmpty(realOrShadowId)) {
            return;
        }
        // A zero or negative lifetime falls back to the default.
        long expire = expireSec > 0 ? expireSec : DEFAULT_EXPIRE_SEC;
        try {
            String raw = prefs().getString(realOrShadowId, null);
            JSONObject root;
            if (!TextUtils.isEmpty(raw)) {
                root = new JSONObject(raw);
            } else {
                root = new JSONObject();
            }
            // Each part is replaced only when its inputs are present, so saving only a real
            // signature keeps an earlier shadow credential.
            if (!TextUtils.isEmpty(userSig)) {
                root.put(KEY_REAL, buildCred(realOrShadowId, userSig, expire));
            }
            if (!TextUtils.isEmpty(shadowUserId) && !TextUtils.isEmpty(shadowSig)) {
                root.put(KEY_SHADOW, buildCred(shadowUserId, shadowSig, expire));
            }
            prefs().edit().putString(realOrShadowId, root.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    private static JSONObject buildCred(String imUserId, String userSig, long expireSec)
            throws Exception {
        JSONObject cred = new JSONObject();
        cred.put("im_user_id", imUserId);
        cred.put("user_sig", userSig);
        // Seconds, to match the lifetime unit checked in isValid.
        cred.put("cached_at", System.currentTimeMillis() / 1000);
        cred.put("sig_expire_seconds", expireSec);
        return cred;
    }

    private static JSONObject getCred(String key) {
        try {
            // Keyed by the current real user ID, so credentials saved under any other ID are not
            // returned here.
            String raw = prefs().getString(realUserId(), null);
            if (TextUtils.isEmpty(raw)) {
                return null;
            }
            JSONObject root = new JSONObject(raw);
            JSONObject cred = root.optJSONObject(key);
            if (cred != null && isValid(cred)) {
                return cred;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private static boolean isValid(JSONObject cred) {
        if (cred == null) {
            return false;
        }
        String id = cred.optString("im_user_id", "");
        String sig = cred.optString("user_sig", "");
        long cachedAt = cred.optLong("cached_at", 0L);
        long expire = cred.optLong("sig_expire_seconds", DEFAULT_EXPIRE_SEC);
        // A missing ID, signature or save time makes the credential invalid.
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(sig) || cachedAt <= 0) {
            return false;
        }
        long now = System.currentTimeMillis() / 1000;
        // Example: the default lifetime gives 5,184,000 − 3,600 = 5,180,400 seconds. A lifetime of
        // 1,800 gives −1,800, which is raised to the 60-second floor.
        long refreshAfter = Math.max(expire - REFRESH_SKEW_SEC, 60L);
        return (now - cachedAt) < refreshAfter;
    }

    /** 影子登录凭证 */
    public static JSONObject getShadowCred() {
        return getCred(KEY_SHADOW);
    }

    /** 真实 IM 登录凭证 */
    public static JSONObject getRealCred() {
        return getCred(KEY_REAL);
    }

    public static void clear() {
        // Clears every user's credentials, not only the current user's.
        prefs().edit().clear().apply();
    }
}
