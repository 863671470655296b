/*
 * Scans QR codes, either continuously from the camera or once from a picked gallery image, and
 * sends the decoded text to a group join, a user profile or the add-friend page. Each camera
 * result pauses scanning and goes to handleQRResult, the same entry the image path uses.
 * handleQRResult first reads JSON group or user codes, then falls back to substring extraction, or
 * treats non-JSON text as a user ID. Group codes fetch group info and the member list, then either
 * open the chat or join according to the group's add option. User codes are looked up through
 * FriendApiBridge or the IM SDK. Most failure paths show a toast and call resumeScanning, while
 * successful navigation finishes this activity; onResume and onPause start and stop the camera
 * around visibility.
 */
package com.priririx.im.qr;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.priririx.im.R;
import com.priririx.im.friend.FriendApiBridge;
import com.priririx.im.identity.IdentityManager;
import com.priririx.im.utils.DemoLog;
import com.tencent.imsdk.v2.V2TIMGroupInfo;
import com.tencent.imsdk.v2.V2TIMGroupInfoResult;
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo;
import com.tencent.imsdk.v2.V2TIMGroupMemberInfoResult;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.qcloud.tuicore.TUICore;
import com.tencent.qcloud.tuicore.TUILogin;
import com.tencent.qcloud.tuicore.interfaces.TUIValueCallback;
import com.tencent.qcloud.tuicore.util.ToastUtil;
import com.tencent.qcloud.tuikit.tuicontact.bean.ContactItemBean;
import com.tencent.qcloud.tuikit.tuicontact.classicui.pages.AddMoreDetailActivity;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 扫描二维码页面
 */
public class ScanQRCodeActivity extends AppCompatActivity implements BarcodeCallback {
    
