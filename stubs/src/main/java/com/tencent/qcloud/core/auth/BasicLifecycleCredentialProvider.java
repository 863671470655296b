// Stand-in for the COS client's BasicLifecycleCredentialProvider: caches fetched credentials until they lapse.
package com.tencent.qcloud.core.auth;

import com.tencent.cos.xml.exception.CosXmlClientException;

public abstract class BasicLifecycleCredentialProvider {
    private QCloudLifecycleCredentials cached;

    protected abstract QCloudLifecycleCredentials fetchNewCredentials() throws CosXmlClientException;

    /** Returns the cached credentials while valid, else fetches new ones; refuses empty or expired ones. */
    public synchronized QCloudLifecycleCredentials getCredentials() throws CosXmlClientException {
        if (cached == null || !cached.isValid()) {
            cached = null;
            QCloudLifecycleCredentials fresh = fetchNewCredentials();
            if (fresh == null || !fresh.isValid()) {
                throw new CosXmlClientException(-1, "credentials are empty or expired");
            }
            cached = fresh;
        }
        return cached;
    }
}
