package com.priririx.im.qr;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priririx.im.R;
import com.tencent.imsdk.v2.V2TIMGroupInfo;
import com.tencent.imsdk.v2.V2TIMGroupInfoResult;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.qcloud.tuikit.timcommon.component.activities.BaseLightActivity;
import com.tencent.qcloud.tuikit.timcommon.component.impl.GlideEngine;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * 群二维码：在“我的二维码”同一布局中展示群头像、群名与二维码。二维码内容
 * {"type":"group","groupID":"..."} 正是 ScanQRCodeActivity 识别为群的格式。
 */
public class GroupQRCodeActivity extends BaseLightActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_qr_code);
        String groupId = getIntent().getStringExtra("groupID");

        ((TextView) findViewById(R.id.tv_title)).setText("群二维码");
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_save).setVisibility(View.GONE);
        findViewById(R.id.tv_scan_link).setVisibility(View.GONE);
        findViewById(R.id.tv_copy_hint).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.tv_id)).setText("群ID: " + groupId);
        ((TextView) findViewById(R.id.tv_tip)).setText("扫一扫上面的二维码，加入群聊");
        try {
            String content = new JSONObject().put("type", "group").put("groupID", groupId).toString();
            ((ImageView) findViewById(R.id.iv_qr_code))
                    .setImageBitmap(MyQRCodeActivity.generateQRCodeBitmap(content, 300, 300));
        } catch (JSONException e) {
            finish();
            return;
        }

        V2TIMManager.getGroupManager().getGroupsInfo(Collections.singletonList(groupId),
                new V2TIMValueCallback<List<V2TIMGroupInfoResult>>() {
                    @Override
                    public void onSuccess(List<V2TIMGroupInfoResult> results) {
                        V2TIMGroupInfo info = results.isEmpty() ? null : results.get(0).getGroupInfo();
                        if (info != null) {
                            ((TextView) findViewById(R.id.tv_name)).setText(info.getGroupName());
                            GlideEngine.loadUserIcon(findViewById(R.id.iv_avatar), info.getFaceUrl());
                        }
                    }

                    @Override
                    public void onError(int code, String desc) {
                    }
                });
    }
}
