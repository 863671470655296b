/*
 * Adds a "群二维码" entry to the group profile settings list of the TUI chat UI and opens
 * GroupQRCodeActivity when it is tapped. init registers the shared instance under the
 * settings-item extension ID. After that, TUICore calls onGetExtension with a parameter map. That
 * method reads the group bean and a Context from the map and returns one item only when a group
 * ID, a Context and a join option other than V2TIM_GROUP_ADD_FORBID are all present. The item's
 * click listener calls checkAndShowGroupQRCode, which checks login, fetches the join option again
 * from the server and only then starts the activity.
 */
package com.priririx.im.custom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.priririx.im.TIMAppService;
import com.priririx.im.qr.GroupQRCodeActivity;
import com.priririx.im.utils.DemoLog;
import com.tencent.imsdk.v2.V2TIMGroupInfo;
import com.tencent.imsdk.v2.V2TIMGroupInfoResult;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.qcloud.tuicore.TUICore;
import com.tencent.qcloud.tuicore.interfaces.ITUIExtension;
import com.tencent.qcloud.tuicore.interfaces.TUIExtensionEventListener;
import com.tencent.qcloud.tuicore.interfaces.TUIExtensionInfo;
import com.tencent.qcloud.tuicore.util.ToastUtil;
import com.tencent.qcloud.tuikit.timcommon.bean.GroupProfileBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 群二维码扩展观察者
 * 在TUIChatGroupProfileSettingsItemExtension扩展点添加"群二维码"选项
 */
public class GroupQRCodeExtensionObserver implements ITUIExtension {

    private static final String TAG = "GroupQRCodeExtensionObserver";

    /**
     * Created lazily and shared by every caller of getInstance, so the object registered in init
     * is the one TUICore later calls back.
     */
    private static GroupQRCodeExtensionObserver instance;

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static GroupQRCodeExtensionObserver getInstance() {
        if (instance == null) {
            instance = new GroupQRCodeExtensionObserver();
        }
        return instance;
    }

    /**
     * Needs to run before the group settings page requests its extensions, because onGetExtension
     * is never called for this ID without the registration.
     */
    public void init() {
        // 注册群设置扩展
        TUICore.registerExtension("TUIChatGroupProfileSettingsItemExtension", this);
    }

    /**
     * Every rejected case returns null rather than an empty list, so the settings page shows no
     * entry, and each early return is logged with its reason.
     */
    @Override
    public List<TUIExtensionInfo> onGetExtension(String extensionID, Map<String, Object> param) {
        DemoLog.d(TAG, "onGetExtension called, extensionID: " + extensionID);
        
        // A null extensionID never equals the literal, so it also returns null here.
        if (!TextUtils.equals(extensionID, "TUIChatGroupProfileSettingsItemExtension")) {
            DemoLog.d(TAG, "扩展ID不匹配，返回 null");
            return null;
        }
        
        if (param == null) {
            DemoLog.e(TAG, "参数为 null");
            return null;
        }

        Object beanObj = param.get("TUIChatGroupProfileBean");
        
        // instanceof also rejects a missing key, since null is never an instance, and the log then
        // prints "null" as the type.
        if (!(beanObj instanceof GroupProfileBean)) {
            DemoLog.e(TAG, "无法获取 GroupProfileBean, beanObj type: " + (beanObj != null ? beanObj.getClass().getName() : "null"));
            return null;
        }

        GroupProfileBean bean = (GroupProfileBean) beanObj;

        // 获取 groupID
        final String groupID = bean.getGroupID();
        
        if (TextUtils.isEmpty(groupID)) {
            DemoLog.e(TAG, "GroupID 为空");
            return null;
        }

        DemoLog.d(TAG, "获取到群信息, groupID: " + groupID);

        // 获取 Context
        Context context = null;
        // Uses the page's Context from the map first and falls back to the context held by
        // TIMAppService when the key is absent or holds another type.
        Object contextObj = param.get("GroupProfileContext");
        if (contextObj instanceof Context) {
            context = (Context) contextObj;
        }
        
        // 如果无法从参数获取context，尝试使用 ApplicationContext
        if (context == null) {
            DemoLog.d(TAG, "无法从参数获取Context，尝试使用 Application Context");
            context = TIMAppService.getInstance().mContext;
        }
        
        if (context == null) {
            DemoLog.e(TAG, "无法获取Context");
            return null;
        }

        // 检查群配置 - 获取群主动加群方式
        int addOpt = bean.getAddOpt();
        DemoLog.d(TAG, "群主动加群方式 addOpt: " + addOpt);

        // addOpt 为 0 时不显示群二维码选项
        if (addOpt == V2TIMGroupInfo.V2TIM_GROUP_ADD_FORBID) {
            // 禁止加群，不显示群二维码选项
            DemoLog.d(TAG, "禁止加群，不显示群二维码选项");
            return null;
        }
        
        DemoLog.d(TAG, "允许加群，显示群二维码选项");

        // 创建扩展项
        List<TUIExtensionInfo> list = new ArrayList<>();
        TUIExtensionInfo info = new TUIExtensionInfo();
        // Weight 50 orders this item among other entries at the same extension point, and the text
        // becomes the item label.
        info.setWeight(50);
        info.setText("群二维码");
        
        // 使用 final 变量在闭包中
        final Context finalContext = context;
        
        // The param map passed at click time is ignored; the group ID and Context captured when
        // the item was built are used instead.
        info.setExtensionListener(new TUIExtensionEventListener() {
            @Override
            public void onClicked(Map<String, Object> param) {
                // 点击事件 - 检查群信息后启动群二维码页面
                checkAndShowGroupQRCode(finalContext, groupID);
            }
        });
        list.add(info);
        
        return list;
    }

