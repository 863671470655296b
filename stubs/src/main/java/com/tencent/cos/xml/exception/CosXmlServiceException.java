// Stand-in for the COS client's CosXmlServiceException: the object store refused or failed the request.
package com.tencent.cos.xml.exception;

public class CosXmlServiceException extends Exception {
    public CosXmlServiceException(String errorCode, String message) {
        super(errorCode + ": " + message);
    }
}
