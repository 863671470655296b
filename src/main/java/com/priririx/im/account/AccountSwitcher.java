/*
 * Switches the app to another stored account. It logs out of the IM session, loads the target's
 * credentials into UserInfo, asks the server for a fresh IM signature, logs in with it and reopens
 * the main screen. switchTo starts this chain, and each later step runs from the previous step's
 * callback. The static switching flag blocks overlapping starts; it is cleared by finishSwitch or
 * by a 30-second timeout posted on the main thread. switchSeq lets each callback tell whether it
 * belongs to the latest switch.
 */
package com.priririx.im.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.priririx.im.TIMAppService;
import com.priririx.im.api.APIService;
import com.priririx.im.bean.UserInfo;
import com.priririx.im.config.AppConfig;
import com.priririx.im.identity.IdentityCredentialCache;
import com.priririx.im.identity.IdentityManager;
import com.priririx.im.login.LoginForDevActivity;
import com.priririx.im.login.LoginWrapper;
import com.priririx.im.main.MainActivity;
import com.priririx.im.utils.TUIUtils;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.qcloud.tuicore.TUILogin;
import com.tencent.qcloud.tuicore.interfaces.TUICallback;
import com.tencent.qcloud.tuicore.util.ToastUtil;

/**
 * 本地多账号切换：登出当前 IM → 换用目标账号凭证 → 刷新凭证 → 重新登录。
 */
public final class AccountSwitcher {

    private static final String TAG = "AccountSwitcher";
    /** IM SDKAppID */
    private static final int SDK_APP_ID = 0;
    /**
     * Set in switchTo and cleared by finishSwitch or SWITCH_TIMEOUT. While it is set, switchTo
     * only shows a toast.
     */
    private static boolean switching;
    /** Numbers the switches; a callback of an earlier switch than the latest does nothing. */
    private static int switchSeq;
    /**
     * Main-thread handler on which SWITCH_TIMEOUT is posted.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * 30,000 ms, or 30 seconds, between the start of a switch and the timeout reset.
     */
    private static final long SWITCH_TIMEOUT_MS = 30_000;
    /**
     * Only resets the flag and shows a toast. Pending logout, refresh or login callbacks can still
     * run afterwards, until another switch starts (switchSeq).
     */
    private static final Runnable SWITCH_TIMEOUT = () -> {
        if (switching) {
            Log.w(TAG, "switch timeout, reset flag");
            switching = false;
            ToastUtil.toastLongMessage("切换超时，请重试");
        }
    };

    private AccountSwitcher() {
    }

    public static boolean isSwitching() {
        return switching;
    }

    public static void switchTo(Activity activity, AccountRecord target) {
        if (activity == null || target == null || !target.isValid()) {
            ToastUtil.toastShortMessage("账号凭证无效，请重新登录");
            return;
        }
        if (switching) {
            ToastUtil.toastShortMessage("正在切换账号…");
            return;
        }
        // Compares accounts by real id, falling back to the session id when the real id is empty.
        String currentReal = UserInfo.getInstance().getRealUserId();
        if (TextUtils.isEmpty(currentReal)) {
            currentReal = UserInfo.getInstance().getUserId();
        }
        // A session counts only if it has a token and the IM login status is something other than
        // logged out.
        boolean hadSession = !TextUtils.isEmpty(UserInfo.getInstance().getToken())
                && V2TIMManager.getInstance().getLoginStatus() != V2TIMManager.V2TIM_STATUS_LOGOUT;
        if (hadSession && TextUtils.equals(currentReal, target.userId)) {
            // 已是当前账号且会话有效，直接结束当前页
            activity.finish();
            return;
        }
        switching = true;
        // Pre-increment: the first switch gets 1. Any later switch makes every callback that still
        // holds 1 return early.
        int seq = ++switchSeq;
        // Drops any timeout left from an earlier switch before posting the new one, so only one
        // timeout is pending.
        MAIN.removeCallbacks(SWITCH_TIMEOUT);
        MAIN.postDelayed(SWITCH_TIMEOUT, SWITCH_TIMEOUT_MS);
        if (hadSession) {
            // Saves the outgoing account's sig, token and profile before applyAndLogin clears
            // UserInfo.
            AccountStore.upsertFromCurrentSession();
        }
        Context app = activity.getApplicationContext();

        // Logout errors are only logged. Both outcomes continue to applyAndLogin.
        TUILogin.logout(new TUICallback() {
            @Override
            public void onSuccess() {
                applyAndLogin(activity, app, target, seq);
            }

            @Override
            public void onError(int code, String desc) {
                Log.w(TAG, "logout before switch: " + code + " " + desc);
                applyAndLogin(activity, app, target, seq);
            }
        });
    }

