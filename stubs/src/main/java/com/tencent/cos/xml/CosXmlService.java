// Stand-in for the COS client's CosXmlService: an object store kept in the app's files dir (cos/<bucket>/<key>).
package com.tencent.cos.xml;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.model.object.PutObjectRequest;
import com.tencent.cos.xml.model.object.PutObjectResult;
import com.tencent.qcloud.core.auth.BasicLifecycleCredentialProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * Stores each object as a file at cos/<bucket>/<key> under the app's files dir instead of
 * uploading it to COS over the network, and the ETag is the MD5 hex computed during the copy; the
 * config is read only for the region in an error message.
 */
public class CosXmlService {
    private final File root;
    private final CosXmlServiceConfig config;
    private final BasicLifecycleCredentialProvider credentialProvider;

    public CosXmlService(Context context, CosXmlServiceConfig config, BasicLifecycleCredentialProvider credentialProvider) {
        this.root = new File(context.getFilesDir(), "cos");
        this.config = config;
        this.credentialProvider = credentialProvider;
    }

    /** Blocking: checks credentials, then copies the source file into the store. */
    public PutObjectResult putObject(PutObjectRequest request) throws CosXmlClientException, CosXmlServiceException {
        if (credentialProvider == null) {
            throw new CosXmlClientException(-1, "no credential provider");
        }
        // The credentials are fetched, but nothing is signed with them, unlike the COS client,
        // which signs each request.
        credentialProvider.getCredentials();
        File src = new File(request.getSrcPath() == null ? "" : request.getSrcPath());
        if (!src.isFile()) {
            throw new CosXmlClientException(-1, "source file not found: " + request.getSrcPath());
        }
        String key = request.getCosPath();
        if (TextUtils.isEmpty(request.getBucket()) || TextUtils.isEmpty(key) || key.contains("..")) {
            throw new CosXmlServiceException("InvalidArgument", "bad bucket or key in region " + config.getRegion());
        }
        File target = new File(new File(root, request.getBucket()), key);
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("cannot create " + parent);
            }
            try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    md5.update(buffer, 0, read);
                    out.write(buffer, 0, read);
                }
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest()) {
                hex.append(String.format("%02x", b));
            }
            PutObjectResult result = new PutObjectResult();
            result.eTag = hex.toString();
            return result;
        } catch (Exception e) {
            throw new CosXmlServiceException("InternalError", e.getMessage());
        }
    }
}
