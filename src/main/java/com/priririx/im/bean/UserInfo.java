package com.priririx.im.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.priririx.im.TIMAppService;

/**
 * 当前登录会话。账号字段保存在 SharedPreferences 中，每个 setter 立即写入，所以冷启动时
 * getInstance() 已带有上次的会话（自动登录依赖它）。身份切换字段（影子账号、当前群）只在内存中，
 * 进程重启后回到真实身份。Public method names are read by reflection from PriririxUIKitBridge.
 */
public class UserInfo {
    private static final String PREF = "priririx_user_info_v1";
    private static UserInfo instance;

    private volatile String identityType = "real";
    private volatile String shadowImUserId = "";
    private volatile String shadowImUserSig = "";
    private volatile String activeGroupId = "";
    private volatile String vipContextGroupId = "";

    public static synchronized UserInfo getInstance() {
        if (instance == null) {
            instance = new UserInfo();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return TIMAppService.getAppContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    private String get(String key) {
        return prefs().getString(key, "");
    }

    private void put(String key, String value) {
        prefs().edit().putString(key, value == null ? "" : value).apply();
    }

    /** 保存到本地：setter 已逐项写入内存，commit() 把尚未落盘的写入同步写到磁盘 */
    public void setUserInfo(UserInfo info) {
        info.prefs().edit().commit();
    }

    /** 清除会话（内存与本地），之后 token 为空 */
    public void cleanUserInfo() {
        prefs().edit().clear().apply();
        clearShadowSession();
        vipContextGroupId = "";
    }

    public String getUserId() { return get("userId"); }
    public void setUserId(String userId) { put("userId", userId); }
    public String getUserSig() { return get("userSig"); }
    public void setUserSig(String userSig) { put("userSig", userSig); }
    public String getToken() { return get("token"); }
    public void setToken(String token) { put("token", token); }
    public String getEmail() { return get("email"); }
    public void setEmail(String email) { put("email", email); }
    public String getLoginAccount() { return get("loginAccount"); }
    public void setLoginAccount(String loginAccount) { put("loginAccount", loginAccount); }
    public String getName() { return get("name"); }
    public void setName(String name) { put("name", name); }
    public String getAvatar() { return get("avatar"); }
    public void setAvatar(String avatar) { put("avatar", avatar); }
    public String getPriririxId() { return get("priririxId"); }
    public void setPriririxId(String priririxId) { put("priririxId", priririxId); }
    public String getPriririxIdTier() { return get("priririxIdTier"); }
    public void setPriririxIdTier(String tier) { put("priririxIdTier", tier); }

    /** 真实账号 id（非 vs_）；未单独记录时回退到 userId，自动登录路径不经过 onLoginSuccess */
    public String getRealUserId() {
        String real = get("realUserId");
        return TextUtils.isEmpty(real) ? getUserId() : real;
    }

    public void setRealUserId(String realUserId) { put("realUserId", realUserId); }

    public boolean isAutoLogin() { return prefs().getBoolean("autoLogin", false); }
    public void setAutoLogin(boolean autoLogin) { prefs().edit().putBoolean("autoLogin", autoLogin).apply(); }
    public void setDebugLogin(boolean debugLogin) { prefs().edit().putBoolean("debugLogin", debugLogin).apply(); }
    public void setSearchableByPriririxId(boolean searchable) {
        prefs().edit().putBoolean("searchableByPriririxId", searchable).apply();
    }

    /** 本月剩余修改轻聊号次数，默认 3 */
    public int getPriririxIdChangesRemaining() { return prefs().getInt("priririxIdChangesRemaining", 3); }
    public void setPriririxIdChangesRemaining(int n) { prefs().edit().putInt("priririxIdChangesRemaining", n).apply(); }
    public int getMaxPriririxIdChangesPerMonth() { return prefs().getInt("maxPriririxIdChangesPerMonth", 3); }
    public void setMaxPriririxIdChangesPerMonth(int n) { prefs().edit().putInt("maxPriririxIdChangesPerMonth", n).apply(); }

    public void setIdentityType(String type) { identityType = type; }
    public boolean isShadowIdentity() { return "shadow".equals(identityType); }
    public String getActiveGroupId() { return activeGroupId; }
    public void setActiveGroupId(String groupId) { activeGroupId = groupId == null ? "" : groupId; }
    public String getVipContextGroupId() { return vipContextGroupId; }
    public void setVipContextGroupId(String groupId) { vipContextGroupId = groupId == null ? "" : groupId; }

    /** 进入影子身份；shadowSig 为 null 时保留已有的影子签名 */
    public void applyShadowSession(String shadowImUserId, String shadowSig, String activeGroupId, String vipContextGroupId) {
        identityType = "shadow";
        this.shadowImUserId = shadowImUserId == null ? "" : shadowImUserId;
        if (shadowSig != null) {
            shadowImUserSig = shadowSig;
        }
        setActiveGroupId(activeGroupId);
        setVipContextGroupId(vipContextGroupId);
    }

    /** 以真实账号登录成功：写入 id 与签名并清除影子会话 */
    public void commitRealImSession(String imUserId, String imUserSig) {
        setUserId(imUserId);
        setUserSig(imUserSig);
        clearShadowSession();
    }

    public void clearShadowSession() {
        identityType = "real";
        shadowImUserId = "";
        shadowImUserSig = "";
        activeGroupId = "";
    }

    public String getEffectiveImUserId() {
        return isShadowIdentity() && !TextUtils.isEmpty(shadowImUserId) ? shadowImUserId : getUserId();
    }

    public String getEffectiveImUserSig() {
        return isShadowIdentity() && !TextUtils.isEmpty(shadowImUserSig) ? shadowImUserSig : getUserSig();
    }
}
