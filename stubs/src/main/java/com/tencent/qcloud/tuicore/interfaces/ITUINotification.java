// Stand-in for the UI kit's ITUINotification: receives events sent with TUICore.notifyEvent.
package com.tencent.qcloud.tuicore.interfaces;

import java.util.Map;

public interface ITUINotification {

    void onNotifyEvent(String key, String subKey, Map<String, Object> param);
}
