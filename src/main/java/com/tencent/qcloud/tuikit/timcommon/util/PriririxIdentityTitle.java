/*
 * Renders a chat peer's name into a TextView, optionally as a colored rounded badge followed by
 * the name in the same color. Tier data comes only through reflection on a bridge class, so any
 * failure there degrades to plain styling and no fetch. show records the view-to-user binding and
 * paints synchronously with whatever tier is cached. If that cache is stale, it requests a refresh
 * and repaints only if the view still shows the same user. BadgeSpan draws the badge and reserves
 * its width inside the text layout.
 */
package com.tencent.qcloud.tuikit.timcommon.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ReplacementSpan;
import android.widget.TextView;

import com.tencent.qcloud.tuikit.timcommon.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 会话页对方昵称的身份标题。
 *
 * 对方 tier 经反射从 PriririxUIKitBridge 读取："high" → 昵称前加「尊」徽章并着紫色，
 * "normal" → 加「靓」徽章并着红色，其余为普通样式。tier 未缓存时异步拉取，
 * 回来后若 TextView 仍绑定同一用户则重绘。
 */
public final class PriririxIdentityTitle {

    private static final String BRIDGE_CLASS = "com.tencent.qcloud.tuikit.tuicontact.util.PriririxUIKitBridge";

    private static final int COLOR_HIGH = 0xFF7A3FF2; // 尊：紫

    private static final int COLOR_NORMAL = 0xFFE23D3D; // 靓：红

    // 每个 TextView 当前绑定的用户 id（弱键），异步回调据此丢弃过期结果。
    private static final Map<TextView, String> SHOWING = Collections.synchronizedMap(new WeakHashMap<TextView, String>());

    private PriririxIdentityTitle() {}

    /**
     * 把对方标题渲染到 view，并记录绑定的用户 id。
     * tier 未缓存时先按当前已知信息显示，异步拉取后再重绘。
     */
    public static void show(final TextView view, String name, boolean emphasized, String userId) {
        if (view == null) {
            return;
        }
        // A null id becomes empty so it can be stored in the map and compared in the callback; an
        // empty id is painted without any tier lookup or fetch.
        if (userId == null) {
            userId = "";
        }
        // Recorded before painting, so a later show on the same view overwrites the binding and
        // makes any earlier pending callback discard its result.
        SHOWING.put(view, userId);
        paint(view, name, emphasized, userId);
        // Emphasized titles ignore tier, so no fetch is made for them; a fresh cache means the
        // synchronous paint already used the current tier.
        if (!emphasized && !TextUtils.isEmpty(userId) && !peerTierFresh(userId)) {
            final String boundName = name == null ? "" : name;
            final String boundUserId = userId;
            ArrayList<String> ids = new ArrayList<>();
            ids.add(userId);
            // The callback can only be invoked if the request reaches the bridge. If the id has
            // turned fresh in the meantime, requestPeerTiers returns without passing it on, and no
            // repaint happens.
            requestPeerTiers(ids, () -> {
                if (!boundUserId.equals(SHOWING.get(view))) {
                    return; // 异步返回时已绑定别的用户，丢弃
                }
                paint(view, boundName, false, boundUserId);
            });
        }
    }

    /**
     * 同步渲染：emphasized=true 时红字纯名字；否则按对方 tier 画徽章，无身份 → 普通样式。
     */
    public static void paint(TextView view, String nick, boolean emphasized, String userId) {
        if (view == null) {
            return;
        }
        String name = nick == null ? "" : nick;
        if (emphasized) {
            view.setText(name);
            view.setTextColor(Color.RED);
            return;
        }
        // Falls back to plain text in the black_font_color resource when applyPremium finds
        // neither known tier, which includes the case where the bridge is missing.
        if (applyPremium(view, name, peerTier(userId))) {
            return;
        }
        view.setText(name);
        view.setTextColor(view.getResources().getColor(R.color.black_font_color));
    }

