/*
 * Runs the app's login screen, which offers three modes: password login, email-code login and
 * account registration. On every build it reads the launching intent. In add-account mode the form
 * is shown at once. Otherwise it first checks the IM SDK status and the saved UserInfo, and it
 * either jumps straight to MainActivity or tries an auto login before showing the form. A submit
 * goes through performLogin to an APIService call, then to loginIM. loginIM either stores the
 * credentials as an extra account through finishAddingAccount, or it logs into the IM SDK, saves
 * UserInfo and the account store, and opens MainActivity. Between sendVerificationCode and
 * loginWithCode, the verification request id is passed through the "LoginPrefs" SharedPreferences.
 */
package com.priririx.im.login;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.priririx.im.R;
import com.priririx.im.TIMAppService;
import com.priririx.im.account.AccountRecord;
import com.priririx.im.account.AccountStore;
import com.priririx.im.account.AccountSwitcher;
import com.priririx.im.activity.PrivacyPolicyActivity;
import com.priririx.im.activity.UserAgreementActivity;
import com.priririx.im.api.APIService;
import com.priririx.im.bean.UserInfo;
import com.priririx.im.config.AppConfig;
import com.priririx.im.identity.IdentityManager;
import com.priririx.im.main.MainActivity;
import com.priririx.im.utils.DemoLog;
import com.priririx.im.utils.TUIUtils;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.qcloud.tuicore.interfaces.TUICallback;
import com.tencent.qcloud.tuicore.util.ToastUtil;
import com.tencent.qcloud.tuikit.timcommon.component.activities.BaseLightActivity;

/**
 * All form state lives in fields of this activity, and the whole form is rebuilt whenever
 * initActivity runs again, for example after a language change.
 */
public class LoginForDevActivity extends BaseLightActivity {
    private static final String TAG = "LoginForDevActivity";
    /**
     * When this extra is true, initActivity skips both the already-logged-in redirect and the auto
     * login, and a successful login is stored as an additional account and switched to instead of
     * logging into the IM SDK here.
     */
    public static final String EXTRA_ADD_ACCOUNT = "extra_add_account";
    /**
     * The account text copied into the password-login account field after the form is wired; an
     * empty or missing value leaves the field as the layout defines it.
     */
    public static final String EXTRA_PREFILL_ACCOUNT = "extra_prefill_account";
    // IM SDK app id passed to initBeforeLogin (fill in)
    private static final int IM_SDK_APP_ID = 0;
    private View logo;
    private TextView mLoginView;
    private BroadcastReceiver languageChangedReceiver;
    private BroadcastReceiver themeChangedReceiver;
    private EditText mUserAccount;
    private View languageArea;
    private TextView languageTv;
    private View styleArea;
    private TextView styleTv;
    private View modifyTheme;

    // 新的UI组件
    private LinearLayout loginTypeGroup;
    private TextView passwordLoginRadio, codeLoginRadio, registerRadio;
    private EditText emailField, passwordField, emailCodeField, codeField,
            confirmPasswordField, registerAccountField;
    private TextView registerHint;
    private Button sendCodeButton, loginButton;
    private CheckBox agreementCheckbox;
    private TextView userAgreementLink, privacyPolicyLink, errorText;
    private LinearLayout inputContainer;

