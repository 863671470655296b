/*
 * Takes over group creation when the group type is "Public". The user enters an activation code,
 * and APIService asks the backend to check it and create the group, together with the selected
 * members. On success, a VIP creation may first switch identity to the new group owner. The chat
 * is then opened, the caller's callback gets the new group ID and the activity is finished.
 * Callers must follow the boolean from interceptCreateGroupChat: true means this helper now owns
 * the flow.
 */
package com.priririx.im.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.priririx.im.api.APIService;
import com.priririx.im.identity.IdentityManager;
import com.tencent.qcloud.tuikit.timcommon.component.interfaces.IUIKitCallback;
import com.tencent.qcloud.tuikit.tuicontact.bean.GroupInfo;
import com.tencent.qcloud.tuikit.tuicontact.bean.GroupMemberInfo;
import com.tencent.qcloud.tuikit.tuicontact.classicui.util.ClassicUIUtils;
import com.tencent.qcloud.tuikit.tuicontact.minimalistui.util.MinimalistUIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 创建公开群前校验激活码，通过后创建群并进入群聊。
 */
public final class GroupCreateActivationCodeHelper {

    /**
     * Only static members; no instances.
     */
    private GroupCreateActivationCodeHelper() {
    }

    /**
     * Returns distinct, non-empty member IDs in their original order, leaving out the current real
     * user. Example: members [A, self, A, null entry, ""] give [A]. An empty list comes back when
     * there is no info or no member list.
     */
    private static List<String> selectedMemberUserIds(GroupInfo transformInfo) {
        List<String> candidates = new ArrayList<>();
        if (transformInfo == null || transformInfo.getMemberDetails() == null) {
            return candidates;
        }
        String self = IdentityManager.getInstance().getRealUserId();
        for (GroupMemberInfo m : transformInfo.getMemberDetails()) {
            if (m == null || TextUtils.isEmpty(m.getUserId())) {
                continue;
            }
            // When the current user ID is empty, no member is excluded as self.
            if (!TextUtils.isEmpty(self) && TextUtils.equals(m.getUserId(), self)) {
                continue;
            }
            if (!candidates.contains(m.getUserId())) {
                candidates.add(m.getUserId());
            }
        }
        return candidates;
    }

    /**
     * 若为公开群创建，拦截原流程，由用户输入激活码后再创建；其他情况直接放行返回 false。
     *
     * @return true 表示已接管创建流程（原逻辑应 return）；false 表示继续走原逻辑。
     */
    public static boolean interceptCreateGroupChat(
            Activity activity,
            GroupInfo transformInfo,
            IUIKitCallback<String> callback) {
        // With any null argument it returns false, so the original creation flow runs instead of
        // nothing happening.
        if (activity == null || transformInfo == null || callback == null) {
            return false;
        }
        if (!TextUtils.equals(transformInfo.getGroupType(), "Public")) {
            return false;
        }
        showActivationCodeDialog(activity, transformInfo, callback);
        return true;
    }

    /**
     * Pressing cancel only closes the dialog, and the callback is never called in that case.
     */
    private static void showActivationCodeDialog(
            Activity activity,
            GroupInfo transformInfo,
            IUIKitCallback<String> callback) {
        final EditText input = new EditText(activity);
        input.setHint("请输入激活码");
        new AlertDialog.Builder(activity)
                .setTitle("请输入激活码")
                .setMessage("创建私密群需要激活码")
                .setView(input)
                .setNegativeButton("取消", null)
                .setPositiveButton("确认", (dialog, which) -> {
                    // The code is trimmed. AlertDialog dismisses itself after the positive button,
                    // so an empty code just shows a toast and creates nothing.
                    String code = input.getText() != null ? input.getText().toString().trim() : "";
                    if (TextUtils.isEmpty(code)) {
                        Toast.makeText(activity, "请输入激活码", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    verifyActivationAndCreate(activity, transformInfo, code, callback);
                })
                .show();
    }

    private static void verifyActivationAndCreate(
            Activity activity,
            GroupInfo transformInfo,
            String activationCode,
            IUIKitCallback<String> callback) {
        // Without a creator ID the backend is never called, and the error goes out with an empty
        // module and code -1.
        String creatorUserId = IdentityManager.getInstance().getRealUserId();
        if (TextUtils.isEmpty(creatorUserId)) {
            callback.onError("", -1, "无法获取当前用户ID");
            return;
        }
        // The type is sent as the literal "Public", matching the check in
        // interceptCreateGroupChat. The existing ID from transformInfo and the deduplicated member
        // list are sent along with the code.
        APIService.getInstance().verifyActivationCodeAndCreateGroup(
                activationCode,
                transformInfo.getGroupName(),
                "Public",
                creatorUserId,
                null,
                null,
                transformInfo.getFaceUrl(),
                500,
                transformInfo.getId(),
                selectedMemberUserIds(transformInfo),
                new APIService.ActivationCodeCallback() {
                    @Override
                    public void onSuccess(String groupId, String message, boolean isVipCreate) {
                        // A group ID assigned by the server replaces the one in transformInfo only
                        // when it is non-empty, so startGroupChat's name and face come from the
                        // same object.
                        if (!TextUtils.isEmpty(groupId)) {
                            transformInfo.setId(groupId);
                        }
                        // This runnable is shared by both branches: toast, open chat, report
                        // success, close the creation screen, in that order. The chat is started
                        // before the activity finishes.
                        Runnable finish = () -> {
                            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                            startGroupChat(activity, transformInfo, groupId);
                            callback.onSuccess(groupId);
                            activity.finish();
                        };
                        // The identity switch is tried only for a VIP creation that returned an
                        // ID. If the switch fails, its message is toasted and the normal finish
                        // still runs.
                        if (isVipCreate && !TextUtils.isEmpty(groupId)) {
                            IdentityManager.getInstance().switchToGroupOwnerAfterVipCreate(
                                    groupId,
                                    finish,
                                    errorMsg -> {
                                        Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
                                        finish.run();
                                    });
                        } else {
                            finish.run();
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // A backend failure is forwarded with an empty module and code -1. The
                        // activity stays open.
                        callback.onError("", -1, errorMessage);
                    }
                });
    }

    /**
     * Picks the minimalist or classic chat screen from the activity's class name. The minimalist
     * call also gets the face URL, while the classic call gets the group type instead.
     */
    private static void startGroupChat(Activity activity, GroupInfo transformInfo, String groupId) {
        // 2 表示群聊
        if (activity.getClass().getName().contains("Minimalist")) {
            MinimalistUIUtils.startChatActivity(groupId, 2, transformInfo.getGroupName(),
                    transformInfo.getFaceUrl(), null);
        } else {
            ClassicUIUtils.startChatActivity(groupId, 2, transformInfo.getGroupName(),
                    transformInfo.getGroupType());
        }
    }
}
