package com.priririx.im.vip;

/**
 * VIP 群 custom 字段键名常量。
 */
public final class VipGroupCustomFields {

    /**
     * Holds key constants only. The private constructor stops the class from being instantiated.
     */
    private VipGroupCustomFields() {}

    /** 群资料 custom 键：群主实名信息。 */
    public static final String GROUP_KEY_OWNER_REAL = "ql_owner_real";

    /** 成员 custom 键：公开资料。 */
    public static final String MEMBER_KEY_QL_PUB = "ql_pub";

    /** 成员 custom 键：实名资料。 */
    public static final String MEMBER_KEY_QL_REAL = "ql_real";
}
