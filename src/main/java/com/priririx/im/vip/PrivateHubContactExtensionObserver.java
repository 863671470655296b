/*
 * Registers itself with TUICore as the extension provider for both the classic and the minimalist
 * contact-item slots, and is declared as depending on the TUIContact initializer. Both callbacks
 * return no items and raise nothing, so it adds nothing to the contact list. buildItem assembles
 * an item with a title, the ic_my_vip icon and a weight, and its click opens the given activity.
 */
package com.priririx.im.vip;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.priririx.im.R;
import com.priririx.im.TIMAppService;
import com.tencent.qcloud.tuicore.TUICore;
import com.tencent.qcloud.tuicore.annotations.TUIInitializerDependency;
import com.tencent.qcloud.tuicore.annotations.TUIInitializerID;
import com.tencent.qcloud.tuicore.interfaces.ITUIExtension;
import com.tencent.qcloud.tuicore.interfaces.TUIExtensionEventListener;
import com.tencent.qcloud.tuicore.interfaces.TUIExtensionInfo;
import com.tencent.qcloud.tuicore.interfaces.TUIInitializer;

import java.util.List;
import java.util.Map;

/**
 * 通讯录扩展项观察者；当前不向通讯录提供任何扩展项。
 */
@TUIInitializerDependency("TUIContact")
@TUIInitializerID("PrivateHubContactExtensionObserver")
public class PrivateHubContactExtensionObserver implements TUIInitializer, ITUIExtension {

    /**
     * Extension ids of the contact-item slots this observer registers under in init.
     */
    private static final String CONTACT_ITEM_CLASSIC = "ContactItemClassicID";
    private static final String CONTACT_ITEM_MINIMALIST = "ContactItemMinimalistID";

    @Override
    public void init(Context context) {
        TUICore.registerExtension(CONTACT_ITEM_CLASSIC, this);
        TUICore.registerExtension(CONTACT_ITEM_MINIMALIST, this);
    }

    @Override
    public List<TUIExtensionInfo> onGetExtension(String extensionID, Map<String, Object> param) {
        return null;
    }

    @Override
    public boolean onRaiseExtension(String extensionID, View parentView, Map<String, Object> param) {
        return false;
    }

    /**
     * The click starts target from the application context, so FLAG_ACTIVITY_NEW_TASK is required
     * because that context is not an Activity; if the context is null the click does nothing.
     */
    private TUIExtensionInfo buildItem(Context context, int titleRes, final Class<?> target, int weight) {
        TUIExtensionInfo info = new TUIExtensionInfo();
        info.setText(context.getString(titleRes));
        info.setIcon(R.drawable.ic_my_vip);
        info.setWeight(weight);
        info.setExtensionListener(new TUIExtensionEventListener() {
            @Override
            public void onClicked(Map<String, Object> param) {
                Context ctx = TIMAppService.getAppContext();
                if (ctx != null) {
                    Intent intent = new Intent(ctx, target);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(intent);
                }
            }
        });
        return info;
    }
}