    private static final String TAG = "ScanQRCodeActivity";
    /**
     * The two request codes differ so onRequestPermissionsResult and onActivityResult can each
     * tell their own callback apart: 1001 is used only for the camera permission and 1002 only for
     * the album pick.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 1001;
    private static final int ALBUM_REQUEST_CODE = 1002;
    
    private DecoratedBarcodeView barcodeView;
    private ImageView backButton;
    private ImageView flashButton;
    private ImageView albumButton;
    private ImageView myQRButton;
    private TextView albumLabel;
    private TextView myQRLabel;
    private View scanLine;
    private View scanFrame;
    
    /**
     * Mirrors the torch state set through barcodeView. Only toggleFlash reads and flips it, to
     * choose between setTorchOff and setTorchOn.
     */
    private boolean isFlashOn = false;
    /**
     * Built once in initScanLineAnimation and started and cancelled together with the scanner. It
     * is set to null in onDestroy so the start and stop guards do nothing afterwards.
     */
    private ObjectAnimator scanLineAnimator;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qr_code);
        
        // initViews must run first because setupListeners and checkCameraPermission use the fields
        // it assigns. checkCameraPermission may start scanning at once when the permission is
        // already granted.
        initViews();
        setupListeners();
        checkCameraPermission();
    }
    
    private void initViews() {
        // Every id must exist in the layout. The decodeContinuous call below makes barcodeResult
        // the receiver of camera decodes, and the animator is only built here; startScanning
        // starts it.
        barcodeView = findViewById(R.id.barcode_scanner);
        backButton = findViewById(R.id.btn_back);
        flashButton = findViewById(R.id.btn_flash);
        albumButton = findViewById(R.id.btn_album);
        myQRButton = findViewById(R.id.btn_my_qr);
        albumLabel = findViewById(R.id.tv_album);
        myQRLabel = findViewById(R.id.tv_my_qr);
        scanLine = findViewById(R.id.scan_line);
        scanFrame = findViewById(R.id.scan_frame);
        
        // 设置扫描回调
        barcodeView.decodeContinuous(this);
        
        // 初始化扫描线动画
        initScanLineAnimation();
    }
    
    /**
     * Sweeps the scan line from -125 to 125 pixels of translationY around its layout position,
     * taking 2000 ms per pass. REVERSE with INFINITE repeats moves it down, then up, at constant
     * speed until it is cancelled.
     */
    private void initScanLineAnimation() {
        // 扫描线从上到下移动
        scanLineAnimator = ObjectAnimator.ofFloat(scanLine, "translationY", -125f, 125f);
        scanLineAnimator.setDuration(2000);
        scanLineAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        scanLineAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        scanLineAnimator.setInterpolator(new LinearInterpolator());
    }
    
    private void startScanLineAnimation() {
        // The isRunning guard stops repeated calls, such as from onCreate and then onResume, from
        // restarting the sweep at the top.
        if (scanLineAnimator != null && !scanLineAnimator.isRunning()) {
            scanLineAnimator.start();
        }
    }
    
    private void stopScanLineAnimation() {
        // Cancelling leaves the line where it stopped; the next start begins again from -125.
        if (scanLineAnimator != null && scanLineAnimator.isRunning()) {
            scanLineAnimator.cancel();
        }
    }
    
    private void setupListeners() {
        backButton.setOnClickListener(v -> finish());
        
        flashButton.setOnClickListener(v -> toggleFlash());
        
        // 相册
        albumButton.setOnClickListener(v -> openAlbum());
        
        // 我的二维码
        myQRButton.setOnClickListener(v -> {
            // The scanner stays underneath this screen: onPause stops the camera and onResume
            // restarts it on return.
            Intent intent = new Intent(this, MyQRCodeActivity.class);
            startActivity(intent);
        });
    }
    
    private void checkCameraPermission() {
        // Without the permission, scanning waits for onRequestPermissionsResult; onResume also
        // skips startScanning until the permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) 
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, 
                new String[]{Manifest.permission.CAMERA}, 
                CAMERA_PERMISSION_REQUEST_CODE);
        } else {
            startScanning();
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, 
                                         @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            // An empty grantResults, as when the request is interrupted, counts as a denial and
            // closes the screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScanning();
            } else {
                ToastUtil.toastShortMessage("需要相机权限才能扫描二维码");
                finish();
            }
        }
    }
    
    private void startScanning() {
        // Called on permission grant, from onResume and from the delayed resumeScanning. It
        // resumes camera preview and decoding, then the sweep animation.
        barcodeView.resume();
        startScanLineAnimation();
    }
    
    private void stopScanning() {
        // The counterpart of startScanning, used on each decoded result and in onPause and
        // onDestroy.
        barcodeView.pause();
        stopScanLineAnimation();
    }
    
    /**
     * 切换闪光灯
     */
    private void toggleFlash() {
        // Flips between the two torch calls based on isFlashOn rather than reading the camera's
        // state.
        if (isFlashOn) {
            barcodeView.setTorchOff();
            isFlashOn = false;
        } else {
            barcodeView.setTorchOn();
            isFlashOn = true;
        }
    }
    
    @Override
    public void barcodeResult(BarcodeResult result) {
        DemoLog.d(TAG, "扫描结果: " + result.getText());
        // Pausing first keeps the continuous decoder from delivering the same code again while the
        // asynchronous lookups below run. Each outcome then either leaves the screen or calls
        // resumeScanning.
        stopScanning();
        
        String qrContent = result.getText();
        // Empty decoded text shows a toast and resumes after the usual one-second delay.
        if (qrContent == null || qrContent.isEmpty()) {
            ToastUtil.toastShortMessage("无法识别二维码");
            resumeScanning();
            return;
        }
        
        // 处理扫描结果
        handleQRResult(qrContent);
    }
    
    /**
     * 处理二维码结果
     */
    private void handleQRResult(String qrContent) {
        // Works in two stages. For example, {"type":"group","groupID":"g1"} joins g1, and
        // {"userID":" u1 "} checks "u1". A group code with an empty groupID, or a user code with
        // no id, falls through to extractUserIDFromQR. Plain text such as u1 is used as it is.
        DemoLog.d(TAG, "处理二维码结果: " + qrContent);
        
        try {
            // 首先检查是否是JSON格式的二维码
            if (qrContent.startsWith("{") && qrContent.endsWith("}")) {
                JSONObject json = new JSONObject(qrContent);
                String type = json.optString("type", "");
                
                // An empty or missing groupID does not return here, so the code falls through to
                // the substring extraction below.
                if ("group".equals(type)) {
                    // 处理群二维码
                    String groupID = json.optString("groupID", "");
                    if (groupID != null && !groupID.isEmpty()) {
                        joinGroupWithGroupID(groupID);
                        return;
                    }
                } else if ("user".equals(type) || json.has("priririx_id") || json.has("userID")) {
                    // 处理用户二维码
                    String priririxId = json.optString("priririx_id", "");
                    // priririx_id wins over userID when both are present, and the chosen value is
                    // trimmed before lookup.
                    if (priririxId == null || priririxId.isEmpty()) {
                        priririxId = json.optString("userID", "");
                    }
                    if (priririxId != null && !priririxId.isEmpty()) {
                        checkUserExists(priririxId.trim());
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // A JSONException from text that starts and ends with braces but is not valid JSON
            // lands here, and the substring extraction below is still tried.
            DemoLog.e(TAG, "解析JSON格式二维码失败: " + e.getMessage());
        }
        
        // 尝试解析普通格式的二维码
        String extractedID = extractUserIDFromQR(qrContent);
        // A null here means the text was braced but neither compact key was found, so it is never
        // used as a plain ID.
        if (extractedID != null && !extractedID.isEmpty()) {
            checkUserExists(extractedID);
        } else {
            ToastUtil.toastShortMessage("无法识别此二维码，请确保扫描的是有效的用户或群二维码");
            resumeScanning();
        }
    }
    
    /**
     * 从二维码中提取用户ID
     */
    private String extractUserIDFromQR(String qrContent) {
        // 二维码格式可能是：
        // 1. 纯文本user ID
        // 2. JSON格式: {"userID":"xxx", ...}
        // 3. JSON格式: {"priririx_id":"xxx", ...}
        
        try {
            // 检查是否是JSON格式
            if (qrContent.startsWith("{") && qrContent.endsWith("}")) {
                // 简单的JSON解析
                int idx = qrContent.indexOf("\"priririx_id\":\"");
                if (idx != -1) {
                    // The offset 15 is the length of "priririx_id":" with its quotes and colon.
                    // For {"priririx_id":"abc"}, idx is 1, start is 16 and the closing quote at 19
                    // gives "abc". Only the compact form, with no space after the colon, is
                    // matched.
                    int start = idx + 15; // "priririx_id":" 的长度
                    int end = qrContent.indexOf("\"", start);
                    if (end != -1) {
                        return qrContent.substring(start, end);
                    }
                }
                
                // 检查是否是userID格式的二维码
                idx = qrContent.indexOf("\"userID\":\"");
                if (idx != -1) {
                    // The offset 10 is the length of "userID":". For {"userID":"u1"}, idx is 1,
                    // start is 11 and end is 13, giving "u1". This key is only reached when
                    // priririx_id is absent or has no closing quote.
                    int start = idx + 10; // "userID":" 的长度
                    int end = qrContent.indexOf("\"", start);
                    if (end != -1) {
                        return qrContent.substring(start, end);
                    }
                }
                // Braced text without either key gives null, so JSON-looking codes are never
                // passed on whole as a user ID.
                return null;
            }
            
            // 如果不是JSON格式，直接返回原内容（可能是纯文本user ID）
            return qrContent;
            
        } catch (Exception e) {
            DemoLog.e(TAG, "解析二维码失败: " + e.getMessage());
        }
        
        // Reached only when the try block above threw.
        return null;
    }
    
    /**
     * 使用群ID加入群：已是成员则直接进入群聊，否则申请加群
     */
    private void joinGroupWithGroupID(String groupID) {
        // Runs as a chain of SDK callbacks: group info, then the member list, then either
        // navigateToGroupChat or applyJoinGroup. Each step only runs after the previous one
        // succeeds or fails.
        DemoLog.d(TAG, "加入群: " + groupID);
        
        // 获取群信息
        V2TIMManager.getGroupManager().getGroupsInfo(
            Arrays.asList(groupID), 
            new V2TIMValueCallback<List<V2TIMGroupInfoResult>>() {
                @Override
                public void onSuccess(List<V2TIMGroupInfoResult> groupResultList) {
                    // One group ID was requested, so an empty result means the lookup returned
                    // nothing for it.
                    if (groupResultList == null || groupResultList.isEmpty()) {
                        runOnUiThread(() -> {
                            ToastUtil.toastShortMessage("群不存在或已解散");
                            resumeScanning();
                        });
                        return;
                    }
                    
                    V2TIMGroupInfoResult groupResult = groupResultList.get(0);
                    // A nonzero per-item result code means that group's lookup failed even though
                    // the call itself succeeded.
                    if (groupResult.getResultCode() != 0 || groupResult.getGroupInfo() == null) {
                        runOnUiThread(() -> {
                            ToastUtil.toastShortMessage("群不存在或已解散");
                            resumeScanning();
                        });
                        return;
                    }
                    
                    // Captured so the nested member-list callback can pass the add option to
                    // applyJoinGroup.
                    V2TIMGroupInfo groupInfo = groupResult.getGroupInfo();
                    
                    // 检查是否已是群成员
                    String selfUserID = TUILogin.getLoginUser();
                    // Requests members with the all-members filter starting at sequence 0. Only
                    // the members returned in this single response are searched for selfUserID.
                    V2TIMManager.getGroupManager().getGroupMemberList(groupID, 
                        V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_FILTER_ALL, 0, 
                        new V2TIMValueCallback<V2TIMGroupMemberInfoResult>() {
                            @Override
                            public void onSuccess(V2TIMGroupMemberInfoResult memberResult) {
                                // A null selfUserID never matches, so that case goes on to
                                // applyJoinGroup.
                                boolean isAlreadyMember = false;
                                if (memberResult.getMemberInfoList() != null) {
                                    for (V2TIMGroupMemberFullInfo member : memberResult.getMemberInfoList()) {
                                        if (selfUserID != null && selfUserID.equals(member.getUserID())) {
                                            isAlreadyMember = true;
                                            break;
                                        }
                                    }
                                }
                                
                                if (isAlreadyMember) {
                                    navigateToGroupChat(groupID);
                                } else {
                                    // 不是成员，申请加群
                                    applyJoinGroup(groupID, groupInfo);
                                }
                            }
                            
                            @Override
                            public void onError(int code, String desc) {
                                // 获取成员列表失败，直接尝试加群
                                applyJoinGroup(groupID, groupInfo);
                            }
                        });
                }
                
                @Override
                public void onError(int code, String desc) {
                    // A failed group lookup shows the SDK's description and returns to scanning.
                    DemoLog.e(TAG, "获取群信息失败: code=" + code + ", desc=" + desc);
                    runOnUiThread(() -> {
                        ToastUtil.toastShortMessage("获取群信息失败: " + desc);
                        resumeScanning();
                    });
                }
            });
    }
    
    /**
     * 按群的加群方式申请加入群
     */
    private void applyJoinGroup(String groupID, V2TIMGroupInfo groupInfo) {
        // Chooses by the group's add option: forbidden stops here, approval-required sends a
        // request, and any other value joins through the backend.
        if (groupInfo.getGroupAddOpt() == V2TIMGroupInfo.V2TIM_GROUP_ADD_FORBID) {
            runOnUiThread(() -> {
                ToastUtil.toastShortMessage("该群不允许加入");
                resumeScanning();
            });
            return;
        }
        
        // After the approval request, the user stays on the scanner, which resumes with a toast
        // whether the request succeeds or fails.
        if (groupInfo.getGroupAddOpt() == V2TIMGroupInfo.V2TIM_GROUP_ADD_AUTH) {
            IdentityManager.getInstance().applyJoinGroupNeedApproval(groupID,
                () -> runOnUiThread(() -> {
                    ToastUtil.toastShortMessage("加群申请已发送，请等待群主或管理员审批");
                    resumeScanning();
                }),
                desc -> runOnUiThread(() -> {
                    ToastUtil.toastShortMessage(desc != null ? desc : "提交加群申请失败");
                    resumeScanning();
                }));
            return;
        }
        
        // The callback's boolean does not change the outcome: success always toasts and opens the
        // chat.
        IdentityManager.getInstance().joinGroupViaBackend(groupID, new IdentityManager.GroupJoinCallback() {
            @Override
            public void onSuccess(boolean isPending) {
                runOnUiThread(() -> {
                    ToastUtil.toastShortMessage("加入群成功");
                    // The flag is IdentityManager's shadowJoin (a private group joined as the
                    // shadow), not a pending state: either way the join is done, and the chat
                    // opens 500 ms after the toast.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        navigateToGroupChat(groupID);
                    }, 500);
                });
            }
            
            @Override
            public void onError(String errorMessage) {
                runOnUiThread(() -> {
                    ToastUtil.toastShortMessage(errorMessage != null ? errorMessage : "加入群失败");
                    resumeScanning();
                });
            }
        });
    }
    
    /**
     * 跳转到群聊
     */
    private void navigateToGroupChat(String groupID) {
        DemoLog.d(TAG, "跳转到群聊: " + groupID);
        
        // Passes groupID under chatId and the SDK's group conversation type under chatType to the
        // activity started by name through TUICore. finish then removes the scanner from the back
        // stack.
        Bundle bundle = new Bundle();
        bundle.putString("chatId", groupID);
        bundle.putInt("chatType", com.tencent.imsdk.v2.V2TIMConversation.V2TIM_GROUP);
        TUICore.startActivity("TUIGroupChatActivity", bundle);
        finish();
    }
    
    /**
     * 先检查用户是否存在
     */
    private void checkUserExists(String userID) {
        DemoLog.d(TAG, "检查用户是否存在: " + userID);
        
        // Two lookup paths: the FriendApiBridge search by this app's ID when enabled, otherwise
        // the IM SDK's user info.
        if (FriendApiBridge.shouldUseFriendApi()) {
            FriendApiBridge.searchUserByPriririxId(
                    userID.trim(),
                    new TUIValueCallback<ContactItemBean>() {
                        @Override
                        public void onSuccess(ContactItemBean bean) {
                            // The found bean goes to the add-friend page, together with the userID
                            // as it was passed in.
                            runOnUiThread(() -> navigateToAddFriend(bean, userID));
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            runOnUiThread(() -> {
                                ToastUtil.toastShortMessage(
                                        errorMessage != null ? errorMessage : "未找到该轻聊号用户");
                                resumeScanning();
                            });
                        }
                    });
            return;
        }
        
        // 获取用户信息
        List<String> userIDList = Arrays.asList(userID);
        // This path uses userID as given, so plain-text codes are not trimmed here. Any non-empty
        // result counts as the user existing and opens FriendProfileActivity.
        V2TIMManager.getInstance().getUsersInfo(userIDList, new V2TIMValueCallback<List<V2TIMUserFullInfo>>() {
            @Override
            public void onSuccess(List<V2TIMUserFullInfo> result) {
                DemoLog.d(TAG, "获取用户信息成功，数量: " + result.size());
                if (result != null && !result.isEmpty()) {
                    // 用户存在，导航到用户详情页
                    navigateToUserProfile(userID);
                } else {
                    ToastUtil.toastShortMessage("用户不存在");
                    resumeScanning();
                }
            }
            
            @Override
            public void onError(int code, String desc) {
                DemoLog.e(TAG, "获取用户信息失败: code=" + code + ", desc=" + desc);
                ToastUtil.toastShortMessage("获取用户信息失败: " + desc);
                resumeScanning();
            }
        });
    }
    
    /**
     * 导航到用户详情页
     */
    private void navigateToUserProfile(String userID) {
        DemoLog.d(TAG, "跳转到用户详情页: " + userID);
        
        // Opens the profile by name through TUICore with the user ID, then closes the scanner.
        Bundle bundle = new Bundle();
        bundle.putString("userID", userID);
        TUICore.startActivity("FriendProfileActivity", bundle);
        finish();
    }
    
    /**
     * 跳转到好友详情页
     */
    private void navigateToFriendProfile(String userID) {
        DemoLog.d(TAG, "跳转到好友详情页: " + userID);
        
        Bundle bundle = new Bundle();
        bundle.putString("userID", userID);
        TUICore.startActivity("FriendProfileActivity", bundle);
        finish();
    }
    
    /**
     * 跳转到添加好友页面
     */
    private void navigateToAddFriend(ContactItemBean contactItemBean, String userID) {
        DemoLog.d(TAG, "跳转到添加好友页面: " + userID);

        // Clears any group ID held in FriendApiBridge's group-friend context before either
        // navigation below.
        FriendApiBridge.setGroupFriendContextGroupId(null);
        // With a bean, AddMoreDetailActivity is started directly and receives it under content.
        // Without one, the page is started by name through TUICore with only the userID.
        if (contactItemBean != null) {
            Intent intent = new Intent(this, AddMoreDetailActivity.class);
            intent.putExtra("content", contactItemBean);
            startActivity(intent);
            finish();
            return;
        }
        
        // 跳转到添加好友详情页
        Bundle bundle = new Bundle();
        bundle.putString("userID", userID);
        TUICore.startActivity("AddMoreDetailActivity", bundle);
        finish();
    }
    
    /**
     * 恢复扫描
     */
    private void resumeScanning() {
        // The one-second delay keeps the just-shown toast readable before decoding restarts. The
        // isFinishing check stops the camera from restarting after finish has already been called.
        barcodeView.postDelayed(() -> {
            if (!isFinishing()) {
                startScanning();
            }
        }, 1000); // 1秒后继续扫描
    }
    
    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {
        // 可以在这里处理可能的结果点，显示扫描框的指示器等
    }
    
    /**
     * 打开相册选择图片
     */
    private void openAlbum() {
        DemoLog.d(TAG, "打开相册选择图片");
        
        // The picked image comes back to onActivityResult under request code 1002.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, ALBUM_REQUEST_CODE);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // A cancelled pick or a missing Uri does nothing here; the camera restarts through
        // onResume once the picker closes.
        if (requestCode == ALBUM_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            Uri selectedImage = data.getData();
            if (selectedImage != null) {
                DemoLog.d(TAG, "选择了图片: " + selectedImage.toString());
                
                // 解析二维码
                scanQRCodeFromImage(selectedImage);
            }
        }
    }
    
    /**
     * 从图片中识别二维码
     */
    private void scanQRCodeFromImage(Uri imageUri) {
        DemoLog.d(TAG, "开始从图片中识别二维码");
        
        try {
            // 读取图片
            Bitmap bitmap;
            // try-with-resources closes the stream after decoding, even when decodeStream throws.
            // The image is decoded at full resolution.
            try (InputStream inputStream = getContentResolver().openInputStream(imageUri)) {
                bitmap = BitmapFactory.decodeStream(inputStream);
            }
            
            // A null bitmap means the stream could not be decoded as an image.
            if (bitmap == null) {
                ToastUtil.toastShortMessage("无法读取图片");
                return;
            }
            
            // 使用ZXing解析二维码
            String qrContent = decodeQRCode(bitmap);
            
            if (qrContent != null && !qrContent.isEmpty()) {
                DemoLog.d(TAG, "从图片中识别到二维码: " + qrContent);
                // Image results take the same path as camera results, so their failures also call
                // resumeScanning.
                handleQRResult(qrContent);
            } else {
                // No resumeScanning call here; the camera restart relies on onResume after the
                // picker returns.
                ToastUtil.toastShortMessage("图片中没有找到二维码");
            }
        } catch (Exception e) {
            DemoLog.e(TAG, "从图片识别二维码失败: " + e.getMessage());
            ToastUtil.toastShortMessage("识别二维码失败: " + e.getMessage());
        }
    }
    
    /**
     * 使用ZXing库解码二维码
     */
    String decodeQRCode(Bitmap bitmap) {
        // Package-private, and returns null on any failure. The pixel array holds width × height
        // ints; for 1080×1920 that is 2,073,600 ints, about 8 MB. getPixels fills it row by row
        // with stride width.
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            
            // 获取图片像素
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            
            // 创建RGBLuminanceSource
            RGBLuminanceSource source = 
                new RGBLuminanceSource(width, height, pixels);
            
            // 创建BinaryBitmap
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
            
            // 使用MultiFormatReader解析
            MultiFormatReader reader = new MultiFormatReader();
            // MultiFormatReader tries every format it supports, so a barcode of another type in
            // the image can be returned too. The hint reads the payload as UTF-8.
            Map<DecodeHintType, Object> hints = new HashMap<>();
            hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
            
            Result result = reader.decode(binaryBitmap, hints);
            return result.getText();
            
        } catch (ReaderException e) {
            // A ReaderException, such as no code being found, gives null, and the caller reports
            // that no QR code was found.
            DemoLog.e(TAG, "二维码识别失败: " + e.getMessage());
            return null;
        } catch (Exception e) {
            DemoLog.e(TAG, "处理图片失败: " + e.getMessage());
            return null;
        }
    }
    
    @Override
    protected void onResume() {
        // Restarts the camera on every return to the foreground, but only once the permission is
        // granted.
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) 
            == PackageManager.PERMISSION_GRANTED) {
            startScanning();
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Stops camera and animation whenever the activity leaves the foreground, including while
        // the album picker or My QR screen is open.
        stopScanning();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops scanning, then cancels the animator and drops it so later start or stop calls have
        // nothing to act on.
        stopScanning();
        if (scanLineAnimator != null) {
            scanLineAnimator.cancel();
            scanLineAnimator = null;
        }
    }
}
