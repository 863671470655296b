// Stand-in for the COS client's QCloudLifecycleCredentials: credentials that are valid for a time window.
package com.tencent.qcloud.core.auth;

public interface QCloudLifecycleCredentials {
    /** True when every part is present and now lies inside the credentials' time window. */
    boolean isValid();
}
