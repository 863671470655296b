// Stand-in for the UI kit's ContactProvider: contact queries over the IM SDK stand-in.
package com.tencent.qcloud.tuikit.tuicontact.model;

import com.tencent.imsdk.v2.V2TIMFriendInfo;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.qcloud.tuikit.timcommon.component.interfaces.IUIKitCallback;
import com.tencent.qcloud.tuikit.tuicontact.util.ContactUtils;

import java.util.List;

public class ContactProvider {

    private static final String TAG = "ContactProvider";

    /** Whether userId is on the login user's blacklist. */
    public void isInBlackList(String userId, IUIKitCallback<Boolean> callback) {
        V2TIMManager.getFriendshipManager().getBlackList(new V2TIMValueCallback<List<V2TIMFriendInfo>>() {
            @Override
            public void onSuccess(List<V2TIMFriendInfo> list) {
                boolean found = false;
                if (list != null && userId != null) {
                    for (V2TIMFriendInfo info : list) {
                        if (info != null && userId.equals(info.getUserID())) {
                            found = true;
                            break;
                        }
                    }
                }
                ContactUtils.callbackOnSuccess(callback, found);
            }

            @Override
            public void onError(int code, String desc) {
                ContactUtils.callbackOnError(callback, TAG, code, desc);
            }
        });
    }
}
