// Stand-in for the UI kit's GroupProfileBean: the group profile page's data handed to its extensions.
package com.tencent.qcloud.tuikit.timcommon.bean;

import com.tencent.imsdk.v2.V2TIMManager;

public class GroupProfileBean {

    private String groupID;
    private String groupType;
    private String owner;
    private int addOpt;
    private int roleInGroup;

    public String getGroupID() {
        return groupID;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    /** True when the group's owner is the logged-in user. */
    public boolean isOwner() {
        return owner != null && owner.equals(V2TIMManager.getInstance().getLoginUser());
    }

    public int getAddOpt() {
        return addOpt;
    }

    public void setAddOpt(int addOpt) {
        this.addOpt = addOpt;
    }

    public int getRoleInGroup() {
        return roleInGroup;
    }

    public void setRoleInGroup(int roleInGroup) {
        this.roleInGroup = roleInGroup;
    }
}
