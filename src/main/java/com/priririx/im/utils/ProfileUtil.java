/*
 * Shared account helpers. On logout, the current session is saved to the account store and the
 * in-memory user info is cleared; if an activity is given, the login screen is then started as a
 * fresh task and the caller is finished.
 */
package com.priririx.im.utils;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.priririx.im.account.AccountStore;
import com.priririx.im.bean.UserInfo;
import com.priririx.im.login.LoginForDevActivity;

/**
 * 公共方法类
 */
public class ProfileUtil {
    /**
     * 默认消息已读回执配置
     */
    public static final boolean DEFAULT_IS_OPEN_MESSAGE_READ_RECEIPT = false;

    public static void  onLogoutSuccess(Activity activity) {
        try {
            // Saving is best effort: any exception is swallowed so the logout and the redirect
            // still happen.
            AccountStore.upsertFromCurrentSession();
        } catch (Exception ignored) {
        }
        UserInfo.getInstance().cleanUserInfo();
        // With a null activity only the stored state is updated, and no navigation happens.
        if (activity != null) {
            Intent intent = new Intent(activity, LoginForDevActivity.class);
            intent.putExtra("logout", true);
            // NEW_TASK with CLEAR_TASK removes every existing activity, so Back cannot return to
            // the logged-in screens; the "logout" extra lets the login screen know why it was
            // opened.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    public static void setTestEntry(View view) {
    }
}
