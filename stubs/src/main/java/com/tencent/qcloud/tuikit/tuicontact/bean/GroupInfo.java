// Stand-in for the UI kit's GroupInfo: the create-group page's input (id, type, name, face, picked members).
package com.tencent.qcloud.tuikit.tuicontact.bean;

import java.util.List;

public class GroupInfo {

    private String id;
    private String groupType;
    private String groupName;
    private String faceUrl;
    private List<GroupMemberInfo> memberDetails;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getFaceUrl() {
        return faceUrl;
    }

    public void setFaceUrl(String faceUrl) {
        this.faceUrl = faceUrl;
    }

    public List<GroupMemberInfo> getMemberDetails() {
        return memberDetails;
    }

    public void setMemberDetails(List<GroupMemberInfo> memberDetails) {
        this.memberDetails = memberDetails;
    }
}
