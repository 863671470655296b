/*
 * Shows the signed-in user's QR card and lets the user copy the ID or save the card to the
 * gallery. The priririx ID is resolved, wrapped in a small JSON string, and drawn by ZXing into a
 * bitmap, while an IM profile lookup fills in the name and avatar. onCreate runs view lookup,
 * listener setup and generateQRCode in that order. Profile loading and copy binding only happen
 * once an ID is found. currentPriririxId feeds the copy actions, and qrBitmap gates saving, which
 * renders the whole container to a JPEG in MediaStore, after a storage permission round trip on
 * Android 9 and lower.
 */
package com.priririx.im.qr;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.priririx.im.R;
import com.priririx.im.bean.UserInfo;
import com.priririx.im.profile.ProfileDisplayHelper;
import com.priririx.im.utils.DemoLog;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.qcloud.tuicore.TUILogin;
import com.tencent.qcloud.tuicore.util.ToastUtil;
import com.tencent.qcloud.tuikit.timcommon.component.gatherimage.ShadeImageView;
import com.tencent.qcloud.tuikit.timcommon.component.impl.GlideEngine;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的二维码页面Activity
 * 显示用户头像、用户名、轻聊号和二维码
 */
public class MyQRCodeActivity extends AppCompatActivity {
    private static final String TAG = "MyQRCodeActivity";
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult; results carrying any
     * other code are ignored there.
     */
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 1002;

    private ImageView backButton;
    private TextView titleText;
    private TextView saveButton;
    private ShadeImageView avatarImageView;
    private TextView nameLabel;
    private TextView idLabel;
    private ImageView qrImageView;
    private TextView tipLabel;
    /**
     * Rendered as a whole when saving, so whatever it shows at that moment (avatar, name, ID, QR)
     * is what lands in the gallery image.
     */
    private LinearLayout containerView;
    private TextView scanLinkLabel;

