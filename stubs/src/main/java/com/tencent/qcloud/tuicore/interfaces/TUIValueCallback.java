// Stand-in for the UI kit's TUIValueCallback: result of a kit call with a value, plus null-safe static helpers.
package com.tencent.qcloud.tuicore.interfaces;

public abstract class TUIValueCallback<T> {

    public abstract void onSuccess(T value);

    public abstract void onError(int errorCode, String errorMessage);

    public static <T> void onSuccess(TUIValueCallback<T> callback, T value) {
        if (callback != null) {
            callback.onSuccess(value);
        }
    }

    public static void onError(TUIValueCallback<?> callback, int errorCode, String errorMessage) {
        if (callback != null) {
            callback.onError(errorCode, errorMessage);
        }
    }
}
