package com.priririx.im;

import android.widget.CheckBox;
import android.widget.EditText;

import com.priririx.im.api.APIService;
import com.priririx.im.bean.UserInfo;
import com.priririx.im.login.LoginForDevActivity;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.qcloud.tuicore.TUILogin;
import com.tencent.qcloud.tuicore.interfaces.TUIValueCallback;
import com.tencent.qcloud.tuikit.timcommon.component.interfaces.IUIKitCallback;

import org.robolectric.Robolectric;

/** Tests that need accounts: made through the app's API client, logged in on the login screen. */
public abstract class SignedInTest extends AppTest {
    private static final String PASSWORD = "secret1";

    /** Registers an account and returns its IM user id. */
    protected static String register(String account) {
        String[] out = new String[1];
        APIService.getInstance().registerWithPassword(account, PASSWORD, new APIService.LoginCallback() {
            @Override
            public void onSuccess(String userId, String userSig, String email, String token) {
                out[0] = userId;
            }

            @Override
            public void onError(String message) {
                out[0] = "error: " + message;
            }
        });
        waitFor(() -> out[0] != null);
        return out[0];
    }

    /** Logs out whoever is in, then logs the account in with its password as a user would. */
    protected static void signIn(String account) {
        V2TIMManager.getInstance().logout(null);
        UserInfo.getInstance().cleanUserInfo();
        LoginForDevActivity login = Robolectric.buildActivity(LoginForDevActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email_field)).setText(account);
        ((EditText) login.findViewById(R.id.password_field)).setText(PASSWORD);
        ((CheckBox) login.findViewById(R.id.agreement_checkbox)).setChecked(true);
        login.findViewById(R.id.login_btn).performClick();
        waitFor(() -> TUILogin.getLoginUser() != null && UserInfo.getInstance().getToken() != null
                && !UserInfo.getInstance().getToken().isEmpty());
    }

    /** Collects one callback's outcome: the value, or "error: " and the message. */
    public static final class Got<T> {
        private volatile Object outcome;
        private volatile boolean done;

        private void set(Object o) {
            outcome = o;
            done = true;
        }

        public TUIValueCallback<T> value() {
            return new TUIValueCallback<T>() {
                @Override
                public void onSuccess(T value) {
                    set(value);
                }

                @Override
                public void onError(int code, String message) {
                    set("error: " + message);
                }
            };
        }

        public IUIKitCallback<T> kit() {
            return new IUIKitCallback<T>() {
                @Override
                public void onSuccess(T data) {
                    set(data);
                }

                @Override
                public void onError(String module, int code, String message) {
                    set("error: " + message);
                }
            };
        }

        public Object await() {
            waitFor(() -> done);
            return outcome;
        }
    }
}
