package com.priririx.im.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.priririx.im.R;
import com.priririx.im.identity.IdentityManager;
import com.priririx.im.login.LoginForDevActivity;
import com.priririx.im.update.AppUpdateHelper;
import com.priririx.im.utils.DemoLog;
import com.priririx.im.vip.VipHubFragmentRegistrar;
import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.qcloud.tuikit.tuicontact.classicui.util.ClassicUIUtils;
import com.tencent.qcloud.tuikit.tuiconversation.bean.ConversationInfo;
import com.tencent.qcloud.tuikit.tuiconversation.classicui.interfaces.OnConversationAdapterListener;
import com.tencent.qcloud.tuikit.tuiconversation.classicui.page.TUIConversationFragment;
import com.tencent.qcloud.tuikit.tuiconversation.classicui.widget.ConversationLayout;
import com.tencent.qcloud.tuikit.tuiconversation.classicui.widget.ConversationListAdapter;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 主页：会话列表（注册私密群 Hub 钩子）、启动时检查更新、推送点击的落点。
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    /** Extra set by the push receivers on the notification's intent. */
    public static final String EXTRA_PUSH = "push_extra";

    /** The live main screen, so an account switch can close it. Cleared when it is destroyed. */
    private static WeakReference<MainActivity> sInstance;

    public static void finishMainActivity() {
        MainActivity activity = sInstance != null ? sInstance.get() : null;
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    /**
     * Set on the fragment's adapter as soon as its view exists. The hook posted by
     * VipHubFragmentRegistrar reads it later and wraps it, so hub rows stay with the hook and
     * every other tap comes here.
     */
    private final OnConversationAdapterListener conversationListener = new OnConversationAdapterListener() {
        @Override
        public void onItemClick(View view, int position, ConversationInfo info) {
            // 进入会话前先切换到该会话对应的身份。
            IdentityManager.getInstance().switchBeforeChat(info, () -> runOnUiThread(() -> startChat(info)));
        }

        @Override
        public void onItemLongClick(View view, ConversationInfo info) {
        }

        @Override
        public void onConversationChanged(List<ConversationInfo> dataSource) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (V2TIMManager.getInstance().getLoginStatus() == V2TIMManager.V2TIM_STATUS_LOGOUT) {
            // Opened from a push in a new process: the login screen logs in from the saved
            // session and opens this page again.
            startActivity(new Intent(this, LoginForDevActivity.class));
            finish();
            return;
        }
        sInstance = new WeakReference<>(this);
        setContentView(R.layout.main_activity);

        // Must be registered before the fragment is added, so the hook sees its view created.
        VipHubFragmentRegistrar.register(this);
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment fragment,
                                              @NonNull View view, @Nullable Bundle state) {
                if (!(fragment instanceof TUIConversationFragment)) {
                    return;
                }
                ConversationLayout layout = view.findViewById(
                        com.tencent.qcloud.tuikit.tuiconversation.R.id.conversation_layout);
                ConversationListAdapter adapter = layout != null ? layout.getConversationList().getAdapter() : null;
                if (adapter != null) {
                    adapter.setOnConversationAdapterListener(conversationListener);
                }
            }
        }, false);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_fragment_container, new TUIConversationFragment())
                    .commit();
            // Nothing waits on the launch check, so there is no continuation.
            AppUpdateHelper.checkOnLaunch(this, null);
        }
        handlePushExtra(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handlePushExtra(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The install-permission screen returns here; the update helper resumes the install.
        AppUpdateHelper.onActivityResult(this, requestCode);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sInstance != null && sInstance.get() == this) {
            sInstance = null;
        }
    }

    private void handlePushExtra(Intent intent) {
        String extra = intent != null ? intent.getStringExtra(EXTRA_PUSH) : null;
        if (TextUtils.isEmpty(extra)) {
            return;
        }
        DemoLog.i(TAG, "opened from push, extra=" + extra);
        // Handled once: a recreated page does not see it again.
        intent.removeExtra(EXTRA_PUSH);
    }

    private void startChat(ConversationInfo info) {
        int chatType = info.isGroup() ? V2TIMConversation.V2TIM_GROUP : V2TIMConversation.V2TIM_C2C;
        ClassicUIUtils.startChatActivity(info.getId(), chatType, info.getTitle(), info.getGroupType());
    }
}
