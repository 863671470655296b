/*
 * Stores a user font enlargement factor in private SharedPreferences and applies it to a Context's
 * fontScale. The exact scale key takes priority; without it the scale is derived from the level
 * key, which in turn falls back to the legacy enabled flag. setScale is the only writer of both
 * the scale and the flag, and setLevel and setEnabled both route through it. wrap reads the
 * resulting scale when it builds a Context.
 */
package com.tencent.qcloud.tuikit.timcommon.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

/**
 * 全局字体缩放：只放大不缩小，倍率限制在 1.0–1.4。
 * 可按档位（标准 / 大 / 特大）或精确倍数保存在 SharedPreferences 中。
 */
public final class FontScaleHelper {

    public static final String PREF = "priririx_elder_mode";
    public static final String KEY_ENABLED = "enabled"; // 旧版开关：无 level 记录且开启时视为特大档
    public static final String KEY_LEVEL = "level"; // 0=标准 1=大 2=特大
    public static final String KEY_SCALE = "scale"; // 精确缩放倍数（1.0–1.4）

    public static final int LEVEL_STANDARD = 0;
    public static final int LEVEL_LARGE = 1;
    public static final int LEVEL_EXTRA = 2;

    public static final float SCALE_MIN = 1.0f;
    public static final float SCALE_MAX = 1.4f;

    private FontScaleHelper() {}

    /**
     * A null context yields 1.0. A stored exact scale wins and is clamped on read too, so a value
     * written elsewhere, such as 2.0, still returns 1.4. Only when the scale key is absent is the
     * level converted; for example, level 1 gives 1.15.
     */
    public static float getScale(Context context) {
        if (context == null) {
            return SCALE_MIN;
        }
        SharedPreferences sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        if (sp.contains(KEY_SCALE)) {
            return clamp(sp.getFloat(KEY_SCALE, SCALE_MIN));
        }
        return scaleFor(getLevel(context)); // 无倍数记录时按档位换算
    }

    /** 直接设定缩放倍数（超出 1.0–1.4 时截断）。 */
    public static void setScale(Context context, float scale) {
        if (context == null) {
            return;
        }
        // Clamping before the write keeps the stored value within 1.0–1.4; for example, 0.8 is
        // saved as 1.0 and 2.0 as 1.4, and the enabled flag is computed from that clamped value.
        float clamped = clamp(scale);
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit()
                .putFloat(KEY_SCALE, clamped)
                // 倍率大于 1.01 视为已开启放大
                .putBoolean(KEY_ENABLED, clamped > SCALE_MIN + 0.01f)
                .apply();
    }

    public static boolean isEnabled(Context context) {
        // Derived from the effective scale rather than the stored flag, so it also reflects a
        // scale converted from a level; the 0.01 margin matches the tests in setScale and wrap.
        return getScale(context) > SCALE_MIN + 0.01f;
    }

    /** 开关：开=放大字体（倍率 1.3），关=回到标准（1.0）。 */
    public static void setEnabled(Context context, boolean enabled) {
        setScale(context, enabled ? 1.3f : SCALE_MIN);
    }

    /** 百分比标签（1.0→100%）。 */
    public static String percentLabel(float scale) {
        // Example: 1.15 gives 115%, and an out-of-range 1.6 is clamped first, giving 140%.
        return Math.round(clamp(scale) * 100f) + "%";
    }

    public static int getLevel(Context context) {
        if (context == null) {
            return LEVEL_STANDARD;
        }
        SharedPreferences sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // 兼容旧版只有开关的用户：开=特大
        if (!sp.contains(KEY_LEVEL) && sp.getBoolean(KEY_ENABLED, false)) {
            return LEVEL_EXTRA;
        }
        // A missing or out-of-range stored value falls back to standard, so callers only ever get
        // 0, 1 or 2.
        int level = sp.getInt(KEY_LEVEL, LEVEL_STANDARD);
        if (level < LEVEL_STANDARD || level > LEVEL_EXTRA) {
            return LEVEL_STANDARD;
        }
        return level;
    }

    public static void setLevel(Context context, int level) {
        if (context == null) {
            return;
        }
        if (level < LEVEL_STANDARD || level > LEVEL_EXTRA) {
            level = LEVEL_STANDARD;
        }
        // 同步写入该档位对应的倍率
        setScale(context, scaleFor(level));
        // Written in a second edit after setScale, so the scale and level keys are committed
        // separately; getScale reads the scale key first, and it already holds this level's value.
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putInt(KEY_LEVEL, level).apply();
    }

    private static float clamp(float scale) {
        return scale < SCALE_MIN ? SCALE_MIN : (scale > SCALE_MAX ? SCALE_MAX : scale);
    }

    /** 档位对应的缩放倍数：100% / 115% / 130% */
    public static float scaleFor(int level) {
        if (level == LEVEL_EXTRA) {
            return 1.3f;
        }
        if (level == LEVEL_LARGE) {
            return 1.15f;
        }
        return 1.0f;
    }

    /**
     * 把保存的缩放倍数应用到给定 Context 的 fontScale。
     * 未放大（≤1.01）时原样返回。
     */
    public static Context wrap(Context base) {
        if (base == null) {
            return null;
        }
        float scale = getScale(base);
        // At or below 1.01 the base Context is returned untouched, which leaves the system font
        // scale in effect.
        if (scale <= SCALE_MIN + 0.01f) {
            return base;
        }
        // A copy of the current Configuration is edited, so the base resources are not changed.
        // The stored factor replaces fontScale rather than multiplying it: a system 1.1 with a
        // stored 1.3 yields 1.3.
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.fontScale = scale;
        return base.createConfigurationContext(config);
    }
}
