// Stand-in for the IM SDK's V2TIMFriendInfo: one friend (or blacklisted user) with the owner's custom fields.
package com.tencent.imsdk.v2;

import java.util.Map;

public class V2TIMFriendInfo {
    private final String userID;
    private final Map<String, byte[]> friendCustomInfo;

    V2TIMFriendInfo(String userID, Map<String, byte[]> friendCustomInfo) {
        this.userID = userID;
        this.friendCustomInfo = friendCustomInfo;
    }

    public String getUserID() {
        return userID;
    }

    public Map<String, byte[]> getFriendCustomInfo() {
        return friendCustomInfo;
    }
}
