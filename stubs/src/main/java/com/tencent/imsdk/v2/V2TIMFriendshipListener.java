// Stand-in for the IM SDK's V2TIMFriendshipListener: told when the logged-in user's friend list changes.
package com.tencent.imsdk.v2;

import java.util.List;

public abstract class V2TIMFriendshipListener {

    public void onFriendListAdded(List<V2TIMFriendInfo> infoList) {
    }

    public void onFriendListDeleted(List<String> userIDList) {
    }
}
