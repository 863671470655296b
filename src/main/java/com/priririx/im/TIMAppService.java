package com.priririx.im;

import android.app.Application;
import android.content.Context;

import com.priririx.im.bean.UserInfo;
import com.priririx.im.custom.FriendProfileBlacklistExtensionObserver;
import com.priririx.im.custom.GroupQRCodeExtensionObserver;
import com.priririx.im.custom.VipChatAvatarHook;
import com.priririx.im.custom.VipGroupRenewExtensionObserver;
import com.priririx.im.utils.DemoLog;
import com.priririx.im.utils.TopActivityTracker;
import com.priririx.im.vip.PrivateHubContactExtensionObserver;
import com.tencent.qcloud.tuicore.TUIConfig;

import cn.jpush.android.api.JPushInterface;

/**
 * App-level service, set up by MyApplication at process start. It holds the application context
 * that the stores read, and installs the app's hooks into the UI kit before each IM login.
 */
public class TIMAppService {
    private static final String TAG = "TIMAppService";
    private static TIMAppService instance;
    private final PrivateHubContactExtensionObserver contactObserver = new PrivateHubContactExtensionObserver();
    public Context mContext;

    public static synchronized TIMAppService getInstance() {
        if (instance == null) {
            instance = new TIMAppService();
        }
        return instance;
    }

    public static Context getAppContext() {
        return getInstance().mContext;
    }

    public void init(Application application) {
        mContext = application;
        TUIConfig.setAppContext(application);
        TopActivityTracker.register(application);
    }

    /** 登录前接入 UI 组件的扩展点与聊天事件（重复调用无副作用） */
    public void initBeforeLogin(int sdkAppId) {
        DemoLog.i(TAG, "initBeforeLogin sdkAppId=" + sdkAppId);
        FriendProfileBlacklistExtensionObserver.getInstance().init();
        GroupQRCodeExtensionObserver.getInstance().init();
        VipGroupRenewExtensionObserver.getInstance().init();
        contactObserver.init(mContext);
        VipChatAvatarHook.installIfNeeded();
    }

    /** 登录成功后按用户 id 注册推送别名，结果回到 MyJPushMessageReceiver.onAliasOperatorResult */
    public void registerPushManually() {
        JPushInterface.setAlias(mContext, 1, UserInfo.getInstance().getUserId());
    }
}
