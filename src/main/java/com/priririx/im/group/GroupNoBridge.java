/*
 * Turns group numbers into IM group IDs, shows a group's number on a TextView, and drives the
 * meeting-group switch for lookup by number, all through APIService calls made with the current
 * user ID. Replies carrying group data feed a shared static map of premium flags. isPremiumGroup
 * only reads that map, so it answers false until a resolve or bind call for the same group has
 * succeeded. Each network path first returns early when the logged-in user ID is empty.
 */
package com.priririx.im.group;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.priririx.im.api.APIService;
import com.priririx.im.bean.UserInfo;
import com.tencent.qcloud.tuicore.util.ToastUtil;
import com.tencent.qcloud.tuikit.timcommon.component.LineControllerView;
import com.tencent.qcloud.tuikit.tuicontact.util.PriririxUIKitBridge;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/** 群号业务：解析、翻译展示、搜索开关 */
public final class GroupNoBridge {
    /**
     * Outcome of a resolve: onSuccess gets the non-empty group_id from the reply, and onError gets
     * a message.
     */
    public interface ResolveCallback {
        void onSuccess(String timGroupId);
        void onError(String message);
    }

    /**
     * Premium flag per key, where a key may be a group_id, a group_no or the trimmed text a caller
     * looked up, so one group can fill up to three entries. Writes happen inside API callbacks and
     * reads happen in isPremiumGroup.
     */
    private static final ConcurrentHashMap<String, Boolean> PREMIUM =
            new ConcurrentHashMap<>();

    private GroupNoBridge() {
    }

    public static boolean isPremiumGroup(String groupIdOrNo) {
        if (TextUtils.isEmpty(groupIdOrNo)) {
            return false;
        }
        // An unknown key and a stored false both give false.
        Boolean cached = PREMIUM.get(groupIdOrNo.trim());
        return cached != null && cached;
    }

    /**
     * Stores the reply's group_no_premium flag (false when absent) under each non-empty key:
     * group_id, group_no and the trimmed fallbackKey. Example: resolving " 12345 " with a reply of
     * group_id "g1" and group_no "12345" writes the flag under "g1" and "12345".
     */
    private static void rememberPremium(JSONObject data, String fallbackKey) {
        if (data == null) {
            return;
        }
        boolean premium = data.optBoolean("group_no_premium", false);
        String groupId = data.optString("group_id", "");
        String groupNo = data.optString("group_no", "");
        if (!TextUtils.isEmpty(groupId)) {
            PREMIUM.put(groupId, premium);
        }
        if (!TextUtils.isEmpty(groupNo)) {
            PREMIUM.put(groupNo, premium);
        }
        if (!TextUtils.isEmpty(fallbackKey)) {
            PREMIUM.put(fallbackKey.trim(), premium);
        }
    }

    public static void resolveToTimGroupId(String groupNoOrId,
                                           ResolveCallback callback) {
        resolveToTimGroupId(groupNoOrId, false, callback);
    }