    /**
     * 检查群信息并显示群二维码
     */
    private void checkAndShowGroupQRCode(Context context, String groupID) {
        // 首先检查用户是否已登录
        int loginStatus = V2TIMManager.getInstance().getLoginStatus();
        // Only the logged-out status is rejected, so any other login status goes on to the server
        // query.
        if (loginStatus == V2TIMManager.V2TIM_STATUS_LOGOUT) {
            DemoLog.e(TAG, "用户未登录");
            ToastUtil.toastShortMessage("请先登录");
            return;
        }
        
        // 不是 Activity 时尝试获取 ApplicationContext
        if (!(context instanceof Activity)) {
            Context appContext = context.getApplicationContext();
            if (appContext != null) {
                context = appContext;
            }
        }
        
        final Context finalContext = context;
        
        // 获取群信息以检查 addOpt
        V2TIMManager.getGroupManager().getGroupsInfo(
            Arrays.asList(groupID),
            new V2TIMValueCallback<List<V2TIMGroupInfoResult>>() {
                @Override
                public void onSuccess(List<V2TIMGroupInfoResult> groupResultList) {
                    if (groupResultList != null && !groupResultList.isEmpty()) {
                        V2TIMGroupInfoResult result = groupResultList.get(0);
                        // Only result code 0 together with non-null group info counts as success;
                        // any other outcome shows a generic failure toast.
                        if (result.getResultCode() == 0 && result.getGroupInfo() != null) {
                            V2TIMGroupInfo groupInfo = result.getGroupInfo();
                            int addOpt = groupInfo.getGroupAddOpt();
                            
                            // addOpt == 0 代表禁止加群，不显示群二维码
                            if (addOpt != V2TIMGroupInfo.V2TIM_GROUP_ADD_FORBID) {
                                // 启动群二维码页面
                                Intent intent = new Intent(finalContext, GroupQRCodeActivity.class);
                                intent.putExtra("groupID", groupID);
                                
                                // 如果不是 Activity，需要添加 FLAG_ACTIVITY_NEW_TASK
                                if (!(finalContext instanceof Activity)) {
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                }
                                
                                // Any exception from startActivity is logged and shown as a toast
                                // with its message instead of escaping the SDK callback.
                                try {
                                    finalContext.startActivity(intent);
                                    DemoLog.d(TAG, "成功启动群二维码页面");
                                } catch (Exception e) {
                                    DemoLog.e(TAG, "启动群二维码页面失败: " + e.getMessage());
                                    e.printStackTrace();
                                    ToastUtil.toastShortMessage("打开群二维码失败: " + e.getMessage());
                                }
                            } else {
                                // 禁止加群，不显示
                                ToastUtil.toastShortMessage("该群不允许加入");
                            }
                        } else {
                            DemoLog.e(TAG, "获取群信息失败: resultCode=" + result.getResultCode());
                            ToastUtil.toastShortMessage("获取群信息失败");
                        }
                    } else {
                        // A null or empty result list is reported to the user as the group not
                        // existing.
                        DemoLog.e(TAG, "群信息列表为空");
                        ToastUtil.toastShortMessage("群不存在");
                    }
                }

                @Override
                public void onError(int code, String desc) {
                    // SDK or network failures show the SDK's description text in a toast.
                    DemoLog.e(TAG, "获取群信息失败: code=" + code + ", desc=" + desc);
                    ToastUtil.toastShortMessage("获取群信息失败: " + desc);
                }
            }
        );
    }
}
