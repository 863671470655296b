// Stand-in for the UI kit's GlideEngine: loads a local file path or file:// Uri into an ImageView, else a placeholder.
package com.tencent.qcloud.tuikit.timcommon.component.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import com.tencent.qcloud.tuikit.timcommon.R;

import java.io.File;

public final class GlideEngine {

    private GlideEngine() {
    }

    public static void loadImage(ImageView imageView, String url) {
        load(imageView, url);
    }

    public static void loadUserIcon(ImageView imageView, String url) {
        load(imageView, url);
    }

    // No network here: remote URLs and unreadable files show the default icon.
    private static void load(ImageView imageView, String url) {
        if (imageView == null) {
            return;
        }
        Bitmap bitmap = null;
        String path = localPath(url);
        if (path != null && new File(path).isFile()) {
            bitmap = BitmapFactory.decodeFile(path);
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(R.drawable.core_default_user_icon_light);
        }
    }

    private static String localPath(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        if (url.startsWith("file://")) {
            return Uri.parse(url).getPath();
        }
        return url.startsWith("/") ? url : null;
    }
}
