package com.priririx.im.utils;

import com.tencent.qcloud.tuicore.TUILoginConfig;

public class TUIUtils {
    /** 每次 IM 登录使用的 TUILogin 配置 */
    public static TUILoginConfig getLoginConfig() {
        return new TUILoginConfig();
    }
}
