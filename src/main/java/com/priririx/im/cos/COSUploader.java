/*
 * Uploads avatar images to COS. Each public upload method starts its own background thread and
 * writes its input to a JPEG temp file in the cache directory. It then uploads that file with a
 * blocking putObject under a timestamped key such as "priririx/avatar/avatar_<millis>.jpg". The
 * temp file is deleted afterwards, and the result is posted to the main thread. The single
 * instance builds its COS client once. StsCredentialProvider obtains temporary keys from the app
 * server using the logged-in user's token.
 */
package com.priririx.im.cos;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.priririx.im.api.ApiHttp;
import com.priririx.im.bean.UserInfo;
import com.priririx.im.config.APIConfig;
import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.CosXmlServiceConfig;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.model.object.PutObjectRequest;
import com.tencent.cos.xml.model.object.PutObjectResult;
import com.tencent.qcloud.core.auth.BasicLifecycleCredentialProvider;
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials;
import com.tencent.qcloud.core.auth.SessionQCloudCredentials;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * 使用腾讯云 COS Android SDK（包名 {@code com.tencent.cos.xml}）
 * 向 {@link COSConfig#BUCKET} 上传头像
 */
public class COSUploader {
    private static final String TAG = "COSUploader";
    /**
     * Every onSuccess or onError call is posted through mainThread, so implementations run on the
     * main thread. A null callback is allowed and simply receives nothing.
     */
    public interface UploadCallback {
        void onSuccess(String cosUrl);
        void onError(String error);
    }

    /**
     * 与 {@link COSConfig} 完全一致：{@value COSConfig#ALLOW_PREFIX}avatar/ 下上传。
     */
    private static final String PATH_PREFIX = COSConfig.ALLOW_PREFIX + "avatar/";

    /**
     * Created lazily, and only inside the synchronized getInstance.
     */
    private static COSUploader instance;
    private final Handler mainHandler;
    private final Context appContext;
    /**
     * Assigned once by initCOSClient in the constructor and shared by all upload threads.
     */
    private CosXmlService cosXmlService;

    private COSUploader(Context context) {
        // Keeping the application context means the singleton holds no reference to the Activity
        // or receiver context passed in.
        this.appContext = context.getApplicationContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
        initCOSClient();
    }

    /**
     * The first call creates the instance. Contexts passed to later calls are ignored here, though
     * upload methods use their own context argument.
     */
    public static synchronized COSUploader getInstance(Context context) {
        if (instance == null) {
            instance = new COSUploader(context.getApplicationContext());
        }
        return instance;
    }

    private void initCOSClient() {
        // The region chosen here decides which COS endpoint is used, and HTTPS is required.
        CosXmlServiceConfig config = new CosXmlServiceConfig.Builder()
                .setRegion(COSConfig.REGION)
                .isHttps(true)
                .builder();

        // The provider is asked for keys by the SDK when a request needs them. The STS call
        // therefore runs on the uploading background thread, not here.
        cosXmlService = new CosXmlService(appContext, config, new StsCredentialProvider());
    }

    /**
     * 从 Uri 上传（会转为临时文件）
     */
    public void uploadAvatarImage(Context context, Uri imageUri, final UploadCallback callback) {
        // A new thread per call, because uriToFile, the STS request and putObject all block.
        new Thread(() -> {
            try {
                File file = uriToFile(context, imageUri);
                // uriToFile returns null when the ContentResolver gives no stream or copying
                // fails.
                if (file == null) {
                    mainThread(() -> {
                        if (callback != null) callback.onError("无法读取图片");
                    });
                    return;
                }
                // The key is PATH_PREFIX plus a millisecond timestamp, e.g.
                // "priririx/avatar/avatar_<millis>.jpg". Two uploads in the same millisecond share
                // a key, and the later one overwrites the earlier.
                String cosKey = PATH_PREFIX + "avatar_" + System.currentTimeMillis() + ".jpg";
                // Passing true deletes the cache copy made by uriToFile, never the content behind
                // the Uri.
                putObjectAndCallback(file, cosKey, true, callback);
            } catch (Exception e) {
                Log.e(TAG, "uploadAvatarImage uri failed", e);
                mainThread(() -> {
                    if (callback != null) callback.onError(e.getMessage());
                });
            }
        }).start();
    }

    /**
     * 从 Bitmap 上传
     */
    public void uploadAvatarImage(Context context, Bitmap bitmap, final UploadCallback callback) {
        // The bitmap is read on this worker thread after the method has returned, so it must not
        // be recycled before compression finishes.
        new Thread(() -> {
            File tempFile = null;
            try {
                tempFile = File.createTempFile("avatar_", ".jpg", context.getCacheDir());
                try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                    // Written as JPEG at quality 90 whatever the source format was; the return
                    // value of compress is not checked.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                }
                // Uses the same timestamped key scheme as the Uri path.
                String cosKey = PATH_PREFIX + "avatar_" + System.currentTimeMillis() + ".jpg";
                putObjectAndCallback(tempFile, cosKey, true, callback);
            } catch (Exception e) {
                Log.e(TAG, "uploadAvatarImage bitmap failed", e);
                // Covers failures before the upload, such as file creation or compression. Once
                // putObjectAndCallback has run, its finally block has already removed the file.
                if (tempFile != null) {
                    //noinspection ResultOfMethodCallIgnored
                    tempFile.delete();
                }
                mainThread(() -> {
                    if (callback != null) callback.onError(e.getMessage());
                });
            }
        }).start();
    }

    private void putObjectAndCallback(File uploadFile, String cosKey, boolean deleteTempAfter,
                                        final UploadCallback callback) {
        try {
            PutObjectRequest putObjectRequest = new PutObjectRequest(
                    COSConfig.BUCKET,
                    cosKey,
                    uploadFile.getAbsolutePath()
            );
            // Blocks until the upload completes or fails. Credential fetching happens inside this
            // call, on the current thread.
            PutObjectResult result = cosXmlService.putObject(putObjectRequest);
            String publicUrl = "https://" + COSConfig.BUCKET + ".cos." + COSConfig.REGION + ".myqcloud.com/" + cosKey;
            Log.d(TAG, "upload ok: " + publicUrl + " eTag=" + (result != null ? result.eTag : ""));
            mainThread(() -> {
                if (callback != null) callback.onSuccess(publicUrl);
            });
        } catch (CosXmlClientException | CosXmlServiceException e) {
            Log.e(TAG, "putObject failed", e);
            mainThread(() -> {
                if (callback != null) callback.onError(e.getMessage());
            });
        } finally {
            // Runs on success and on failure alike, so no temp file stays behind after an upload
            // attempt.
            if (deleteTempAfter && uploadFile != null) {
                //noinspection ResultOfMethodCallIgnored
                uploadFile.delete();
            }
        }
    }

    /**
     * Copies the whole stream into an "upload_*.jpg" file in the cache directory without checking
     * the image format. It returns null when there is no stream or on an IOException.
     */
    private File uriToFile(Context context, Uri uri) {
        InputStream inputStream = null;
        FileOutputStream fos = null;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream == null) return null;
            File tempFile = File.createTempFile("upload_", ".jpg", context.getCacheDir());
            fos = new FileOutputStream(tempFile);
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                fos.write(buffer, 0, read);
            }
            fos.flush();
            return tempFile;
        } catch (IOException e) {
            Log.e(TAG, "uriToFile failed", e);
            return null;
        } finally {
            // Each stream is closed in its own try, so a failure closing one still lets the other
            // close.
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException ignored) {
            }
            try {
                if (fos != null) fos.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void mainThread(Runnable r) {
        // The Runnable is queued on the main looper and runs after main-thread work already
        // queued.
        mainHandler.post(r);
    }

    /**
     * 向服务端拉取 STS 临时密钥（需会员凭证，POST /v1/member/cos.sts）
     */
    private static class StsCredentialProvider extends BasicLifecycleCredentialProvider {
        @Override
        protected QCloudLifecycleCredentials fetchNewCredentials() throws CosXmlClientException {
            try {
                JSONObject data = requestStsFromServer();
                JSONObject cred = data.getJSONObject("credentials");
                String tmpSecretId = cred.getString("tmpSecretId");
                String tmpSecretKey = cred.getString("tmpSecretKey");
                String sessionToken = cred.getString("sessionToken");
                // Times are in seconds. If the server omits startTime, the start is now. If it
                // omits expiredTime, keys last 1800 s, so a startTime of 1700000000 gives an
                // expiry of 1700001800.
                long startSec = data.optLong("startTime", System.currentTimeMillis() / 1000L);
                long expSec = data.optLong("expiredTime", startSec + 1800);
                return new SessionQCloudCredentials(tmpSecretId, tmpSecretKey, sessionToken, startSec, expSec);
            } catch (Exception e) {
                Log.e(TAG, "fetch STS failed", e);
                throw new CosXmlClientException(20000,
                        "获取 COS 临时密钥失败: " + e.getMessage());
            }
        }

        private JSONObject requestStsFromServer() throws Exception {
            String token = UserInfo.getInstance().getToken();
            // Without a member token, the request fails before any network call.
            if (token == null || token.isEmpty()) {
                throw new IOException("请重新登录后再上传（缺少会员凭证）");
            }
            String url = APIConfig.getApiUrl("/v1/member/cos.sts");
            // POSTs an empty JSON object and sends the member token with it.
            ApiHttp.Result r = ApiHttp.exchange("POST", url, "{}", token);
            JSONObject root = new JSONObject(r.body);
            // The response must have success true and a data object. Otherwise the server's
            // message, or a default text, becomes the error.
            if (!root.optBoolean("success", false) || root.optJSONObject("data") == null) {
                throw new IOException(root.optString("message", "STS 接口失败"));
            }
            return root.getJSONObject("data");
        }
    }
}
