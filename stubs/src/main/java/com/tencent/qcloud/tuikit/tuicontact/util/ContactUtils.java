// Stand-in for the UI kit's ContactUtils: null-safe callback helpers of the contact module.
package com.tencent.qcloud.tuikit.tuicontact.util;

import com.tencent.qcloud.tuikit.timcommon.component.interfaces.IUIKitCallback;

public final class ContactUtils {

    private ContactUtils() {
    }

    public static <T> void callbackOnSuccess(IUIKitCallback<T> callback, T data) {
        if (callback != null) {
            callback.onSuccess(data);
        }
    }

    public static void callbackOnError(IUIKitCallback<?> callback, String module, int errCode, String errMsg) {
        if (callback != null) {
            callback.onError(module, errCode, errMsg);
        }
    }
}
