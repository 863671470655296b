package com.priririx.im.login;

import android.content.Context;

import com.tencent.qcloud.tuicore.TUILogin;
import com.tencent.qcloud.tuicore.TUILoginConfig;
import com.tencent.qcloud.tuicore.interfaces.TUICallback;

/** 所有 IM 登录（首次登录、自动登录、切换账号与身份）的统一入口 */
public class LoginWrapper {
    private static LoginWrapper instance;

    public static synchronized LoginWrapper getInstance() {
        if (instance == null) {
            instance = new LoginWrapper();
        }
        return instance;
    }

    public void loginIMSDK(Context context, int sdkAppId, String userId, String userSig,
                           TUILoginConfig config, TUICallback callback) {
        TUILogin.login(context.getApplicationContext(), sdkAppId, userId, userSig, config, callback);
    }
}
