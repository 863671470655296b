/*
 * Receives a broadcast asking for an avatar upload and passes the image to COSUploader. A Uri is
 * uploaded as is. A file path must resolve inside the app cache directory; it is then decoded to a
 * Bitmap before upload. COSUploader runs its callbacks on the main thread. On success they send a
 * local broadcast carrying the public URL and show a toast. After a successful path-based upload,
 * the source file is deleted.
 */
package com.priririx.im.cos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tencent.qcloud.tuicore.util.ToastUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 头像上传广播接收器
 */
public class AvatarUploadReceiver extends BroadcastReceiver {
    private static final String TAG = "AvatarUploadReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling equals on the constant means a null action also falls through to return instead
        // of throwing.
        if (!"com.priririx.im.UPLOAD_AVATAR_FROM_SELECT".equals(intent.getAction())) {
            return;
        }

        String activityName = intent.getStringExtra("activityName");
        Uri imageUri = intent.getParcelableExtra("imageUri");
        String imagePath = intent.getStringExtra("imagePath");

        Log.d(TAG, "Received avatar upload request. Activity: " + activityName);

        // A Uri takes precedence over a path when both are present. When both are null, the method
        // ends silently with no toast.
        if (imageUri != null) {
            // 直接上传Uri
            COSUploader.getInstance(context).uploadAvatarImage(context, imageUri, new COSUploader.UploadCallback() {
                @Override
                public void onSuccess(String cosUrl) {
                    Log.d(TAG, "Avatar upload success: " + cosUrl);
                    notifyActivity(context, activityName, cosUrl);
                    ToastUtil.toastShortMessage("上传成功");
                }

                @Override
                public void onError(String error) {
                    Log.e(TAG, "Avatar upload error: " + error);
                    ToastUtil.toastShortMessage("上传失败: " + error);
                }
            });
        } else if (imagePath != null) {
            // 从文件路径读取Bitmap并上传
            try {
                File imageFile = new File(imagePath);
                // Only files whose canonical path lies under the cache directory are read. Any
                // other path gets a toast and nothing is opened.
                if (!isInCacheDir(context, imageFile)) {
                    Log.w(TAG, "Image path outside cache dir: " + imagePath);
                    ToastUtil.toastShortMessage("无法读取图片");
                    return;
                }
                Bitmap bitmap;
                // Try-with-resources closes the stream before the upload starts. decodeStream
                // returns null for data it cannot decode, which the branch below reports as
                // unreadable.
                try (FileInputStream in = new FileInputStream(imageFile)) {
                    bitmap = BitmapFactory.decodeStream(in);
                }

                if (bitmap != null) {
                    COSUploader.getInstance(context).uploadAvatarImage(context, bitmap, new COSUploader.UploadCallback() {
                        @Override
                        public void onSuccess(String cosUrl) {
                            Log.d(TAG, "Avatar upload success: " + cosUrl);
                            notifyActivity(context, activityName, cosUrl);
                            ToastUtil.toastShortMessage("上传成功");
                            
                            // 删除临时文件
                            try {
                                // The source file is removed only after a successful upload. On an
                                // upload error or a decode failure it stays in the cache
                                // directory. COSUploader separately deletes its own JPEG copy.
                                new File(imagePath).delete();
                            } catch (Exception e) {
                                Log.w(TAG, "Failed to delete temp file: " + e.getMessage());
                            }
                        }

                        @Override
                        public void onError(String error) {
                            Log.e(TAG, "Avatar upload error: " + error);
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
     * 判断文件是否位于应用缓存目录内
     */
    private static boolean isInCacheDir(Context context, File file) {
        try {
            String base = context.getCacheDir().getCanonicalPath();
            String target = file.getCanonicalPath();
            // Appending the separator stops a sibling such as ".../cache2/a.jpg" from matching
            // ".../cache". It also rejects the cache directory itself. Canonical paths resolve
            // "..", so ".../cache/../files/a.jpg" is rejected too.
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            // If either path cannot be resolved, the file is treated as outside the cache
            // directory.
            return false;
        }
    }

    /**
     * 通知目标Activity上传结果
     */
    private void notifyActivity(Context context, String activityName, String cosUrl) {
        // 通过本地广播通知目标Activity
        if (activityName != null && cosUrl != null) {
            // activityName only gates the broadcast and is logged; it is not put into the intent.
            // Every local receiver registered for this action gets the URL.
            try {
                Intent callbackIntent = new Intent("com.priririx.im.AVATAR_UPLOAD_SUCCESS");
                callbackIntent.putExtra("avatarUrl", cosUrl);
                // LocalBroadcastManager delivers only to receivers registered within this process.
                LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(callbackIntent);
                Log.d(TAG, "Sent callback broadcast for activity: " + activityName);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying activity: " + e.getMessage(), e);
            }
        }
    }

}
