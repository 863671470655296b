// Stand-in for the IM SDK's V2TIMGroupInfo: a group's profile as seen by the logged-in user.
package com.tencent.imsdk.v2;

import java.util.Map;

import standin.im.ImServer;

public class V2TIMGroupInfo {
    public static final int V2TIM_GROUP_ADD_FORBID = 0;
    public static final int V2TIM_GROUP_ADD_AUTH = 1;
    public static final int V2TIM_GROUP_ADD_ANY = 2;

    private final ImServer.Group group;
    private final int role;

    V2TIMGroupInfo(ImServer.Group group, String viewer) {
        this.group = group;
        ImServer.Member me = viewer == null ? null : group.members.get(viewer);
        this.role = me == null ? 0 : me.role;
    }

    public String getGroupID() {
        return group.id;
    }

    public String getGroupType() {
        return group.type;
    }

    public String getGroupName() {
        return group.name;
    }

    public String getFaceUrl() {
        return group.faceUrl;
    }

    public String getOwner() {
        return group.owner;
    }

    public int getGroupAddOpt() {
        return group.addOpt;
    }

    public Map<String, byte[]> getCustomInfo() {
        return group.custom;
    }

    /** The logged-in user's role in the group, 0 when not a member. */
    public int getRole() {
        return role;
    }
}
