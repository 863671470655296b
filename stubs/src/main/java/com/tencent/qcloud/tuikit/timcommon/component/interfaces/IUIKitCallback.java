// Stand-in for the UI kit's IUIKitCallback: result of a kit call, with the failing module on error.
package com.tencent.qcloud.tuikit.timcommon.component.interfaces;

public abstract class IUIKitCallback<T> {

    public abstract void onSuccess(T data);

    public abstract void onError(String module, int errCode, String errMsg);
}
