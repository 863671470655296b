// Stand-in for the UI kit's TUIContactService: gives the contact module's pages the application context.
package com.tencent.qcloud.tuikit.tuicontact;

import android.content.Context;

import com.tencent.qcloud.tuicore.TUIConfig;

public final class TUIContactService {

    private TUIContactService() {
    }

    public static Context getAppContext() {
        return TUIConfig.getAppContext();
    }
}