    private static void applyAndLogin(Activity activity, Context app, AccountRecord target, int seq) {
        // A newer switch has started, so this logout result is ignored.
        if (seq != switchSeq) {
            return;
        }
        try {
            // Clears the cached identity credentials and the previous user's fields so that the
            // setters below start from a cleared UserInfo.
            IdentityCredentialCache.clear();
            UserInfo.getInstance().cleanUserInfo();
            UserInfo ui = UserInfo.getInstance();
            ui.setUserId(target.userId);
            ui.setUserSig(target.userSig);
            ui.setToken(target.token);
            ui.setEmail(target.email != null ? target.email : "");
            ui.setLoginAccount(target.loginAccount != null ? target.loginAccount : "");
            ui.setName(target.name != null ? target.name : "");
            ui.setAvatar(target.avatar != null ? target.avatar : "");
            ui.setAutoLogin(true);
            ui.setDebugLogin(false);
            // Moves the target to the front of the stored list before the refresh, still with its
            // old credentials.
            AccountStore.upsert(target);

            // Sets the shared app id and initializes the service with it before the login.
            AppConfig.DEMO_SDK_APPID = SDK_APP_ID;
            TIMAppService.getInstance().initBeforeLogin(SDK_APP_ID);

            // The switch goes on only after the server returns a new sig and token. The email the
            // server returns is not used.
            APIService.getInstance().refreshImSig(target.userId, new APIService.LoginCallback() {
                @Override
                public void onSuccess(String userId, String userSig, String email, String token) {
                    if (seq != switchSeq) {
                        return;
                    }
                    // Both values are required: the sig for the IM login and the token for the
                    // stored record. The record is saved again with a new lastUsedAt.
                    if (!TextUtils.isEmpty(userSig) && !TextUtils.isEmpty(token)) {
                        target.token = token;
                        target.userSig = userSig;
                        target.lastUsedAt = System.currentTimeMillis();
                        UserInfo.getInstance().setToken(token);
                        UserInfo.getInstance().setUserSig(userSig);
                        AccountStore.upsert(target);
                        doImLogin(activity, app, target, userSig, seq);
                        return;
                    }
                    onRefreshFailed("凭证无效，请重新登录");
                }

                @Override
                public void onError(String errorMessage) {
                    if (seq != switchSeq) {
                        return;
                    }
                    onRefreshFailed(errorMessage);
                }

                // Ends the switch and empties the stored sig and token, so this account can no
                // longer be switched to. It then restarts on the login screen in a cleared task,
                // prefilled with the login account when there is one.
                private void onRefreshFailed(String detail) {
                    finishSwitch(false);
                    Log.w(TAG, "refreshImSig required for switch failed: " + detail);
                    AccountStore.clearCredentials(target.userId);
                    ToastUtil.toastLongMessage("请重新登录该账号");
                    UserInfo.getInstance().cleanUserInfo();
                    Intent intent = new Intent(activity, LoginForDevActivity.class);
                    if (!TextUtils.isEmpty(target.loginAccount)) {
                        intent.putExtra("extra_prefill_account", target.loginAccount);
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                    activity.finish();
                }
            });
        } catch (Exception e) {
            finishSwitch(false);
            Log.e(TAG, "switch apply fail", e);
            ToastUtil.toastLongMessage("切换失败");
        }
    }

    private static void doImLogin(Activity activity, Context app, AccountRecord target, String userSig, int seq) {
        LoginWrapper.getInstance().loginIMSDK(app, SDK_APP_ID, target.userId, userSig,
                TUIUtils.getLoginConfig(), new TUICallback() {
                    @Override
                    public void onSuccess() {
                        if (seq != switchSeq) {
                            return;
                        }
                        // Clears the flag and the timeout before the follow-up work and the
                        // navigation.
                        finishSwitch(true);
                        // After the IM login, so its friend and group queries run as the new account.
                        IdentityManager.getInstance().onLoginSuccess(target.userId);
                        // Saves the record again from UserInfo now that the login has completed.
                        AccountStore.upsertFromCurrentSession();
                        // The push alias follows the account, as after a form login.
                        TIMAppService.getInstance().registerPushManually();
                        openMain(activity);
                    }

                    @Override
                    public void onError(int code, String desc) {
                        if (seq != switchSeq) {
                            return;
                        }
                        finishSwitch(false);
                        Log.e(TAG, "switch login fail: " + code + " " + desc);
                        ToastUtil.toastLongMessage("切换失败，请重新登录该账号");
                        // Unlike a failed refresh, this path keeps the stored credentials and does
                        // not prefill the account.
                        UserInfo.getInstance().cleanUserInfo();
                        Intent intent = new Intent(activity, LoginForDevActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                });
    }

    private static void finishSwitch(boolean success) {
        // Cancels the pending timeout so it cannot show its toast after the switch has finished.
        MAIN.removeCallbacks(SWITCH_TIMEOUT);
        switching = false;
        Log.i(TAG, "switch finished success=" + success);
    }

    private static void openMain(Activity activity) {
        // Finishes any existing main screen, then starts a new one in a cleared task, so no screen
        // of the previous account stays on the back stack.
        MainActivity.finishMainActivity();
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
