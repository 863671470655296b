/*
 * Hands group creation to an optional helper class found by reflection, so callers can skip their
 * own creation path when the helper takes it over.
 */
package com.tencent.qcloud.tuikit.tuicontact.classicui.util;

import android.app.Activity;

import com.tencent.qcloud.tuikit.timcommon.component.interfaces.IUIKitCallback;
import com.tencent.qcloud.tuikit.tuicontact.bean.GroupInfo;

import java.lang.reflect.Method;

public final class GroupCreateProxy {
    private GroupCreateProxy() {
    }

    // Returns true when the optional helper, looked up by reflection, takes over group creation
    public static boolean interceptCreateGroupChat(Activity activity, GroupInfo params, IUIKitCallback<String> callback) {
        try {
            Class<?> helper = Class.forName("com.priririx.im.custom.GroupCreateActivationCodeHelper");
            Method m = helper.getMethod(
                    "interceptCreateGroupChat",
                    Activity.class,
                    GroupInfo.class,
                    IUIKitCallback.class);
            Object ok = m.invoke(null, activity, params, callback);
            // Only Boolean true counts as taken over. A null or other result returns false, and so
            // does any lookup or invocation failure, including an exception thrown by the helper.
            return ok instanceof Boolean && (Boolean) ok;
        } catch (Exception ignored) {
            return false;
        }
    }
}
