// Stand-in for the UI kit's TUIConfig: holds the application context that the app sets at process start.
package com.tencent.qcloud.tuicore;

import android.content.Context;

public final class TUIConfig {

    private static volatile Context appContext;

    private TUIConfig() {
    }

    public static void setAppContext(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            appContext = app != null ? app : context;
        }
    }

    public static Context getAppContext() {
        return appContext;
    }
}
