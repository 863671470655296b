/*
 * Deletes the signed-in user's account after an email code check. The email is read from UserInfo,
 * shown masked in a locked field, and the full value is kept in savedEmail for the API calls.
 * Sending a code runs on a new thread, stores the returned requestId and starts a 60-second
 * countdown on the send button. Submitting needs a code and a requestId, taken from this page or
 * else from the "LoginPrefs" preferences. It then calls cancelAccount. On success it clears the
 * local account record, the credential cache and LoginPrefs, logs out of TUI, and opens login in a
 * fresh task whatever the logout result.
 */
package com.priririx.im.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.priririx.im.R;
import com.priririx.im.account.AccountStore;
import com.priririx.im.api.APIService;
import com.priririx.im.bean.UserInfo;
import com.priririx.im.identity.IdentityCredentialCache;
import com.priririx.im.login.LoginForDevActivity;
import com.tencent.qcloud.tuicore.TUILogin;
import com.tencent.qcloud.tuicore.interfaces.TUICallback;
import com.tencent.qcloud.tuicore.util.ToastUtil;
import com.tencent.qcloud.tuikit.timcommon.component.TitleBarLayout;
import com.tencent.qcloud.tuikit.timcommon.component.activities.BaseLightActivity;
import com.tencent.qcloud.tuikit.timcommon.component.interfaces.ITitleBarLayout;

public class CancelAccountActivity extends BaseLightActivity {

    private TitleBarLayout titleBarLayout;

    private EditText emailField;
    private EditText codeField;
    private Button sendCodeButton;
    private Button submitButton;
    private TextView errorMessage;

    private CountDownTimer countDownTimer;
    /**
     * Set from the last successful code send. It stays empty until then, and in that case
     * handleSubmit falls back to the value stored in LoginPrefs.
     */
    private String requestId = "";
    /**
     * Only this unmasked value is sent to the API. The field shows the masked copy, so its text
     * must never be used for requests.
     */
    private String savedEmail = ""; // 使用变量保存邮箱
    
    /**
     * 脱敏显示邮箱地址
     * 格式：前3个字符 + *** + @domain
     * 短邮箱（@前字符≤3）：取首字符 + *** + @domain
     */
    private String maskEmail(String email) {
        if (email == null || email.isEmpty()) {
            return "";
        }
        
        int atIndex = email.indexOf("@");
        // indexOf gives -1 when there is no '@' and 0 when the text starts with one; both are
        // returned unchanged. Past this check the local part has at least one character, so
        // charAt(0) below cannot fail.
        if (atIndex <= 0) {
            return email; // 不是有效的邮箱格式，直接返回
        }
        
        String localPart = email.substring(0, atIndex);
        // For example, local part "abcde" keeps "abc", giving "abc***" followed by the domain.
        // Local part "ab" is three characters or fewer, so it gives "a***" followed by the domain.
        String domain = email.substring(atIndex); // 包括@符号
        
        if (localPart.length() <= 3) {
            // 本地部分太短，取首字符 + *** + @domain
            char first = localPart.charAt(0);
            return first + "***" + domain;
        }
        
        String prefix = localPart.substring(0, 3);
        return prefix + "***" + domain;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancel_account);

        titleBarLayout = findViewById(R.id.cancel_account_title_bar);
        emailField = findViewById(R.id.email_field);
        codeField = findViewById(R.id.code_field);
        sendCodeButton = findViewById(R.id.send_code_button);
        submitButton = findViewById(R.id.submit_button);
        errorMessage = findViewById(R.id.error_message);