    // 状态管理
    private boolean isAgreementAccepted = false;
    /**
     * updateLoginUI and performLogin both test 0 and 1 explicitly and treat any other value as
     * registration.
     */
    private int selectedLoginType = 0; // 0: 密码登录, 1: 验证码登录, 2: 注册
    /**
     * Only startCountdown assigns this; stopCountdown and onDestroy cancel it so that no later
     * tick touches the send button.
     */
    private CountDownTimer countDownTimer;
    /**
     * Set to true when the 60 second countdown starts and back to false when it finishes or is
     * stopped.
     */
    private boolean isCodeSent = false; // 标记验证码是否已发送
    /**
     * Set by the two buttons of the registration success dialog and mirrored into the
     * "open_bind_email" preference in LoginPrefs.
     */
    private boolean pendingOpenBindEmail = false; // 注册成功后需要进入设置绑定邮箱
    /**
     * Recomputed from the intent on every initActivity call, so a rebuild after a language change
     * keeps the same mode.
     */
    private boolean isAddingAccount = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The login theme is set before super.onCreate so that it applies before the window and
        // the views are created.
        setTheme(R.style.LoginTheme);
        super.onCreate(savedInstanceState);
        // A language change re-runs initActivity in full, which repeats the login checks and calls
        // setContentView again, so any text typed into the form is lost.
        languageChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                initActivity();
            }
        };
        // Reapplies the theme through setCurrentTheme without rebuilding the layout.
        themeChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LoginForDevActivity.this.setCurrentTheme();
            }
        };
        IntentFilter languageFilter = new IntentFilter();
        IntentFilter themeFilter = new IntentFilter();
        languageFilter.addAction("demoLanguageChangedAction");
        themeFilter.addAction("demoThemeChangedAction");
        // Registered with LocalBroadcastManager, so only in-process broadcasts with these exact
        // action strings reach the receivers; both are unregistered in onDestroy.
        LocalBroadcastManager.getInstance(LoginForDevActivity.this).registerReceiver(languageChangedReceiver,
                languageFilter);
        LocalBroadcastManager.getInstance(LoginForDevActivity.this).registerReceiver(themeChangedReceiver, themeFilter);
        initActivity();
    }

    /**
     * Chooses one of three outcomes: redirect to MainActivity, an asynchronous auto login, or
     * building the form now. Each branch returns, so the form is built synchronously at most once
     * per call.
     */
    private void initActivity() {
        isAddingAccount = getIntent() != null && getIntent().getBooleanExtra(EXTRA_ADD_ACCOUNT, false);
        if (isAddingAccount) {
            continueInitActivity();
            return;
        }

        // 检查用户是否已经登录，如果已登录则直接跳转到主页
        if (V2TIMManager.getInstance().getLoginStatus() != V2TIMManager.V2TIM_STATUS_LOGOUT) {
            DemoLog.i(TAG, "User already logged in, redirecting to MainActivity");
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        // 检查本地是否有保存的登录信息
        UserInfo userInfo = UserInfo.getInstance();
        // Auto login needs all four conditions: a UserInfo instance, a non-empty userId, the
        // autoLogin flag and a non-empty userSig. For example, a saved userId with an empty
        // userSig falls through to the form.
        if (userInfo != null && !TextUtils.isEmpty(userInfo.getUserId()) && userInfo.isAutoLogin() &&
                !TextUtils.isEmpty(userInfo.getUserSig())) {
            DemoLog.i(TAG, "Found saved login info, attempting auto login: userId=" + userInfo.getUserId());
            // 尝试自动登录
            TIMAppService.getInstance().initBeforeLogin(IM_SDK_APP_ID);
            LoginWrapper.getInstance().loginIMSDK(
                    LoginForDevActivity.this,
                    AppConfig.DEMO_SDK_APPID,
                    userInfo.getUserId(),
                    userInfo.getUserSig(),
                    TUIUtils.getLoginConfig(),
                    new TUICallback() {
                        @Override
                        public void onSuccess() {
                            DemoLog.i(TAG, "Auto login successful in LoginForDevActivity");
                            // 自动登录成功，跳转到主页
                            Intent intent = new Intent(LoginForDevActivity.this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }

                        @Override
                        public void onError(int errorCode, String errorInfo) {
                            DemoLog.e(TAG, "Auto login failed in LoginForDevActivity: code=" + errorCode
                                    + ", desc=" + errorInfo);
                            // 自动登录失败，显示登录界面
                            continueInitActivity();
                        }
                    });
            // Returning here keeps the form from being built while the auto login is pending; the
            // callbacks decide what happens next.
            return;
        }

        // 没有保存的登录信息，显示登录界面
        continueInitActivity();
    }

    /**
     * Inflates and wires the form. It is reached directly in add-account mode, when no saved login
     * exists, and from the auto-login error callback.
     */
    private void continueInitActivity() {
        setContentView(R.layout.login_for_dev_activity);

        // 设置布局方向
        int layoutDirection = getResources().getConfiguration().getLayoutDirection();
        findViewById(android.R.id.content).setLayoutDirection(layoutDirection);

        logo = findViewById(R.id.logo_container);
        // setStatusBarColor and setNavigationBarColor exist only from API 21, which is why they
        // sit behind this version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.WHITE);
            getWindow().setNavigationBarColor(Color.WHITE);
        }

        // 初始化新的UI组件
        initNewUIComponents();
        setupAddAccountUiIfNeeded();

        // Refers to the same login_btn view that initNewUIComponents stores in loginButton.
        mLoginView = findViewById(R.id.login_btn);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        setCurrentTheme();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Shows a cancel control and a different title only in add-account mode and hides the cancel
     * control otherwise. Each view is null-checked before it is used.
     */
    private void setupAddAccountUiIfNeeded() {
        View cancelView = findViewById(R.id.cancel_add_account);
        TextView titleText = findViewById(R.id.title_text);
        if (!isAddingAccount) {
            if (cancelView != null) {
                cancelView.setVisibility(View.GONE);
            }
            return;
        }
        if (titleText != null) {
            titleText.setText("添加账号");
        }
        if (cancelView != null) {
            cancelView.setVisibility(View.VISIBLE);
            // Cancelling just finishes the activity, so no account record is written.
            cancelView.setOnClickListener(v -> finish());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity and still passes the event on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Cancels the countdown and unregisters both receivers. Each field is nulled afterwards,
        // so these blocks are skipped if they are reached again.
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (themeChangedReceiver != null) {
            LocalBroadcastManager.getInstance(LoginForDevActivity.this).unregisterReceiver(themeChangedReceiver);
            themeChangedReceiver = null;
        }
        if (languageChangedReceiver != null) {
            LocalBroadcastManager.getInstance(LoginForDevActivity.this).unregisterReceiver(languageChangedReceiver);
            languageChangedReceiver = null;
        }
    }

    /**
     * 初始化新的UI组件
     */
    private void initNewUIComponents() {
        // 登录类型切换
        loginTypeGroup = findViewById(R.id.login_type_group);
        passwordLoginRadio = findViewById(R.id.password_login_radio);
        codeLoginRadio = findViewById(R.id.code_login_radio);
        registerRadio = findViewById(R.id.register_radio);

        // 输入框
        emailField = findViewById(R.id.email_field);
        passwordField = findViewById(R.id.password_field);
        confirmPasswordField = findViewById(R.id.confirm_password_field);
        registerAccountField = findViewById(R.id.register_account_field);
        registerHint = findViewById(R.id.register_hint);
        emailCodeField = findViewById(R.id.email_code_field);
        codeField = findViewById(R.id.code_field);
        inputContainer = findViewById(R.id.input_container);
        sendCodeButton = findViewById(R.id.send_code_button);
        loginButton = findViewById(R.id.login_btn);

        // 用户协议
        agreementCheckbox = findViewById(R.id.agreement_checkbox);
        // The gate starts from the checkbox's state in the layout, so the layout's default decides
        // whether the login button starts enabled.
        isAgreementAccepted = agreementCheckbox.isChecked();
        userAgreementLink = findViewById(R.id.user_agreement_link);
        privacyPolicyLink = findViewById(R.id.privacy_policy_link);

        // 错误提示
        errorText = findViewById(R.id.error_text);

        // 设置事件监听器
        setupListeners();

        // 初始化UI状态
        updateLoginUI();

        String prefillAccount = getIntent() != null ? getIntent().getStringExtra(EXTRA_PREFILL_ACCOUNT) : null;
        // Because the watchers are already attached, setting the prefilled text also runs
        // validateEmail on it.
        if (!TextUtils.isEmpty(prefillAccount) && emailField != null) {
            emailField.setText(prefillAccount);
        }
    }

    /**
     * 设置事件监听器
     */
    private void setupListeners() {
        // 登录方式切换
        passwordLoginRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedLoginType = 0;
                updateLoginUI();
                clearErrors();
            }
        });

        codeLoginRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedLoginType = 1;
                updateLoginUI();
                clearErrors();
            }
        });

        registerRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedLoginType = 2;
                updateLoginUI();
                clearErrors();
            }
        });

        // 输入验证
        setupInputValidation();

        // 协议同意checkbox监听
        agreementCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isAgreementAccepted = isChecked;
                updateLoginButtonState();
            }
        });

        // 用户协议链接
        userAgreementLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginForDevActivity.this, UserAgreementActivity.class);
                startActivity(intent);
            }
        });

        // 隐私策略链接
        privacyPolicyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginForDevActivity.this, PrivacyPolicyActivity.class);
                startActivity(intent);
            }
        });

        // 发送验证码
        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVerificationCode();
            }
        });

        // 登录按钮
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performLogin();
            }
        });
    }

    /**
     * 更新UI显示状态
     */
    private void updateLoginUI() {
        // 重置所有选项的样式
        passwordLoginRadio.setBackgroundResource(R.drawable.apple_segmented_control_unselected);
        passwordLoginRadio.setTextColor(getResources().getColor(android.R.color.darker_gray));
        codeLoginRadio.setBackgroundResource(R.drawable.apple_segmented_control_unselected);
        codeLoginRadio.setTextColor(getResources().getColor(android.R.color.darker_gray));
        registerRadio.setBackgroundResource(R.drawable.apple_segmented_control_unselected);
        registerRadio.setTextColor(getResources().getColor(android.R.color.darker_gray));

        // 更新显示的输入框和按钮文本
        if (selectedLoginType == 0) { // 密码登录
            emailField.setVisibility(View.VISIBLE);
            passwordField.setVisibility(View.VISIBLE);
            confirmPasswordField.setVisibility(View.GONE);
            registerAccountField.setVisibility(View.GONE);
            registerHint.setVisibility(View.GONE);
            emailCodeField.setVisibility(View.GONE);
            codeField.setVisibility(View.GONE);
            sendCodeButton.setVisibility(View.GONE);
            // passwordField is shared between password login and registration, so its hint is
            // rewritten on each switch while the typed text stays.
            passwordField.setHint("请输入密码");
            loginButton.setText("登录");
            
            // 设置密码登录的选中状态
            passwordLoginRadio.setBackgroundResource(R.drawable.apple_segmented_control_selected);
            passwordLoginRadio.setTextColor(getResources().getColor(android.R.color.white));
        } else if (selectedLoginType == 1) { // 验证码登录
            emailField.setVisibility(View.GONE);
            passwordField.setVisibility(View.GONE);
            confirmPasswordField.setVisibility(View.GONE);
            registerAccountField.setVisibility(View.GONE);
            registerHint.setVisibility(View.GONE);
            emailCodeField.setVisibility(View.VISIBLE);
            codeField.setVisibility(View.VISIBLE);
            sendCodeButton.setVisibility(View.VISIBLE);
            loginButton.setText("登录");
            
            // 设置验证码登录的选中状态
            codeLoginRadio.setBackgroundResource(R.drawable.apple_segmented_control_selected);
            codeLoginRadio.setTextColor(getResources().getColor(android.R.color.white));
        } else { // 注册
            emailField.setVisibility(View.GONE);
            registerAccountField.setVisibility(View.VISIBLE);
            passwordField.setVisibility(View.VISIBLE);
            confirmPasswordField.setVisibility(View.VISIBLE);
            registerHint.setVisibility(View.VISIBLE);
            emailCodeField.setVisibility(View.GONE);
            codeField.setVisibility(View.GONE);
            sendCodeButton.setVisibility(View.GONE);
            passwordField.setHint("请设置密码（至少6位）");
            loginButton.setText("注册");
            
            // 设置注册的选中状态
            registerRadio.setBackgroundResource(R.drawable.apple_segmented_control_selected);
            registerRadio.setTextColor(getResources().getColor(android.R.color.white));
        }
        // Re-applies the agreement gate after the restyle, so switching tabs never enables the
        // button while the agreement is unchecked.
        updateLoginButtonState();
    }

    /**
     * 更新登录按钮状态
     */
    private void updateLoginButtonState() {
        // The button is clickable only while the agreement is accepted; at 0.6 alpha it looks
        // dimmed.
        loginButton.setEnabled(isAgreementAccepted);
        loginButton.setAlpha(isAgreementAccepted ? 1.0f : 0.6f);
    }

    /**
     * 设置输入验证
     */
    private void setupInputValidation() {
        // All four watchers act only in afterTextChanged, so each validator sees the full raw text
        // after every edit, without trimming.
        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                validateEmail(emailField, s.toString());
            }
        });

        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                validatePassword(s.toString());
            }
        });

        emailCodeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                validateEmail(emailCodeField, s.toString());
            }
        });

        codeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                validateCode(s.toString());
            }
        });
    }

    /**
     * 验证邮箱
     */
    private void validateEmail(EditText field, String email) {
        // Empty input returns without clearing, so an error shown earlier stays until the user
        // types again.
        if (email.isEmpty())
            return;

        // Any text of three or more characters passes even if it does not match the email pattern.
        // For example, "abc" clears the error and "ab" shows it.
        if (Patterns.EMAIL_ADDRESS.matcher(email).matches() || email.length() >= 3) {
            clearFieldError(field);
        } else {
            showFieldError(field, "请输入有效的邮箱或轻聊号");
        }
    }

    /**
     * 验证密码
     */
    private void validatePassword(String password) {
        if (password.isEmpty())
            return;

        // Checks the untrimmed text. "12345 " passes here at six characters, yet the registration
        // check in performLogin trims it to five and rejects it.
        if (password.length() >= 6) {
            clearFieldError(passwordField);
        } else {
            showFieldError(passwordField, "密码至少需要6位");
        }
    }

    /**
     * 验证验证码
     */
    private void validateCode(String code) {
        if (code.isEmpty())
            return;

        // Only the length is checked, so "12ab56" clears the error even though it is not all
        // digits.
        if (code.length() == 6) {
            clearFieldError(codeField);
        } else {
            showFieldError(codeField, "验证码应为6位数字");
        }
    }

    /**
     * 显示输入框错误状态
     */
    private void showFieldError(EditText field, String message) {
        // There is a single shared errorText, so only the most recent message is visible.
        field.setBackgroundResource(R.drawable.apple_text_field_background_error);
        showError(message);
    }

    /**
     * 清除输入框错误状态
     */
    private void clearFieldError(EditText field) {
        // Hides the shared errorText as well as resetting this field's background, so clearing one
        // field also hides a message raised by another.
        field.setBackgroundResource(R.drawable.apple_text_field_selector);
        if (errorText != null) {
            errorText.setVisibility(View.GONE);
        }
    }

    /**
     * 清除所有错误
     */
    private void clearErrors() {
        clearFieldError(emailField);
        clearFieldError(passwordField);
        clearFieldError(emailCodeField);
        clearFieldError(codeField);
        if (errorText != null) {
            errorText.setVisibility(View.GONE);
        }
    }

    /**
     * 显示协议对话框
     */
    private void showAgreement(String agreementType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(agreementType);
        builder.setMessage("是否在浏览器中打开？");
        builder.setPositiveButton("打开", (dialog, which) -> {
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * 发送验证码
     */
    private void sendVerificationCode() {
        // Unlike validateEmail, this requires a strict email pattern match with no length
        // fallback; "abc" is rejected here.
        String email = emailCodeField.getText().toString().trim();

        if (email.isEmpty()) {
            showError("请输入邮箱地址");
            return;
        }

        if (!isValidEmail(email)) {
            showError("请输入有效的邮箱地址");
            return;
        }

        // 禁用按钮，显示加载状态
        sendCodeButton.setEnabled(false);

        // 语言固定为 zh
        String language = "zh";

        // 调用 API 发送验证码
        APIService.getInstance().sendVerificationCode(email, language, new APIService.ApiCallback<String>() {
            @Override
            public void onSuccess(String requestId) {

                // 保存 requestId 到 SharedPreferences
                SharedPreferences sp = getSharedPreferences("LoginPrefs", MODE_PRIVATE);
                sp.edit().putString("verification_request_id", requestId).apply();

                // 显示成功提示
                showError("验证码已发送，请查收邮箱");

                // 启动倒计时
                startCountdown();
            }

            @Override
            public void onError(String errorMessage) {

                // 显示错误提示
                String message = (errorMessage != null && !errorMessage.isEmpty())
                        ? errorMessage
                        : "发送验证码失败，请重试";
                showError(message);

                // 恢复按钮状态
                sendCodeButton.setEnabled(true);
            }
        });
    }

    /**
     * 开始倒计时
     */
    private void startCountdown() {
        // Runs for 60000 ms and ticks every 1000 ms. Each tick shows the whole seconds left, so
        // 45300 ms remaining is shown as 45s.
        isCodeSent = true;
        sendCodeButton.setEnabled(false);
        sendCodeButton.setTextColor(getResources().getColor(android.R.color.darker_gray));

        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long seconds = millisUntilFinished / 1000;
                sendCodeButton.setText("重新发送(" + seconds + "s)");
            }

            @Override
            public void onFinish() {
                // Once the minute is up, the button is enabled again and labelled for resending in
                // the accent colour.
                sendCodeButton.setEnabled(true);
                sendCodeButton.setText("重新发送");
                sendCodeButton.setTextColor(getResources().getColor(R.color.ql_accent));
                isCodeSent = false;
            }
        }.start();
    }

    /**
     * 停止倒计时
     */
    private void stopCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        sendCodeButton.setEnabled(true);
        sendCodeButton.setText("发送验证码");
        sendCodeButton.setTextColor(getResources().getColor(R.color.ql_accent));
        isCodeSent = false;
    }

    /**
     * 执行登录
     */
    private void performLogin() {
        // The agreement is re-checked here as well as through the button's enabled state.
        if (!isAgreementAccepted) {
            showError("请先阅读并同意用户协议和隐私策略");
            return;
        }

        if (selectedLoginType == 0) {
            // 密码登录
            String account = emailField.getText().toString().trim();
            String password = passwordField.getText().toString().trim();

            if (account.isEmpty() || password.isEmpty()) {
                showError("请输入账号/轻聊号/邮箱和密码");
                return;
            }

            loginWithPassword(account, password);
        } else if (selectedLoginType == 1) {
            // 验证码登录
            String email = emailCodeField.getText().toString().trim();
            String code = codeField.getText().toString().trim();

            if (email.isEmpty() || code.isEmpty()) {
                showError("请输入邮箱和验证码");
                return;
            }

            loginWithCode(email, code);
        } else {
            // 注册
            String account = registerAccountField.getText().toString().trim();
            String password = passwordField.getText().toString().trim();
            String confirmPassword = confirmPasswordField.getText().toString().trim();
            // The pattern is one letter followed by 3 to 19 letters, digits or underscores, for 4
            // to 20 characters in total. "a_12" passes, while "1abc" (starts with a digit) and
            // "abc" (too short) fail.
            if (!account.matches("^[a-zA-Z][a-zA-Z0-9_]{3,19}$")) {
                showError("账号需4-20位，字母开头，仅字母/数字/下划线");
                return;
            }
            if (password.length() < 6) {
                showError("密码至少6位");
                return;
            }
            // Both passwords are compared after trimming, so "secret " and "secret" count as
            // equal.
            if (!password.equals(confirmPassword)) {
                showError("两次输入的密码不一致");
                return;
            }
            registerWithPassword(account, password);
        }
    }

    /**
     * Disables the button for the request. On success, registration goes through the confirmation
     * dialog rather than straight to loginIM, and the email from the callback is not used.
     */
    private void registerWithPassword(String account, String password) {
        loginButton.setEnabled(false);
        loginButton.setAlpha(0.6f);
        APIService.getInstance().registerWithPassword(account, password, new APIService.LoginCallback() {
            @Override
            public void onSuccess(String userId, String userSig, String email, String token) {
                showRegisterSuccessDialog(account, userId, userSig, token);
            }

            @Override
            public void onError(String errorMessage) {
                String message = (errorMessage != null && !errorMessage.isEmpty())
                        ? errorMessage
                        : "注册失败，请重试";
                showError(message);
                loginButton.setEnabled(true);
                loginButton.setAlpha(1.0f);
            }
        });
    }

    /**
     * The dialog cannot be cancelled, so one of the two buttons must be chosen. Both log in the
     * same way and differ only in the bind-email flag. The number shown is read from the current
     * UserInfo instance when the dialog opens.
     */
    private void showRegisterSuccessDialog(String account, String userId, String userSig, String token) {
        new AlertDialog.Builder(this)
                .setTitle("注册成功")
                .setMessage("登录账号：" + account + "\n轻聊号：" + UserInfo.getInstance().getPriririxId() + "\n\n下次可用账号直接登录。建议绑定邮箱，便于找回密码（可稍后在设置中完成）")
                .setCancelable(false)
                .setNegativeButton("稍后绑定", (dialog, which) -> {
                    pendingOpenBindEmail = false;
                    getSharedPreferences("LoginPrefs", MODE_PRIVATE).edit().putBoolean("open_bind_email", false).apply();
                    // The email is passed as empty. Registration accounts cannot contain "@", so
                    // loginIM's email-shaped-account fallback also leaves the stored email empty.
                    loginIM(userId, userSig, account, "", token);
                })
                .setPositiveButton("去绑定邮箱", (dialog, which) -> {
                    pendingOpenBindEmail = true;
                    getSharedPreferences("LoginPrefs", MODE_PRIVATE).edit().putBoolean("open_bind_email", true).apply();
                    loginIM(userId, userSig, account, "", token);
                })
                .show();
    }

    /**
     * 账号或邮箱 + 密码登录
     */
    private void loginWithPassword(String account, String password) {
        // Disables the button before the request. Only the error callback re-enables it; success
        // continues into loginIM, which restores it only on its own failures.
        loginButton.setEnabled(false);
        loginButton.setAlpha(0.6f);

        APIService.getInstance().loginWithPassword(account, password, new APIService.LoginCallback() {
            @Override
            public void onSuccess(String userId, String userSig, String email, String token) {
                // The text the user typed becomes the saved login account, whether it was an
                // account name or an email.
                loginIM(userId, userSig, account, email, token);
            }

            @Override
            public void onError(String errorMessage) {
                String message = (errorMessage != null && !errorMessage.isEmpty())
                        ? errorMessage
                        : "登录失败，请重试";
                showError(message);
                loginButton.setEnabled(true);
                loginButton.setAlpha(1.0f);
            }
        });
    }

    /**
     * 验证码登录
     */
    private void loginWithCode(String email, String code) {
        // The request id stored by sendVerificationCode is required; the empty default means no
        // code was requested, so the login stops before any network call.
        SharedPreferences sp = getSharedPreferences("LoginPrefs", MODE_PRIVATE);
        String requestId = sp.getString("verification_request_id", "");

        if (requestId.isEmpty()) {
            showError("请先获取验证码");
            return;
        }

        loginButton.setEnabled(false);
        loginButton.setAlpha(0.6f);


        APIService.getInstance().loginWithCode(email, code, requestId, new APIService.LoginCallback() {
            @Override
            public void onSuccess(String userId, String userSig, String loginEmail, String token) {

                // 清除 requestId
                sp.edit().remove("verification_request_id").apply();

                // 调用 IM SDK 登录
                loginIM(userId, userSig, email, loginEmail != null ? loginEmail : email, token);
            }

            @Override
            public void onError(String errorMessage) {

                String message = (errorMessage != null && !errorMessage.isEmpty())
                        ? errorMessage
                        : "登录失败，请重试";
                showError(message);

                // 恢复按钮
                loginButton.setEnabled(true);
                loginButton.setAlpha(1.0f);
            }
        });
    }

    /**
     * 登录 IM SDK
     */
    private void loginIM(String userId, String userSig, String account, String email, String token) {
        // Callers disabled the button before reaching this method, so each early exit here
        // re-enables it.
        if (userId == null || userId.isEmpty() || userSig == null || userSig.isEmpty()) {
            showError("登录信息异常");
            loginButton.setEnabled(true);
            loginButton.setAlpha(1.0f);
            return;
        }
        if (TextUtils.isEmpty(token)) {
            showError("登录响应数据异常");
            loginButton.setEnabled(true);
            loginButton.setAlpha(1.0f);
            return;
        }

        // Add-account mode stops here, before any IM SDK call, and hands the credentials to the
        // account store.
        if (isAddingAccount) {
            finishAddingAccount(userId, userSig, account, email, token);
            return;
        }

        TIMAppService.getInstance().initBeforeLogin(IM_SDK_APP_ID);

        LoginWrapper.getInstance().loginIMSDK(
                LoginForDevActivity.this,
                AppConfig.DEMO_SDK_APPID,
                userId,
                userSig,
                TUIUtils.getLoginConfig(),
                new TUICallback() {
                    @Override
                    public void onError(int errorCode, String errorInfo) {
                        // The UI updates go through runOnUiThread, so they run on the main thread
                        // whichever thread delivers the callback.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.toastLongMessage("IM登录失败: errCode = " + errorCode + ", errInfo = " + errorInfo);
                                // 恢复按钮状态
                                loginButton.setEnabled(true);
                                loginButton.setAlpha(1.0f);
                            }
                        });
                        DemoLog.i(TAG, "imLogin errorCode = " + errorCode + ", errorInfo = " + errorInfo);
                    }

                    @Override
                    public void onSuccess() {
                        // 保存登录信息到 UserInfo（包含 token）
                        UserInfo userInfo = UserInfo.getInstance();
                        userInfo.setUserId(userId);
                        userInfo.setUserSig(userSig);
                        IdentityManager.getInstance().onLoginSuccess(userId);

                        // 设置邮箱：优先使用 email，其次使用邮箱格式的账号，否则设置为空字符串
                        if (email != null && !email.isEmpty()) {
                            userInfo.setEmail(email);
                        } else if (isValidEmail(account)) {
                            userInfo.setEmail(account);
                        } else {
                            userInfo.setEmail("");
                        }

                        // The login account falls back from the typed account to the email and
                        // finally to the userId, so it is never left empty.
                        if (account != null && !account.isEmpty()) {
                            userInfo.setLoginAccount(account);
                        } else if (email != null && !email.isEmpty()) {
                            userInfo.setLoginAccount(email);
                        } else {
                            userInfo.setLoginAccount(userId);
                        }

                        userInfo.setToken(token);
                        userInfo.setAutoLogin(true);
                        userInfo.setDebugLogin(false);
                        userInfo.setUserInfo(userInfo); // 保存到本地

                        // Called after UserInfo has been filled in and saved.
                        AccountStore.upsertFromCurrentSession();

                        // After 300 ms on the main looper, this re-reads UserInfo. If the userId
                        // or the autoLogin flag does not match, it rewrites the fields and saves
                        // again. In both cases it then calls upsertFromCurrentSession once more.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                UserInfo savedUserInfo = UserInfo.getInstance();
                                if (savedUserInfo != null && userId.equals(savedUserInfo.getUserId()) &&
                                        savedUserInfo.isAutoLogin()) {
                                    DemoLog.i(TAG, "✅ Login info verified: saved successfully");
                                } else {
                                    DemoLog.e(TAG, "❌ Login info verification failed, retrying save...");
                                    // 重试保存
                                    savedUserInfo.setUserId(userId);
                                    savedUserInfo.setUserSig(userSig);
                                    if (email != null && !email.isEmpty()) {
                                        savedUserInfo.setEmail(email);
                                    } else if (isValidEmail(account)) {
                                        savedUserInfo.setEmail(account);
                                    } else {
                                        savedUserInfo.setEmail("");
                                    }
                                    if (account != null && !account.isEmpty()) {
                                        savedUserInfo.setLoginAccount(account);
                                    } else if (email != null && !email.isEmpty()) {
                                        savedUserInfo.setLoginAccount(email);
                                    } else {
                                        savedUserInfo.setLoginAccount(userId);
                                    }
                                    savedUserInfo.setAutoLogin(true);
                                    savedUserInfo.setDebugLogin(false);
                                    savedUserInfo.setUserInfo(savedUserInfo);
                                }
                                AccountStore.upsertFromCurrentSession();
                            }
                        }, 300);

                        DemoLog.i(TAG, "Login success, saved userInfo: userId=" + userId +
                                ", account=" + account +
                                ", autoLogin=true");

                        // MainActivity is started and push registration is requested before this
                        // activity finishes.
                        Intent intent = new Intent(LoginForDevActivity.this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        // 注册推送
                        TIMAppService.getInstance().registerPushManually();
                        finish();
                    }
                });
    }

    /**
     * Calls upsertFromCurrentSession first, then works out the current user id, preferring
     * getRealUserId and falling back to getUserId when that is empty.
     */
    private void finishAddingAccount(String userId, String userSig, String loginAccount, String email, String token) {
        AccountStore.upsertFromCurrentSession();
        String currentUserId = UserInfo.getInstance().getRealUserId();
        if (TextUtils.isEmpty(currentUserId)) {
            currentUserId = UserInfo.getInstance().getUserId();
        }
        // Same fallbacks as loginIM. Email "" with loginAccount "bob" gives safeEmail "" and
        // safeLoginAccount "bob"; an empty loginAccount with no email falls back to userId.
        String safeEmail = email;
        if (TextUtils.isEmpty(safeEmail)) {
            safeEmail = isValidEmail(loginAccount) ? loginAccount : "";
        }
        String safeLoginAccount = loginAccount;
        if (TextUtils.isEmpty(safeLoginAccount)) {
            safeLoginAccount = !TextUtils.isEmpty(safeEmail) ? safeEmail : userId;
        }

        AccountRecord record = new AccountRecord();
        record.userId = userId;
        record.userSig = userSig;
        record.token = token;
        record.email = safeEmail;
        record.loginAccount = safeLoginAccount;
        record.lastUsedAt = System.currentTimeMillis();
        // The record is stored even when it turns out to be the current user, so its sig and token
        // are refreshed either way.
        AccountStore.upsert(record);

        // Logging into the account already in use only shows a toast and closes this screen
        // without switching.
        if (TextUtils.equals(currentUserId, userId)) {
            loginButton.setEnabled(true);
            loginButton.setAlpha(1.0f);
            ToastUtil.toastShortMessage("该账号已在使用中");
            finish();
            return;
        }

        // Any other user is handed to AccountSwitcher together with the record that was just
        // stored.
        AccountSwitcher.switchTo(this, record);
    }

    /**
     * 验证邮箱格式
     */
    private boolean isValidEmail(String email) {
        // Strict pattern check, used for sending codes and for choosing the stored email; the
        // watchers use the looser validateEmail.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * 显示错误信息
     */
    private void showError(String message) {
        // Each call replaces the previous text in the shared view and makes it visible, success
        // notices included.
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }

    /**
     * Called at the end of continueInitActivity and from the theme-change receiver.
     */
    private void setCurrentTheme() {

    }

}