    /** 对方 tier（"high" / "normal" / ""）；桥接类不可用时返回空串。 */
    public static String peerTier(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return "";
        }
        String tier = "";
        // Looked up by reflection on every call, so this class works without the bridge class; any
        // exception or a non-String result yields the empty tier.
        try {
            Object result = Class.forName(BRIDGE_CLASS)
                    .getMethod("userTier", String.class).invoke(null, userId);
            if (result instanceof String) {
                tier = (String) result;
            }
        } catch (Exception e) {
            // 桥接类不可用时按无身份处理
        }
        return tier;
    }

    /** 对方 tier 缓存是否新鲜；空 id 或桥接类不可用时视为新鲜（不再拉取）。 */
    public static boolean peerTierFresh(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return true;
        }
        boolean fresh = true;
        try {
            Object result = Class.forName(BRIDGE_CLASS)
                    .getMethod("userTierFresh", String.class).invoke(null, userId);
            // A null or non-Boolean result counts as stale and triggers a fetch, whereas an
            // exception leaves the default true and suppresses fetching.
            fresh = result instanceof Boolean && (Boolean) result;
        } catch (Exception e) {
            // 桥接类不可用时不拉取
        }
        return fresh;
    }

    /**
     * 为缓存不新鲜的用户去重后分批（每批 100 个）请求 tier；
     * 回调只随最后一批传入。
     */
    public static void requestPeerTiers(List<String> userIds, Runnable onDone) {
        ArrayList<String> pending = new ArrayList<>();
        if (userIds != null) {
            for (String id : userIds) {
                // Skips empty ids, duplicates and fresh ids; contains is a linear scan, so
                // deduplication is quadratic in the list size.
                if (!TextUtils.isEmpty(id) && !pending.contains(id) && !peerTierFresh(id)) {
                    pending.add(id);
                }
            }
        }
        if (pending.isEmpty()) {
            return;
        }
        try {
            Method method = Class.forName(BRIDGE_CLASS)
                    .getMethod("requestUserTiers", List.class, Runnable.class);
            // Example with 250 pending ids: batches cover 0–99, 100–199 and 200–249, and only the
            // third (next is 300, which is at least 250) carries onDone. With exactly 200 ids, the
            // second batch carries it. An exception in any call stops the remaining batches.
            for (int start = 0; start < pending.size(); start += 100) {
                int next = start + 100;
                // Each batch is a new ArrayList copy, so the bridge receives an independent list
                // rather than a view into pending.
                method.invoke(null, new ArrayList<>(pending.subList(start, Math.min(next, pending.size()))),
                        next >= pending.size() ? onDone : null);
            }
        } catch (Exception e) {
            // 桥接类不可用时不请求
        }
    }

    /**
     * 徽章 Span：把徽章字画进自己的圆角徽章框。
     *
     *   - 框尺寸随父文本字号按比例计算；
     *   - 纵向居中于父文本行的中线；
     *   - 框用身份色填充，徽章字为白色。
     */
    private static final class BadgeSpan extends ReplacementSpan {

        private final String mark;
        private final int color; // 徽章框填充色
        private final boolean gapAfter; // 徽章后是否留出与名字的间隙

        BadgeSpan(String mark, int color, boolean gapAfter) {
            this.mark = mark;
            this.color = color;
            this.gapAfter = gapAfter;
        }

        // 父文本字号，未设置时取 17
        private float titleSize(Paint paint) {
            float ts = paint.getTextSize();
            // Non-positive sizes fall back to 17 so the badge keeps a visible size.
            return ts > 0 ? ts : 17f;
        }

        // 徽章字 Paint（白色、同字体，字号为父字号的 0.62 倍）。
        private TextPaint badgePaint(Paint paint) {
            TextPaint badge = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            badge.setTypeface(paint.getTypeface());
            badge.setTextSize(titleSize(paint) * 0.62f);
            badge.setColor(Color.WHITE);
            if (paint instanceof TextPaint) {
                badge.density = ((TextPaint) paint).density;
            }
            return badge;
        }

        // 徽章含内边距的宽度（供 getSize 与 draw 复用）
        private float badgeWidth(Paint paint) {
            // Padding is 0.40 of the title size and is split evenly on both sides by the centering
            // in draw; for example, a 40px title adds 16px around a mark drawn at 24.8px.
            return badgePaint(paint).measureText(mark) + titleSize(paint) * 0.40f;
        }

        // 徽章占位：徽章宽 + （有名字时）与名字之间的间隙
        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            float ts = titleSize(paint);
            float gap = gapAfter ? ts * 0.26f : 0f;
            // fm is left untouched, so the badge does not change line height. At a 40px title with
            // a name, the width is the mark width plus 16 plus 10.4, rounded up.
            return (int) Math.ceil(badgeWidth(paint) + gap);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
                Paint paint) {
            float ts = titleSize(paint);
            float bh = ts * 0.82f;
            float radius = bh * 0.22f;
            float bw = badgeWidth(paint);

            // 居中于父文本行的中线
            Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
            // Ascent is negative, so y plus half of ascent+descent is the middle of the glyph
            // band. Example: y=100, ascent -37 and descent 10 give 86.5, and a 40px title's 32.8px
            // box then starts at 70.1.
            float boxTop = (y + (pfm.ascent + pfm.descent) / 2f - bh / 2f);
            RectF rect = new RectF(x, boxTop, x + bw, boxTop + bh);

            // 1）徽章框：身份色填充的圆角矩形
            Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
            fill.setColor(color);
            canvas.drawRoundRect(rect, radius, radius, fill);

            // 2）徽章字：白色，框内居中
            TextPaint badge = badgePaint(paint);
            Paint.FontMetrics fm = badge.getFontMetrics();
            // The horizontal offset splits the padding equally, and the baseline ty places the
            // mark's ascent-descent midpoint on the box center.
            float tx = rect.left + (bw - badge.measureText(mark)) / 2f;
            float ty = rect.centerY() - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(mark, tx, ty, badge);
        }
    }

    /**
     * 在 view 上渲染【徽章 ＋ 名字】。tier 为 "high"（尊）/ "normal"（靓）：
     *   - 徽章在前，其后空一格接名字；名字与整体文字色均用身份色。
     * 无身份时返回 false（调用方走普通样式）。
     */
    private static boolean applyPremium(TextView view, String name, String tier) {
        int color;
        String mark;
        if ("high".equals(tier)) {
            color = COLOR_HIGH;
            mark = "\u5c0a";
        } else if ("normal".equals(tier)) {
            color = COLOR_NORMAL;
            mark = "\u9753";
        } else {
            return false;
        }
        boolean hasName = !name.isEmpty();
        String text = hasName ? (mark + " " + name) : mark;
        // With a name, the span covers the mark plus the following space (end 2 for a
        // one-character mark), so the space is replaced by the badge and the visible gap comes
        // from getSize. Without a name, only the mark is covered and no gap is reserved.
        int markTailEnd = hasName ? (mark.length() + 1) : mark.length();

        SpannableString ss = new SpannableString(text);
        // 徽章覆盖徽章字及其后的空格
        ss.setSpan(new BadgeSpan(mark, color, hasName), 0, markTailEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (hasName) {
            ss.setSpan(new ForegroundColorSpan(color), markTailEnd, text.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(ss);
        view.setTextColor(color);
        return true;
    }

}