        // finish() inside setupViews does not stop onCreate, so the code watcher is still attached
        // when there is no email.
        setupViews();
        setupInputValidation();
    }

    private void setupViews() {
        titleBarLayout.getRightIcon().setVisibility(View.GONE);
        titleBarLayout.setTitle(getResources().getString(R.string.cancel_account), ITitleBarLayout.Position.MIDDLE);
        titleBarLayout.setOnLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // 自动填充当前登录用户的邮箱（脱敏显示）
        String currentEmail = UserInfo.getInstance().getEmail();
        if (currentEmail != null && !currentEmail.isEmpty()) {
            String maskedEmail = maskEmail(currentEmail);
            emailField.setText(maskedEmail); // 显示脱敏的邮箱
            emailField.setEnabled(false); // 禁止编辑
            savedEmail = currentEmail; // 保存原始邮箱用于API调用
        } else {
            ToastUtil.toastShortMessage("无法获取当前登录邮箱，请重新登录");
            // The return skips wiring the send and submit buttons, so nothing can be sent while
            // the page closes.
            finish();
            return;
        }

        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleSendCode();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleSubmit();
            }
        });
    }

    private void setupInputValidation() {
        codeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit to the code hides the previous error message.
                clearError();
            }
        });
    }

    private void handleSendCode() {
        if (savedEmail == null || savedEmail.isEmpty()) {
            showError("无法获取当前登录邮箱，请重新登录");
            return;
        }

        // Disabled before the request to block duplicate sends. It is re-enabled on error here, or
        // by the countdown's onFinish after a success.
        sendCodeButton.setEnabled(false);
        clearError();

        // The request is started on a new thread. Both callbacks post their view changes through
        // runOnUiThread.
        new Thread(() -> {
            APIService.getInstance().sendVerificationCode(savedEmail, "zh", new APIService.ApiCallback<String>() {
                @Override
                public void onSuccess(String newRequestId) {
                    runOnUiThread(() -> {
                        requestId = newRequestId;
                        ToastUtil.toastShortMessage("验证码已发送");
                        startCountdown();
                    });
                }

                @Override
                public void onError(String error) {
                    runOnUiThread(() -> {
                        showError(error);
                        sendCodeButton.setEnabled(true);
                    });
                }
            });
        }).start();
    }
    
    private void startCountdown() {
        // Runs for 60000 ms in total and ticks every 1000 ms. The label shows whole seconds, so
        // 59999 ms left shows "59s". The button stays disabled from handleSendCode until onFinish.
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                sendCodeButton.setText((millisUntilFinished / 1000) + "s");
                sendCodeButton.setTextColor(getResources().getColor(android.R.color.darker_gray));
            }

            @Override
            public void onFinish() {
                sendCodeButton.setEnabled(true);
                sendCodeButton.setText("发送验证码");
                sendCodeButton.setTextColor(getResources().getColor(R.color.ql_accent));
            }
        }.start();
    }

    private void handleSubmit() {
        String code = codeField.getText().toString().trim();

        if (code.isEmpty()) {
            showError("请输入验证码");
            return;
        }

        // 本页未获取验证码时，从 LoginPrefs 中读取已保存的 requestId
        if (requestId.isEmpty()) {
            android.content.SharedPreferences prefs = getSharedPreferences("LoginPrefs", MODE_PRIVATE);
            requestId = prefs.getString("verification_request_id", "");
            // Empty both here and in the preferences means no code was ever requested, so
            // submitting is refused.
            if (requestId.isEmpty()) {
                showError("请先获取验证码");
                return;
            }
        }

        // Blocks a second submit while the request runs. The error path restores the button and
        // its label.
        submitButton.setEnabled(false);
        submitButton.setText("注销中...");

        new Thread(() -> {
            APIService.getInstance().cancelAccount(savedEmail, code, requestId, new APIService.ApiCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    runOnUiThread(() -> {
                        ToastUtil.toastShortMessage("账号注销成功");
                        // 账号已注销：清其本机账号记录、身份凭证缓存和 LoginPrefs。
                        AccountStore.remove(UserInfo.getInstance().getUserId());
                        IdentityCredentialCache.clear();
                        android.content.SharedPreferences.Editor editor = getSharedPreferences("LoginPrefs", MODE_PRIVATE).edit();
                        editor.clear();
                        editor.apply();
                        // Both logout outcomes lead to the login page, because the local data has
                        // already been cleared and the server account is gone.
                        TUILogin.logout(new TUICallback() {
                            @Override
                            public void onSuccess() {
                                openLoginAfterCancel();
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                openLoginAfterCancel();
                            }
                        });
                    });
                }

                @Override
                public void onError(String error) {
                    runOnUiThread(() -> {
                        showError(error);
                        submitButton.setEnabled(true);
                        submitButton.setText("确认注销");
                    });
                }
            });
        }).start();
    }

    private void openLoginAfterCancel() {
        // The two task flags start login in a new task and clear the old one, so back cannot
        // return to pages of the deleted account.
        UserInfo.getInstance().cleanUserInfo();
        Intent intent = new Intent(this, LoginForDevActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void showError(String message) {
        errorMessage.setText(message);
        errorMessage.setVisibility(View.VISIBLE);
    }

    private void clearError() {
        errorMessage.setVisibility(View.GONE);
        errorMessage.setText("");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is null when no code was sent. Cancelling it stops later ticks from touching
        // this page's button after destroy.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
