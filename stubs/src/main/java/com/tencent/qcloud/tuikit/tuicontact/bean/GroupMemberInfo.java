// Stand-in for the UI kit's GroupMemberInfo: a member picked on the create-group page.
package com.tencent.qcloud.tuikit.tuicontact.bean;

public class GroupMemberInfo {

    private String userId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
