/*
 * Persists in app-private preferences whether login chose a single IM identity. The flag reads as
 * true until saveFromLogin writes it.
 */
package com.priririx.im.identity;

import android.content.Context;
import android.content.SharedPreferences;

import com.priririx.im.TIMAppService;

/** 客户端身份模式 */
public final class AppMode {
    private static final String PREF = "priririx_app_mode_v1";
    private static final String KEY_SINGLE = "single_im_identity";

    private AppMode() {}

    private static SharedPreferences prefs() {
        return TIMAppService.getAppContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static void saveFromLogin(boolean singleIdentity) {
        // apply writes in the background, but later reads in this process see the new value at
        // once.
        prefs().edit().putBoolean(KEY_SINGLE, singleIdentity).apply();
    }

    public static boolean isSingleImIdentity() {
        return prefs().getBoolean(KEY_SINGLE, true);
    }
}
