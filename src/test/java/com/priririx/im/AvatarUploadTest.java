/*
 * Drives avatar uploads through broadcasts to the app and reads the outcome from toasts and from
 * success broadcasts on LocalBroadcastManager. image writes a small PNG, and send builds the
 * upload intent with either a Uri or a file path. collect gathers the returned avatarUrl extras,
 * and stored maps a returned URL to the file the storage server wrote under the app's files
 * folder. The single test runs the refusals first, then two uploads that succeed.
 */
package com.priririx.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.priririx.im.bean.UserInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Avatar and group-avatar upload to COS with STS credentials. */
public class AvatarUploadTest extends AppTest {

    /**
     * Every returned URL starts with this prefix; stored strips it to get the object key.
     */
    private static final String URL_PREFIX = "https://your-bucket-appid.cos.ap-guangzhou.myqcloud.com/";

    private final Application app = RuntimeEnvironment.getApplication();

    private File image(File dir, String name) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality argument is ignored for PNG, which is lossless; any small valid image
            // will do.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private void send(String action, String nameExtra, String pathExtra, Uri uri) {
        // The two upload actions name the sender under different extra keys ("activityName" and
        // "activity"), so the key is a parameter.
        Intent intent = new Intent(action).setPackage(app.getPackageName()).putExtra(nameExtra, "ProfileActivity");
        // A Uri wins: when one is given, no path extra is sent.
        if (uri != null) {
            intent.putExtra("imageUri", uri);
        } else {
            intent.putExtra("imagePath", pathExtra);
        }
        // The request goes out as a package-scoped broadcast, while the results come back on the
        // local broadcast manager.
        app.sendBroadcast(intent);
    }

    private List<String> collect(String action) {
        List<String> urls = new ArrayList<>();
        // URLs are added as broadcasts are delivered on the main looper, so callers poll the
        // list's size inside waitFor.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                urls.add(intent.getStringExtra("avatarUrl"));
            }
        }, new IntentFilter(action));
        return urls;
    }

    private File stored(String url) {
        // For example, URL_PREFIX + "priririx/avatar/avatar_7.jpg" maps to
        // files/cos/your-bucket-appid/priririx/avatar/avatar_7.jpg.
        return new File(app.getFilesDir(), "cos/your-bucket-appid/" + url.substring(URL_PREFIX.length()));
    }

    // One test: COSUploader is a process-wide singleton that keeps the credentials it fetched,
    // so the refusals must run before any upload gets credentials.
    @Test
    public void uploadsByUriAndCachePathAndRefusesOutsidePathsAndFailedCredentials() throws Exception {
        File outside = image(app.getFilesDir(), "outside.png");
        // Sent as a path in the files folder rather than the cache, the image is refused with the
        // can't-read-image toast and the file stays in place.
        send("com.priririx.im.UPLOAD_AVATAR_FROM_SELECT", "activityName", outside.getPath(), null);
        waitFor(() -> "无法读取图片".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(outside.exists());

        // An expired token makes the credential fetch fail.
        UserInfo.getInstance().setToken("expired-token");
        // The same file sent as a Uri passes the path check, so it can fail only at the
        // credentials; the toast then chains both error messages.
        send("com.priririx.im.UPLOAD_AVATAR_FROM_SELECT", "activityName", null, Uri.fromFile(outside));
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("上传失败"));
        assertEquals("上传失败: 获取 COS 临时密钥失败: 登录已失效", ShadowToast.getTextOfLatestToast());

        // Registering signs in with a valid token, so the next upload can fetch credentials.
        MainScreenTest.registerOnLoginScreen("carol03");
        List<String> avatars = collect("com.priririx.im.AVATAR_UPLOAD_SUCCESS");
        send("com.priririx.im.UPLOAD_AVATAR_FROM_SELECT", "activityName", null, Uri.fromFile(outside));
        waitFor(() -> avatars.size() == 1);
        // The key is avatar_ plus digits with a .jpg ending even for a PNG source; the next line
        // shows the bytes are stored unchanged.
        assertTrue(avatars.get(0), avatars.get(0).matches(URL_PREFIX + "priririx/avatar/avatar_\\d+\\.jpg"));
        assertArrayEquals(Files.readAllBytes(outside.toPath()), Files.readAllBytes(stored(avatars.get(0)).toPath()));
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());

        List<String> groupAvatars = collect("com.priririx.im.GROUP_AVATAR_UPLOAD_SUCCESS");
        File cached = image(app.getCacheDir(), "group.png");
        // The group action sends a file from the cache folder by path, which is accepted.
        send("com.priririx.im.UPLOAD_GROUP_AVATAR", "activity", cached.getPath(), null);
        waitFor(() -> groupAvatars.size() == 1);
        assertTrue(groupAvatars.get(0).matches(URL_PREFIX + "priririx/avatar/avatar_\\d+\\.jpg"));
        assertTrue(stored(groupAvatars.get(0)).length() > 0);
        // The cached source file is deleted once its upload has been sent.
        assertFalse(cached.exists());
    }
}