    /**
     * Set once in generateQRCode; while null or empty, copyPriririxId does nothing.
     */
    private String currentPriririxId;
    /**
     * Stays null until encoding succeeds and remains null if ZXing threw; both the save button and
     * saveQRCodeToAlbum check it before saving.
     */
    private Bitmap qrBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_qr_code);

        // initViews must come first because setupListeners and generateQRCode dereference the view
        // fields; setupListeners calls setOnClickListener on them without null checks.
        initViews();
        setupListeners();
        generateQRCode();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        backButton = findViewById(R.id.btn_back);
        titleText = findViewById(R.id.tv_title);
        saveButton = findViewById(R.id.btn_save);
        avatarImageView = findViewById(R.id.iv_avatar);
        nameLabel = findViewById(R.id.tv_name);
        idLabel = findViewById(R.id.tv_id);
        qrImageView = findViewById(R.id.iv_qr_code);
        tipLabel = findViewById(R.id.tv_tip);
        containerView = findViewById(R.id.container_view);
        scanLinkLabel = findViewById(R.id.tv_scan_link);
        if (idLabel != null) {
            idLabel.setOnClickListener(v -> copyPriririxId());
            // Returning true consumes the long press, so no further long-press handling runs after
            // the copy.
            idLabel.setOnLongClickListener(v -> {
                copyPriririxId();
                return true;
            });
        }
    }

    /**
     * 设置监听器
     */
    private void setupListeners() {
        backButton.setOnClickListener(v -> finish());

        // A failed generation leaves qrBitmap null, so the user sees the same failure toast again
        // instead of reaching the permission flow.
        saveButton.setOnClickListener(v -> {
            if (qrBitmap != null) {
                checkStoragePermission();
            } else {
                ToastUtil.toastShortMessage("二维码生成失败");
            }
        });

        // 点击"扫一扫"按钮，跳转到扫一扫页面
        scanLinkLabel.setOnClickListener(v -> {
            Intent intent = new Intent(this, ScanQRCodeActivity.class);
            startActivity(intent);
        });
    }

    /**
     * 生成二维码
     */
    private void generateQRCode() {
        // 优先从本地UserInfo获取轻聊号
        String priririxId = UserInfo.getInstance().getPriririxId();
        // ProfileDisplayHelper is only consulted when the locally stored ID is null or empty.
        if (TextUtils.isEmpty(priririxId)) {
            priririxId = ProfileDisplayHelper.getDisplayUserId(null);
        }
        currentPriririxId = priririxId;

        DemoLog.d(TAG, "当前轻聊号: " + currentPriririxId);

        // Returning here skips loadUserInfo and bindPriririxIdCopy, so the labels keep their
        // layout text and the copy hint stays unbound.
        if (currentPriririxId == null || currentPriririxId.isEmpty()) {
            ToastUtil.toastShortMessage("获取用户ID失败");
            return;
        }

        // 生成二维码内容（包含轻聊号）
        String qrContent = createQRContent(currentPriririxId);
        DemoLog.d(TAG, "二维码内容: " + qrContent);

        // 生成二维码位图
        qrBitmap = generateQRCodeBitmap(qrContent, 300, 300);
        if (qrBitmap != null) {
            qrImageView.setImageBitmap(qrBitmap);
            DemoLog.d(TAG, "二维码生成成功");
        } else {
            ToastUtil.toastShortMessage("二维码生成失败");
        }

        // 加载并显示用户信息
        loadUserInfo();
        // loadUserInfo only starts an asynchronous lookup, so this binding runs before the profile
        // arrives. It repeats the listeners from initViews, adds one to the copy hint and hides
        // the search status.
        bindPriririxIdCopy();
    }

    /**
     * 绑定轻聊号点击复制，并隐藏搜索状态提示。
     */
    private void bindPriririxIdCopy() {
        if (idLabel == null || TextUtils.isEmpty(currentPriririxId)) {
            return;
        }
        idLabel.setOnClickListener(v -> copyPriririxId());
        idLabel.setOnLongClickListener(v -> {
            copyPriririxId();
            return true;
        });
        // Both views are looked up on demand and null-checked, so a layout without either still
        // binds the ID label.
        TextView copyHintView = findViewById(R.id.tv_copy_hint);
        if (copyHintView != null) {
            copyHintView.setOnClickListener(v -> copyPriririxId());
        }
        TextView searchStatusView = findViewById(R.id.tv_search_status);
        if (searchStatusView != null) {
            searchStatusView.setVisibility(View.GONE);
        }
    }

    /**
     * 复制轻聊号到剪贴板。
     */
    private void copyPriririxId() {
        if (TextUtils.isEmpty(currentPriririxId)) {
            return;
        }
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm != null) {
            // The clip holds the bare ID without the "轻聊号: " prefix shown on the label; the label
            // string is only the clip's description.
            ClipData clip = ClipData.newPlainText("priririx_id", currentPriririxId);
            cm.setPrimaryClip(clip);
            ToastUtil.toastShortMessage("已复制轻聊号");
        }
    }

    /**
     * 创建二维码内容
     * 格式: {"priririx_id":"...","userID":"...","type":"user","timestamp":...}
     */
    private String createQRContent(String userID) {
        // Both priririx_id and userID receive the same value, inserted as-is between quotes.
        // Example: ID "abc" at time 123 gives
        // {"priririx_id":"abc","userID":"abc","type":"user","timestamp":123}.
        return "{\"priririx_id\":\"" + userID + "\",\"userID\":\"" + userID + "\",\"type\":\"user\",\"timestamp\":"
                + System.currentTimeMillis() + "}";
    }

    /**
     * 生成二维码位图
     */
    static Bitmap generateQRCodeBitmap(String content, int width, int height) {
        try {
            QRCodeWriter qrCodeWriter = new QRCodeWriter();

            // 设置编码参数
            Map<EncodeHintType, Object> hints = new HashMap<>();
            // UTF-8 makes non-ASCII content encode as UTF-8 bytes; a margin of 1 shrinks ZXing's
            // default four-module quiet zone so the code fills more of the image.
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 1);

            // 生成二维码矩阵
            BitMatrix bitMatrix = qrCodeWriter.encode(content, BarcodeFormat.QR_CODE, width, height, hints);

            // 将矩阵转换为位图
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    // A set matrix cell is a dark module; for 300 by 300 this loop makes 90,000
                    // setPixel calls.
                    bitmap.setPixel(x, y, bitMatrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                }
            }

            return bitmap;
        } catch (WriterException e) {
            DemoLog.e(TAG, "生成二维码失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * 加载用户信息
     */
    private void loadUserInfo() {
        // Normalising null to "" keeps the labels from ever reading "null" and lets the isEmpty
        // checks below work.
        String priririxId = currentPriririxId != null ? currentPriririxId : "";

        // 1. 尝试从本地UserInfo获取真实userID
        String realUserId = UserInfo.getInstance().getRealUserId();
        if (realUserId == null || realUserId.isEmpty()) {
            // 2. 从腾讯云IM获取登录用户ID
            realUserId = TUILogin.getLoginUser();
        }

        // Without an IM account there is no profile lookup. The avatar keeps its layout default
        // and the name falls back to the priririx ID.
        if (realUserId == null || realUserId.isEmpty()) {
            idLabel.setText("轻聊号: " + priririxId);
            if (!priririxId.isEmpty()) {
                nameLabel.setText(priririxId);
            }
            return;
        }

        // 使用腾讯云IM的getUsersInfo接口获取用户信息
        V2TIMManager.getInstance().getUsersInfo(Arrays.asList(realUserId), new V2TIMValueCallback<List<V2TIMUserFullInfo>>() {
            @Override
            public void onSuccess(List<V2TIMUserFullInfo> result) {
                DemoLog.d(TAG, "获取用户信息成功，数量: " + result.size());
                // Only the first entry is used because one ID was requested; an empty result
                // leaves every label as it was.
                if (result != null && !result.isEmpty()) {
                    V2TIMUserFullInfo userInfo = result.get(0);
                    String nickName = userInfo.getNickName();
                    String faceUrl = userInfo.getFaceUrl();
                    DemoLog.d(TAG, "用户昵称: " + nickName + ", 头像: " + faceUrl);

                    runOnUiThread(() -> {
                        // 显示用户昵称
                        if (nickName != null && !nickName.isEmpty()) {
                            nameLabel.setText(nickName);
                        } else {
                            // If the nickname is empty, the name falls back to the priririx ID,
                            // then to the IM user ID.
                            nameLabel.setText(!priririxId.isEmpty() ? priririxId : userInfo.getUserID());
                        }

                        // 显示轻聊号
                        idLabel.setText("轻聊号: " + priririxId);

                        // 显示头像
                        if (faceUrl != null && !faceUrl.isEmpty()) {
                            // GlideEngine loads the remote avatar; an empty URL shows the default
                            // icon instead of leaving a stale image.
                            GlideEngine.loadUserIcon(avatarImageView, faceUrl);
                        } else {
                            avatarImageView.setImageResource(R.drawable.default_user_icon);
                        }
                    });
                }
            }

            @Override
            public void onError(int code, String desc) {
                DemoLog.e(TAG, "获取用户信息失败: code=" + code + ", desc=" + desc);
                runOnUiThread(() -> {
                    // On failure the avatar is left untouched and the name shows the priririx ID,
                    // which may be empty here.
                    nameLabel.setText(priririxId);
                    idLabel.setText("轻聊号: " + priririxId);
                });
            }
        });
    }

    /**
     * 检查存储权限
     * Android 10 起直接使用MediaStore保存图片；Android 9 及以下先申请存储权限
     */
    private void checkStoragePermission() {
        DemoLog.d(TAG, "检查存储权限 - Android版本: " + Build.VERSION.SDK_INT);
        DemoLog.d(TAG, "TIRAMISU版本: " + Build.VERSION_CODES.TIRAMISU);
        DemoLog.d(TAG, "应用targetSdkVersion: 33");

        // Android 10+ goes straight to MediaStore; Android 9 and lower needs WRITE_EXTERNAL_STORAGE first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ 设备，使用MediaStore直接保存，不需要WRITE_EXTERNAL_STORAGE权限
            DemoLog.d(TAG, "Android 13+ 设备，使用MediaStore直接保存");
            saveQRCodeToAlbum();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            // Example: on API 28 without the permission, the save is deferred until
            // onRequestPermissionsResult reports a grant.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST_CODE);
        } else {
            // Android 12及以下，同样使用MediaStore直接保存
            DemoLog.d(TAG, "Android 12设备，但应用targetSdkVersion=33，使用MediaStore直接保存");
            // Reached on API 29 to 32, and on API 28 or lower when the permission was already
            // granted.
            saveQRCodeToAlbum();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        DemoLog.d(TAG, "权限请求结果回调 - requestCode: " + requestCode 
                + ", permissions: " + Arrays.toString(permissions)
                + ", grantResults: " + Arrays.toString(grantResults));

        if (requestCode == STORAGE_PERMISSION_REQUEST_CODE) {
            DemoLog.d(TAG, "处理存储权限请求结果");
            // An empty grantResults array means the request was interrupted; that case falls
            // through to the cancel branch below.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限已授予
                DemoLog.d(TAG, "存储权限已授予，开始保存");
                saveQRCodeToAlbum();
            } else {
                // 权限被拒绝
                DemoLog.d(TAG, "存储权限被拒绝");
                DemoLog.d(TAG, "权限被拒绝，grantResults[0] = " + (grantResults.length > 0 ? grantResults[0] : "null"));
                
                // 检查用户是否选择了"永不再询问"
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // After a denial, a false rationale flag means the system will not prompt
                    // again, so only the settings page can grant the permission.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, 
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // 用户选择了"永不再询问"，需要引导到设置页面
                        DemoLog.d(TAG, "用户选择了不再询问，需要引导到设置页面");
                        showPermissionDeniedDialog();
                    } else {
                        // 用户只是拒绝了，可以再次请求
                        DemoLog.d(TAG, "用户拒绝了权限，可以再次请求");
                        ToastUtil.toastShortMessage("需要存储权限才能保存图片");
                    }
                } else {
                    DemoLog.d(TAG, "权限请求被取消或其他错误");
                    ToastUtil.toastShortMessage("需要存储权限才能保存图片");
                }
            }
        }
    }

    /**
     * 显示权限被拒绝对话框
     */
    private void showPermissionDeniedDialog() {
        new AlertDialog.Builder(this)
                .setTitle("需要存储权限")
                .setMessage("保存图片到相册需要存储权限。请在设置中开启存储权限。")
                .setPositiveButton("去设置", (dialog, which) -> {
                    // 跳转到应用设置页面
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The package URI points the settings screen at this app's own details page.
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                })
                .setNegativeButton("取消", (dialog, which) -> {
                    ToastUtil.toastShortMessage("无法保存图片");
                })
                .show();
    }

    /**
     * 保存二维码到相册
     */
    private void saveQRCodeToAlbum() {
        if (qrBitmap == null) {
            ToastUtil.toastShortMessage("二维码生成失败");
            return;
        }

        try {
            // 创建包含头像、名字、轻聊号和二维码的完整图片
            Bitmap fullBitmap = createBitmapFromView(containerView);

            String fileName = "我的二维码_" + System.currentTimeMillis() + ".jpg";
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // RELATIVE_PATH exists only from API 29; on older versions MediaStore picks the
                // location itself.
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Priririx");
            }

            // Insert creates the gallery entry before any bytes exist, which is why a failed
            // compress below has to delete it.
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                OutputStream outputStream = getContentResolver().openOutputStream(uri);
                if (outputStream != null) {
                    boolean written;
                    try {
                        // The finally block closes the stream even if compress throws; the
                        // exception then reaches the outer catch, and the inserted entry is not
                        // removed on that path.
                        written = fullBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                    } finally {
                        outputStream.close();
                    }
                    if (written) {
                        ToastUtil.toastShortMessage("保存成功");
                        DemoLog.d(TAG, "图片保存成功: " + fileName);
                    } else {
                        // Nothing usable was written, so the empty gallery entry goes too.
                        getContentResolver().delete(uri, null, null);
                        ToastUtil.toastShortMessage("保存失败");
                    }
                } else {
                    ToastUtil.toastShortMessage("保存失败：无法创建输出流");
                }
            } else {
                ToastUtil.toastShortMessage("保存失败：无法创建文件");
            }
        } catch (Exception e) {
            DemoLog.e(TAG, "保存图片失败: " + e.getMessage());
            ToastUtil.toastShortMessage("保存失败: " + e.getMessage());
        }
    }

    /**
     * 从View创建Bitmap
     */
    private Bitmap createBitmapFromView(View view) {
        // Painting white first means transparent parts of the view come out white rather than
        // black once compressed to JPEG, which has no alpha.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFFFFFFFF); // 白色背景
        view.draw(canvas);
        return bitmap;
    }
}
