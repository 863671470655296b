// Stand-in for the COS client's PutObjectResult: the stored object's ETag.
package com.tencent.cos.xml.model.object;

public class PutObjectResult {
    /** MD5 hex of the stored bytes. */
    public String eTag;
}