    public static void resolveToTimGroupId(String groupNoOrId,
                                           boolean requireSearchable,
                                           ResolveCallback callback) {
        if (callback == null) {
            return;
        }
        // Trimming first means whitespace-only input is rejected before any request.
        String input = groupNoOrId == null ? "" : groupNoOrId.trim();
        if (TextUtils.isEmpty(input)) {
            callback.onError("请输入群号");
            return;
        }
        String userId = UserInfo.getInstance().getUserId();
        if (TextUtils.isEmpty(userId)) {
            callback.onError("请重新登录");
            return;
        }
        APIService.getInstance().resolveGroupNo(userId, input, requireSearchable, new APIService.ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                String groupId = data != null ? data.optString("group_id", "") : "";
                // A reply without group_id counts as not found, and nothing is cached for it.
                if (TextUtils.isEmpty(groupId)) {
                    callback.onError("未找到该群号");
                    return;
                }
                // Flags are cached before the callback, so isPremiumGroup called inside onSuccess
                // already sees them.
                rememberPremium(data, input);
                callback.onSuccess(groupId);
            }

            @Override
            public void onError(String message) {
                callback.onError(message != null ? message : "解析失败");
            }
        });
    }

    public static void bindGroupNoTextView(final TextView tv,
                                           String timGroupId,
                                           boolean checkPremium) {
        bindGroupNoTextView(tv, timGroupId, checkPremium, null);
    }

    /**
     * The prefix affects only the displayed text, and a copy puts just the bare number on the
     * clipboard.
     */
    public static void bindGroupNoTextView(final TextView tv,
                                           String timGroupId,
                                           boolean checkPremium,
                                           String prefix) {
        if (tv == null) {
            return;
        }
        // An empty ID clears and hides the view. Any other ID shows the view before the request,
        // so it keeps its old text when the user ID is empty, the request fails or the reply has
        // no number.
        String groupId = timGroupId == null ? "" : timGroupId.trim();
        if (TextUtils.isEmpty(groupId)) {
            tv.setText("");
            tv.setVisibility(View.GONE);
            return;
        }
        tv.setVisibility(View.VISIBLE);
        String userId = UserInfo.getInstance().getUserId();
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        APIService.getInstance().fetchGroupNo(userId, groupId, new APIService.ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                String groupNo = data != null ? data.optString("group_no", "") : "";
                if (TextUtils.isEmpty(groupNo)) {
                    return;
                }
                rememberPremium(data, groupId);
                boolean premium = data != null && data.optBoolean("group_no_premium", false);
                String text = TextUtils.isEmpty(prefix) ? groupNo : prefix + groupNo;
                // Premium groups get the "normal" mark, and other groups get an empty mark.
                PriririxUIKitBridge.applyIdMark(tv, text, premium ? "normal" : "");
                tv.setVisibility(View.VISIBLE);
                // Long click and click both copy the number. Returning true consumes the long
                // press, so no click follows it.
                tv.setOnLongClickListener(v -> {
                    copyText(tv.getContext(), groupNo);
                    ToastUtil.toastShortMessage("已复制群号");
                    return true;
                });
                tv.setOnClickListener(v -> {
                    copyText(tv.getContext(), groupNo);
                    ToastUtil.toastShortMessage("已复制群号");
                });
            }

            @Override
            public void onError(String message) {
            }
        });
    }

    public static void bindSearchableSwitch(View controller,
                                            String timGroupId,
                                            boolean isMeetingGroup) {
        // Only a LineControllerView is handled. It is hidden for non-meeting groups or an empty
        // ID.
        if (!(controller instanceof LineControllerView)) {
            return;
        }
        final LineControllerView line = (LineControllerView) controller;
        if (!isMeetingGroup || TextUtils.isEmpty(timGroupId)) {
            controller.setVisibility(View.GONE);
            return;
        }
        controller.setVisibility(View.VISIBLE);
        line.setName("允许通过群号搜索");
        String userId = UserInfo.getInstance().getUserId();
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        APIService.getInstance().fetchGroupNo(userId, timGroupId, new APIService.ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                // A null reply, or one without searchable_by_group_no, shows the switch as on.
                boolean searchable = true;
                if (data != null && data.has("searchable_by_group_no")) {
                    searchable = data.optBoolean("searchable_by_group_no", true);
                }
                // The listener is detached while the server state is applied, so setChecked does
                // not send that state back as a change.
                line.setCheckListener(null);
                line.setChecked(searchable);
                line.setCheckListener((buttonView, isChecked) -> {
                    APIService.getInstance().setGroupNoSearchable(userId, timGroupId, isChecked,
                            new APIService.ApiCallback<String>() {
                                @Override
                                public void onSuccess(String message) {
                                    if (!TextUtils.isEmpty(message)) {
                                        ToastUtil.toastShortMessage(message);
                                    }
                                }

                                @Override
                                public void onError(String message) {
                                    // On failure the switch is put back with the listener
                                    // detached. The replacement listener does not send a request:
                                    // the next toggle reruns bindSearchableSwitch, which refetches
                                    // the state and installs the normal listener.
                                    line.setCheckListener(null);
                                    line.setChecked(!isChecked);
                                    line.setCheckListener((b, c) -> bindSearchableSwitch(
                                            controller, timGroupId, true));
                                    ToastUtil.toastShortMessage(message != null ? message : "设置失败");
                                }
                            });
                });
            }

            @Override
            public void onError(String message) {
                // If the fetch fails, the row stays visible with its name set but gets no check
                // listener here.
                controller.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Clipboard exceptions are swallowed, so callers still show their copied toast.
     */
    private static void copyText(Context ctx, String text) {
        try {
            ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                cm.setPrimaryClip(ClipData.newPlainText("group_no", text));
            }
        } catch (Exception ignored) {
        }
    }
}
