/*
 * Holds one locally saved account's identity, credentials and profile, and converts it to and from
 * a JSON object so that a list of accounts can be stored as one string. Records read back never
 * have null strings. An empty login account is filled from the email, or else from the user id.
 */
package com.priririx.im.account;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 本地账号快照（持久化到 SharedPreferences）。
 */
public class AccountRecord {

    public String userId;
    public String userSig;
    public String token;
    public String email;
    public String loginAccount;
    public String name;
    public String avatar;
    /**
     * Milliseconds since the epoch. AccountStore.list sorts on it newest first, and 0 means unset.
     */
    public long lastUsedAt;

    /**
     * True only when the id, sig and token are all non-empty and the id does not start with "vs_".
     * upsert silently skips any record that fails this.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(userSig)
                && !TextUtils.isEmpty(token) && !userId.startsWith("vs_");
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        // Null fields are written as empty strings, so every key is present in the output.
        try {
            o.put("userId", userId == null ? "" : userId);
            o.put("userSig", userSig == null ? "" : userSig);
            o.put("token", token == null ? "" : token);
            o.put("email", email == null ? "" : email);
            o.put("loginAccount", loginAccount == null ? "" : loginAccount);
            o.put("name", name == null ? "" : name);
            o.put("avatar", avatar == null ? "" : avatar);
            o.put("lastUsedAt", lastUsedAt);
        } catch (Exception ignored) {
        }
        return o;
    }

    public static AccountRecord fromJson(JSONObject o) {
        if (o == null) {
            return null;
        }
        AccountRecord r = new AccountRecord();
        // A missing key reads as an empty string, and a missing lastUsedAt reads as 0.
        r.userId = o.optString("userId", "");
        r.userSig = o.optString("userSig", "");
        r.token = o.optString("token", "");
        r.email = o.optString("email", "");
        r.loginAccount = o.optString("loginAccount", "");
        r.name = o.optString("name", "");
        r.avatar = o.optString("avatar", "");
        r.lastUsedAt = o.optLong("lastUsedAt", 0);
        // Backfills records saved without a login account. For example, a record with only userId
        // "u1" and no email gets loginAccount "u1".
        if (TextUtils.isEmpty(r.loginAccount)) {
            if (!TextUtils.isEmpty(r.email)) {
                r.loginAccount = r.email;
            } else {
                r.loginAccount = r.userId;
            }
        }
        return r;
    }

    /** 显示名：优先登录账号，其次邮箱，最后 userId */
    public String displayName() {
        if (!TextUtils.isEmpty(loginAccount)) {
            return loginAccount;
        }
        if (!TextUtils.isEmpty(email)) {
            return email;
        }
        // Never returns null. If all three fields are empty, the result is an empty string.
        return userId == null ? "" : userId;
    }
}
