/*
 * Static helpers that pick which user identifier to display and which one to use when loading the
 * user's own profile, reading the UserInfo cache and the current login user.
 */
package com.priririx.im.profile;

import android.text.TextUtils;

import com.priririx.im.bean.UserInfo;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;
import com.tencent.qcloud.tuicore.TUILogin;

public final class ProfileDisplayHelper {

    private ProfileDisplayHelper() {
    }

    /**
     * 展示用 ID（PririRix 号优先）。
     */
    public static String getDisplayUserId(V2TIMUserFullInfo info) {
        // Fallback order is PririRix ID, real ID, SDK user ID, then login user; never returns
        // null.
        String priririxId = UserInfo.getInstance().getPriririxId();
        if (!TextUtils.isEmpty(priririxId)) {
            return priririxId;
        }
        String realId = UserInfo.getInstance().getRealUserId();
        if (!TextUtils.isEmpty(realId)) {
            return realId;
        }
        // The SDK user ID is only consulted when both cached IDs are empty, and a null info skips
        // it.
        if (info != null && !TextUtils.isEmpty(info.getUserID())) {
            return info.getUserID();
        }
        String login = TUILogin.getLoginUser();
        return login == null ? "" : login;
    }

    /**
     * 拉取自己资料时使用的 userId；登录账号以 vs_ 开头时使用真实 ID。
     */
    public static String getProfileQueryUserId() {
        String realId = UserInfo.getInstance().getRealUserId();
        String loginUser = TUILogin.getLoginUser();
        // A login ID starting with vs_ is swapped for the cached real ID, but only when a real ID
        // exists.
        if (!TextUtils.isEmpty(realId) && !TextUtils.isEmpty(loginUser) && loginUser.startsWith("vs_")) {
            return realId;
        }
        if (!TextUtils.isEmpty(loginUser)) {
            return loginUser;
        }
        // With no login user the real ID is used, and a null real ID becomes an empty string.
        return realId == null ? "" : realId;
    }
}
