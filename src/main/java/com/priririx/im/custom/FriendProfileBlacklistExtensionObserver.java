/*
 * Adds a "remove from blacklist" item to the friend profile page, in both the classic and the
 * minimalist UI style. init registers the singleton for two extension IDs. TUICore then calls
 * onGetExtension, which checks the user ID parameter and returns a one-item list, or null for no
 * item. The item is shown whether or not the user is actually blacklisted. A click first asks
 * ContactProvider for the real status, then calls the IM SDK removal and fires a
 * friend-info-changed event so listeners can refresh.
 */
package com.priririx.im.custom;

import android.content.Context;
import android.text.TextUtils;

import com.priririx.im.utils.DemoLog;
import com.tencent.imsdk.v2.V2TIMFriendOperationResult;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.qcloud.tuicore.TUICore;
import com.tencent.qcloud.tuicore.interfaces.ITUIExtension;
import com.tencent.qcloud.tuicore.interfaces.TUIExtensionEventListener;
import com.tencent.qcloud.tuicore.interfaces.TUIExtensionInfo;
import com.tencent.qcloud.tuicore.util.ToastUtil;
import com.tencent.qcloud.tuikit.timcommon.component.interfaces.IUIKitCallback;
import com.tencent.qcloud.tuikit.tuicontact.TUIContactService;
import com.tencent.qcloud.tuikit.tuicontact.model.ContactProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 好友资料页面的黑名单扩展观察者
 * 用于在好友资料页面显示黑名单管理入口
 */
public class FriendProfileBlacklistExtensionObserver implements ITUIExtension {

    private static final String TAG = "FriendProfileBlacklistExtensionObserver";
    /**
     * Created on the first getInstance call; the private constructor makes this the only way to
     * get an instance.
     */
    private static FriendProfileBlacklistExtensionObserver instance;
    /**
     * One provider is shared by every click, whichever profile the item was built for.
     */
    private ContactProvider contactProvider;

    public static FriendProfileBlacklistExtensionObserver getInstance() {
        if (instance == null) {
            instance = new FriendProfileBlacklistExtensionObserver();
        }
        return instance;
    }

    private FriendProfileBlacklistExtensionObserver() {
        contactProvider = new ContactProvider();
    }

    /**
     * 初始化扩展观察者
     */
    public void init() {
        // Both IDs point to the same object. onGetExtension repeats the same two checks, so
        // registering under any other ID would only produce null.
        TUICore.registerExtension("ContactFriendProfileItemClassicID", this);
        TUICore.registerExtension("ContactFriendProfileItemMinimalistID", this);
    }

    @Override
    public List<TUIExtensionInfo> onGetExtension(String extensionId, Map<String, Object> param) {
        // 检查是否是好友资料页面的黑名单扩展点
        if (!TextUtils.equals(extensionId, "ContactFriendProfileItemClassicID") && 
            !TextUtils.equals(extensionId, "ContactFriendProfileItemMinimalistID")) {
            return null;
        }
        
        // The user must arrive under the "ContactFriendProfileUserID" key as a non-empty String. A
        // null map, a missing or non-String value, or "" all give null, so no item is added.
        if (param == null) {
            return null;
        }

        Object userIdObj = param.get("ContactFriendProfileUserID");
        if (!(userIdObj instanceof String)) {
            return null;
        }

        final String userID = (String) userIdObj;
        if (TextUtils.isEmpty(userID)) {
            return null;
        }

        DemoLog.d(TAG, "检查用户是否在黑名单中: " + userID);

        // 展示“移除黑名单”按钮，点击后再决定是否真的在黑名单中
        return buildRemoveFromBlackListItems(userID);
    }

    /**
     * 返回“移除黑名单”扩展信息
     */
    private List<TUIExtensionInfo> buildRemoveFromBlackListItems(String userID) {
        List<TUIExtensionInfo> extensionList = new ArrayList<>();
        
        // 获取字符串资源
        Context context = TUIContactService.getAppContext();
        String title = "移除黑名单";
        try {
            // Looks up the string by name at runtime. A result of 0 means no such resource, and
            // any exception also leaves the built-in Chinese title in place.
            int resId = context.getResources().getIdentifier("remove_from_blacklist", "string", context.getPackageName());
            if (resId != 0) {
                title = context.getString(resId);
            }
        } catch (Exception e) {
            DemoLog.e(TAG, "获取字符串资源失败，使用默认文本");
        }
        
        TUIExtensionInfo extensionInfo = new TUIExtensionInfo();
        // TUICore uses the weight to order this item among the other profile items.
        extensionInfo.setWeight(100);
        extensionInfo.setText(title);

        // The listener captures the userID this item was built with, so each click acts on that
        // profile and ignores the click's param map.
        extensionInfo.setExtensionListener(new TUIExtensionEventListener() {
            @Override
            public void onClicked(Map<String, Object> param) {
                // 点击后先检查是否真的在黑名单中
                checkAndRemoveFromBlackList(userID);
            }
        });

        extensionList.add(extensionInfo);
        return extensionList;
    }

    /**
     * 检查用户是否在黑名单中，如果在则移除
     */
    private void checkAndRemoveFromBlackList(String userID) {
        contactProvider.isInBlackList(userID, new IUIKitCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isInBlackList) {
                // Only a true result leads to the SDK removal; false just shows a toast, and
                // nothing on the server changes.
                if (isInBlackList) {
                    // 用户在黑名单中，执行移除操作
                    removeFromBlackList(userID);
                } else {
                    // 用户不在黑名单中，显示提示
                    ToastUtil.toastShortMessage("该用户不在黑名单中");
                }
            }

            @Override
            public void onError(String module, int errCode, String errMsg) {
                DemoLog.e(TAG, "检查黑名单状态失败: code=" + errCode + ", desc=" + errMsg);
                ToastUtil.toastShortMessage("检查黑名单状态失败");
            }
        });
    }

    /**
     * 从黑名单中移除用户
     */
    private void removeFromBlackList(String userID) {
        DemoLog.d(TAG, "移除黑名单: " + userID);
        
        // 使用 IM SDK 的黑名单删除接口
        List<String> userIDs = new ArrayList<>();
        userIDs.add(userID);
        // The SDK call takes a list, so the single ID is wrapped. The per-user result list is not
        // inspected, so the success toast appears whenever the call as a whole succeeds.
        V2TIMManager.getFriendshipManager().deleteFromBlackList(userIDs, new V2TIMValueCallback<List<V2TIMFriendOperationResult>>() {
            @Override
            public void onSuccess(List<V2TIMFriendOperationResult> resultList) {
                DemoLog.d(TAG, "成功移除黑名单: " + userID);
                ToastUtil.toastShortMessage("已移除黑名单");
                
                // 发送事件通知 UI 更新
                Map<String, Object> param = new HashMap<>();
                param.put("friendId", userID);
                // Passes the user under the "friendId" key, reusing the remark-changed sub-event
                // so existing friend-info listeners reload the profile.
                TUICore.notifyEvent("eventFriendInfoChanged", "eventFriendRemarkChanged", param);
            }

            @Override
            public void onError(int code, String desc) {
                DemoLog.e(TAG, "移除黑名单失败: code=" + code + ", desc=" + desc);
                ToastUtil.toastShortMessage("移除黑名单失败: " + desc);
            }
        });
    }
}
