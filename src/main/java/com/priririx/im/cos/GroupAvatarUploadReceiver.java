/*
 * Handles a broadcast asking for a group avatar upload, sends the image to COSUploader, and on
 * success relays the returned URL through an in-process broadcast and a toast. The image comes
 * either as a Uri extra or as a file path; the Uri wins when both are present, and a path is first
 * decoded into a Bitmap. Results arrive asynchronously through the upload callbacks. If neither
 * extra is present, the receiver logs the request and does nothing else.
 */
package com.priririx.im.cos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.tencent.qcloud.tuicore.util.ToastUtil;

import java.io.File;
import java.io.FileInputStream;

public class GroupAvatarUploadReceiver extends BroadcastReceiver {
    private static final String TAG = "GroupAvatarUploadReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any intent without exactly this action string is ignored.
        if (!"com.priririx.im.UPLOAD_GROUP_AVATAR".equals(intent.getAction())) {
            return;
        }

        // Declared final so the anonymous callbacks can capture it; it only decides whether
        // notifyActivity sends anything and is not copied into the outgoing intent.
        final String activityName = intent.getStringExtra("activity");
        Uri imageUri = intent.getParcelableExtra("imageUri");
        String imagePath = intent.getStringExtra("imagePath");
        
        Log.d(TAG, "Received group avatar upload request. Activity: " + activityName);

        if (imageUri != null) {
            // 使用Uri上传
            COSUploader.getInstance(context).uploadAvatarImage(context, imageUri, new COSUploader.UploadCallback() {
                @Override
                public void onSuccess(String url) {
                    Log.d(TAG, "Group avatar upload success: " + url);
                    notifyActivity(context, activityName, url);
                    ToastUtil.toastShortMessage("上传成功");
                }

                @Override
                public void onError(String error) {
                    Log.e(TAG, "Group avatar upload error: " + error);
                    ToastUtil.toastShortMessage("上传失败: " + error);
                }
            });
        } else if (imagePath != null) {
            // 使用图片路径（临时文件）
            try {
                File imageFile = new File(imagePath);
                Bitmap bitmap;
                // Try-with-resources closes the stream before the upload starts. decodeStream
                // returns null for content it cannot decode, which is handled by the else branch
                // below.
                try (FileInputStream fis = new FileInputStream(imageFile)) {
                    bitmap = BitmapFactory.decodeStream(fis);
                }
                if (bitmap != null) {
                    COSUploader.getInstance(context).uploadAvatarImage(context, bitmap, new COSUploader.UploadCallback() {
                        @Override
                        public void onSuccess(String url) {
                            Log.d(TAG, "Group avatar upload success: " + url);
                            notifyActivity(context, activityName, url);
                            ToastUtil.toastShortMessage("上传成功");
                            // 删除临时文件
                            try {
                                // The file is removed only after a successful upload, so on error
                                // it stays on disk; the boolean result of delete is not checked.
                                new File(imagePath).delete();
                            } catch (Exception e) {
                                Log.w(TAG, "Failed to delete temp file: " + e.getMessage());
                            }
                        }

                        @Override
                        public void onError(String error) {
                            Log.e(TAG, "Group avatar upload error: " + error);
                            ToastUtil.toastShortMessage("上传失败: " + error);
                        }
                    });
                } else {
                    ToastUtil.toastShortMessage("无法读取图片");
                }
            } catch (Exception e) {
                Log.e(TAG, "Error reading image file: " + e.getMessage(), e);
                ToastUtil.toastShortMessage("读取图片失败: " + e.getMessage());
            }
        }
    }

    /**
     * Uses LocalBroadcastManager, so only receivers registered in this process for the success
     * action get the URL under the "avatarUrl" key. If either the activity name or the URL is
     * null, nothing is sent.
     */
    private void notifyActivity(Context context, String activityName, String avatarUrl) {
        // 使用本地广播通知Activity
        if (activityName != null && avatarUrl != null) {
            try {
                Intent callbackIntent = new Intent("com.priririx.im.GROUP_AVATAR_UPLOAD_SUCCESS");
                callbackIntent.putExtra("avatarUrl", avatarUrl);
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(callbackIntent);
                Log.d(TAG, "Sent callback broadcast for activity: " + activityName);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying activity: " + e.getMessage(), e);
            }
        }
    }
}
