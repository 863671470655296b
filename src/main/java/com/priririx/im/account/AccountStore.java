/*
 * Keeps at most eight account records as a single JSON array string in private SharedPreferences.
 * Every operation reads the whole array through list, which parses, filters and sorts it newest
 * first. The operation then edits that copy and writes the result back through save.
 * upsertFromCurrentSession builds a record from the in-memory UserInfo and fills its gaps from the
 * stored copy before calling upsert.
 */
package com.priririx.im.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.priririx.im.TIMAppService;
import com.priririx.im.bean.UserInfo;
import com.priririx.im.identity.IdentityManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

/**
 * 本地多账号存储（SharedPreferences）。
 */
public final class AccountStore {

    private static final String PREF = "priririx_accounts_v1";
    private static final String KEY_LIST = "accounts";
    /**
     * Upper bound on stored records. upsert removes entries from the end of the list beyond this
     * count.
     */
    private static final int MAX_ACCOUNTS = 8;

    private AccountStore() {
    }

    private static SharedPreferences prefs() {
        return TIMAppService.getAppContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static List<AccountRecord> list() {
        List<AccountRecord> result = new ArrayList<>();
        try {
            // A missing key parses as an empty array. An unparsable value falls into the catch and
            // yields an empty list.
            String raw = prefs().getString(KEY_LIST, "[]");
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                // Non-object elements come back null from optJSONObject and from fromJson, so they
                // are skipped. Entries with an empty id or the "vs_" prefix are dropped as well.
                AccountRecord r = AccountRecord.fromJson(arr.optJSONObject(i));
                if (r != null && !TextUtils.isEmpty(r.userId) && !r.userId.startsWith("vs_")) {
                    result.add(r);
                }
            }
        } catch (Exception ignored) {
        }
        // Sorts by descending lastUsedAt, so 200 comes before 100. Collections.sort is stable, so
        // ties keep their stored order.
        Collections.sort(result, (a, b) -> Long.compare(b.lastUsedAt, a.lastUsedAt));
        return result;
    }

    /**
     * Returns a freshly parsed record, or null for an empty id or no match. Changes to it are not
     * stored until it is passed to upsert.
     */
    public static AccountRecord find(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        for (AccountRecord r : list()) {
            if (userId.equals(r.userId)) {
                return r;
            }
        }
        return null;
    }

    /** 写入/更新账号快照并置于首位，超出上限的末尾账号被移除 */
    public static void upsert(AccountRecord record) {
        if (record == null || !record.isValid()) {
            return;
        }
        // A caller-supplied timestamp is kept; only 0 or a negative value is replaced with the
        // current time.
        if (record.lastUsedAt <= 0) {
            record.lastUsedAt = System.currentTimeMillis();
        }
        List<AccountRecord> list = list();
        List<AccountRecord> next = new ArrayList<>();
        // The record goes first in the saved array, and any stored copy with the same id is
        // dropped, so ids stay unique. With 8 stored records and a new id, the 9th entry (the last
        // of the old list) is removed.
        next.add(record);
        for (AccountRecord r : list) {
            if (!record.userId.equals(r.userId)) {
                next.add(r);
            }
        }
        while (next.size() > MAX_ACCOUNTS) {
            next.remove(next.size() - 1);
        }
        save(next);
    }

