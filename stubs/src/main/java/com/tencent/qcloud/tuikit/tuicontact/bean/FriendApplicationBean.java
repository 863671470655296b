// Stand-in for the UI kit's FriendApplicationBean: a friend request shown on the new-friend page.
package com.tencent.qcloud.tuikit.tuicontact.bean;

public class FriendApplicationBean {

    private String userId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
