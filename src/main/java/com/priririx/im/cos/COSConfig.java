/*
 * Holds the bucket, region and key prefix that COSUploader uses for uploads and URLs.
 */
package com.priririx.im.cos;

/**
 * COS 存储桶、地域与允许上传的路径前缀。
 */
public class COSConfig {
    public static final String BUCKET = "your-bucket-appid";
    public static final String REGION = "ap-guangzhou";
    /** STS 允许前缀，例如 priririx/ */
    public static final String ALLOW_PREFIX = "priririx/";
}