    /** 从当前内存会话同步到列表（真实账号）；非当前登录账号时不写入邮箱与登录账号 */
    public static void upsertFromCurrentSession() {
        UserInfo ui = UserInfo.getInstance();
        if (ui == null) {
            return;
        }
        String uid = ui.getUserId();
        // Prefers the real user id. It falls back to the session id when the real id is empty or
        // has the "vs_" prefix.
        String effectiveId = ui.getRealUserId();
        if (TextUtils.isEmpty(effectiveId) || effectiveId.startsWith("vs_")) {
            effectiveId = uid;
        }
        // When both ids are usable but differ, the identity manager is told about the session id,
        // and that id is used from then on.
        if (!TextUtils.isEmpty(effectiveId) && !effectiveId.startsWith("vs_")
                && !TextUtils.isEmpty(uid) && !uid.startsWith("vs_") && !effectiveId.equals(uid)) {
            IdentityManager.getInstance().onLoginSuccess(uid);
            effectiveId = uid;
        }
        if (TextUtils.isEmpty(effectiveId) || effectiveId.startsWith("vs_")) {
            return;
        }
        // 仅当当前登录的就是该真实账号时，才用内存中的邮箱与登录账号；缺失项由本地已存记录补全
        boolean sameAccount = !TextUtils.isEmpty(uid) && uid.equals(effectiveId);
        AccountRecord r = new AccountRecord();
        r.userId = effectiveId;
        r.userSig = ui.getUserSig();
        r.token = ui.getToken();
        r.name = ui.getName();
        r.avatar = ui.getAvatar();
        r.lastUsedAt = System.currentTimeMillis();
        // Read before building the record so that empty fields can be filled from the stored copy.
        AccountRecord prev = find(effectiveId);
        // When sameAccount is false, email and loginAccount stay null here. They then come only
        // from prev or from the fallback below.
        if (sameAccount) {
            r.email = ui.getEmail();
            r.loginAccount = ui.getLoginAccount();
        }
        if (prev != null) {
            if (TextUtils.isEmpty(r.name)) {
                r.name = prev.name;
            }
            if (TextUtils.isEmpty(r.avatar)) {
                r.avatar = prev.avatar;
            }
            if (TextUtils.isEmpty(r.email)) {
                r.email = prev.email;
            }
            if (TextUtils.isEmpty(r.loginAccount)) {
                r.loginAccount = prev.loginAccount;
            }
            if (TextUtils.isEmpty(r.userSig)) {
                r.userSig = prev.userSig;
            }
            if (TextUtils.isEmpty(r.token)) {
                r.token = prev.token;
            }
        }
        // Same fallback as fromJson: use the email, then the user id.
        if (TextUtils.isEmpty(r.loginAccount)) {
            if (!TextUtils.isEmpty(r.email)) {
                r.loginAccount = r.email;
            } else {
                r.loginAccount = r.userId;
            }
        }
        // If no sig or token exists in memory or in storage, the record is invalid and nothing is
        // written.
        if (r.isValid()) {
            upsert(r);
        }
    }

    /**
     * An empty name or avatar leaves the stored value unchanged. A record whose credentials were
     * cleared fails isValid, so upsert writes nothing for it.
     */
    public static void updateProfile(String userId, String name, String avatar) {
        AccountRecord r = find(userId);
        if (r == null) {
            return;
        }
        if (!TextUtils.isEmpty(name)) {
            r.name = name;
        }
        if (!TextUtils.isEmpty(avatar)) {
            r.avatar = avatar;
        }
        upsert(r);
    }

    public static void remove(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        List<AccountRecord> list = list();
        List<AccountRecord> next = new ArrayList<>();
        for (AccountRecord r : list) {
            if (!userId.equals(r.userId)) {
                next.add(r);
            }
        }
        // Always saves, even when no record matched.
        save(next);
    }

    /** 仅清除本地缓存的 sig/token，保留账号资料以便重新登录 */
    public static void clearCredentials(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        List<AccountRecord> list = list();
        boolean changed = false;
        List<AccountRecord> next = new ArrayList<>();
        for (AccountRecord r : list) {
            // The matching record keeps its profile but has an empty sig and token. It therefore
            // fails isValid, and switchTo rejects it.
            if (userId.equals(r.userId)) {
                changed = true;
                r.userSig = "";
                r.token = "";
            }
            if (!TextUtils.isEmpty(r.userId) && !r.userId.startsWith("vs_")) {
                next.add(r);
            }
        }
        // Storage is written only when the id was found.
        if (changed) {
            save(next);
        }
    }

    /** 是否存在除 excludeUserId 外的其他本地账号 */
    public static boolean hasOtherAccounts(String excludeUserId) {
        // A null or empty exclude id matches no stored id, so any stored account counts as another
        // account.
        for (AccountRecord r : list()) {
            if (!TextUtils.equals(excludeUserId, r.userId)) {
                return true;
            }
        }
        return false;
    }

    public static int count() {
        return list().size();
    }

    /**
     * Replaces the whole stored array. apply writes to disk asynchronously, but later reads
     * through SharedPreferences already see the new value.
     */
    private static void save(List<AccountRecord> list) {
        JSONArray arr = new JSONArray();
        for (AccountRecord r : list) {
            arr.put(r.toJson());
        }
        prefs().edit().putString(KEY_LIST, arr.toString()).apply();
    }
}
