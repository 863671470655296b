/*
 * Registers one friendship listener per process. Added friends trigger a full shadow-cache
 * rebuild. Deleted real friends have their cached shadow pair removed, while deleted IDs starting
 * with vs_ are ignored.
 */
package com.priririx.im.identity;

import android.text.TextUtils;

import com.tencent.imsdk.v2.V2TIMFriendInfo;
import com.tencent.imsdk.v2.V2TIMFriendshipListener;
import com.tencent.imsdk.v2.V2TIMManager;

import java.util.List;

/** 监听 IM 好友变化，刷新或清理影子缓存 */
public final class FriendShadowObserver {

    private static boolean registered;

    private FriendShadowObserver() {}

    public static void registerIfNeeded() {
        // The static flag makes repeat calls no-ops. It is never reset.
        if (registered) {
            return;
        }
        registered = true;
        V2TIMManager.getFriendshipManager().addFriendListener(new V2TIMFriendshipListener() {
            @Override
            public void onFriendListAdded(List<V2TIMFriendInfo> infoList) {
                FriendShadowManager.getInstance().refreshFriendShadowCache(null);
            }

            @Override
            public void onFriendListDeleted(List<String> userIDList) {
                if (userIDList == null) {
                    return;
                }
                for (String uid : userIDList) {
                    if (!TextUtils.isEmpty(uid) && !uid.startsWith("vs_")) {
                        FriendShadowManager.getInstance().clearShadowCacheForRealUserId(uid);
                    }
                }
            }
        });
    }

}
