// Stand-in for the IM SDK's V2TIMGroupMemberFullInfo: one group member with role and member custom fields.
package com.tencent.imsdk.v2;

import java.util.Map;

public class V2TIMGroupMemberFullInfo {
    public static final int V2TIM_GROUP_MEMBER_FILTER_ALL = 0;
    public static final int V2TIM_GROUP_MEMBER_ROLE_MEMBER = 200;
    public static final int V2TIM_GROUP_MEMBER_ROLE_ADMIN = 300;
    public static final int V2TIM_GROUP_MEMBER_ROLE_SUPER = 400;

    private final String userID;
    private final String nickName;
    private final String faceUrl;
    private final int role;
    private final Map<String, byte[]> customInfo;

    V2TIMGroupMemberFullInfo(String userID, String nickName, String faceUrl, int role, Map<String, byte[]> customInfo) {
        this.userID = userID;
        this.nickName = nickName;
        this.faceUrl = faceUrl;
        this.role = role;
        this.customInfo = customInfo;
    }

    public String getUserID() {
        return userID;
    }

    public String getNickName() {
        return nickName;
    }

    public String getFaceUrl() {
        return faceUrl;
    }

    public int getRole() {
        return role;
    }

    public Map<String, byte[]> getCustomInfo() {
        return customInfo;
    }
}
