// Stand-in for the IM SDK's V2TIMFriendAddApplication: what addFriend sends.
package com.tencent.imsdk.v2;

/**
 * In this stub, addFriend passes only userID and addWording on to ImServer, while the SDK also
 * applies the remark, the source and addType (one-way or two-way add) to the request.
 */
public class V2TIMFriendAddApplication {
    final String userID;
    String addWording;
    String friendRemark;
    String addSource;
    int addType;

    public V2TIMFriendAddApplication(String userID) {
        this.userID = userID;
    }

    public void setAddWording(String addWording) {
        this.addWording = addWording;
    }

    public void setFriendRemark(String friendRemark) {
        this.friendRemark = friendRemark;
    }

    public void setAddSource(String addSource) {
        this.addSource = addSource;
    }

    public void setAddType(int addType) {
        this.addType = addType;
    }
}
