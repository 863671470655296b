package com.priririx.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.priririx.im.api.APIService;
import com.priririx.im.bean.UserInfo;
import com.priririx.im.login.LoginForDevActivity;
import com.priririx.im.main.MainActivity;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.qcloud.tuicore.TUILogin;
import com.tencent.qcloud.tuicore.interfaces.TUIValueCallback;
import com.tencent.qcloud.tuikit.timcommon.component.interfaces.IUIKitCallback;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.api.MemberApiServer;

/** Base of the app's tests: the member-API stand-in on loopback, fresh server state per test; accounts, login. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** The password of the accounts {@link #register} makes. */
    protected static final String PASSWORD = "secret1";

    @Before
    public void startServer() {
        System.setProperty("priririx.api.base_url", MemberApiServer.start());
        MemberApiServer.reset();
        UserInfo.getInstance().cleanUserInfo();
    }

    /** Runs the main looper until the condition holds (network replies arrive from pool threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in 10 s");
    }

    /** Registers an account through the app's API client; returns its IM user id. */
    public static String register(String account) {
        Got<String> got = new Got<>();
        APIService.getInstance().registerWithPassword(account, PASSWORD, got);
        return (String) got.await();
    }

    /** Logs in through the login screen from a fresh start, as a user would; returns the IM user id. */
    public static String logIn(String account) {
        restart();
        LoginForDevActivity a = open();
        type(a, R.id.email_field, account);
        type(a, R.id.password_field, PASSWORD);
        assertMain(submit(a), V2TIMManager.getInstance().getLoginUser());
        return UserInfo.getInstance().getUserId();
    }

    /** A start without an IM session or a saved one. */
    public static void restart() {
        TUILogin.logout(null);
        UserInfo.getInstance().cleanUserInfo();
    }

    public static LoginForDevActivity open() {
        return Robolectric.buildActivity(LoginForDevActivity.class).setup().get();
    }

    public static void type(LoginForDevActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static String error(LoginForDevActivity a) {
        TextView t = a.findViewById(R.id.error_text);
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
    }

    /** Ticks the agreement, taps the main button and waits for the error text or the main screen. */
    public static Intent submit(LoginForDevActivity a) {
        ((CheckBox) a.findViewById(R.id.agreement_checkbox)).setChecked(true);
        a.findViewById(R.id.login_btn).performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null || !error(a).isEmpty()
                || ShadowAlertDialog.getLatestAlertDialog() != null);
        return next[0];
    }

    /** Waits for the activity to start another and returns its intent. */
    public static Intent next(Activity a) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    public static void assertMain(Intent next, String userId) {
        assertNotNull("main screen started", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(userId, V2TIMManager.getInstance().getLoginUser());
        assertEquals(userId, UserInfo.getInstance().getUserId());
        // The login screen re-saves the session 300 ms later; let that run before another login.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /** Collects one callback's outcome: the value (a login's user id), or "error: " and the message. */
    public static final class Got<T> implements APIService.ApiCallback<T>, APIService.GroupCreateCallback,
            APIService.LoginCallback, V2TIMValueCallback<T> {
        private volatile Object outcome;
        private volatile boolean done;
        /** A login's token. */
        public volatile String token;

        private void set(Object o) {
            outcome = o;
            done = true;
        }

        @Override
        public void onSuccess(T value) {
            set(value);
        }

        @Override
        public void onSuccess(String groupId, String message) {
            set(groupId);
        }

        @Override
        public void onSuccess(String userId, String userSig, String email, String token) {
            this.token = token;
            set(userId);
        }

        @Override
        public void onError(String message) {
            set("error: " + message);
        }

        @Override
        public void onError(int code, String message) {
            onError(message);
        }

        public TUIValueCallback<T> value() {
            return new TUIValueCallback<T>() {
                @Override
                public void onSuccess(T value) {
                    set(value);
                }

                @Override
                public void onError(int code, String message) {
                    Got.this.onError(message);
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
                    Got.this.onError(message);
                }
            };
        }

        public Object await() {
            waitFor(() -> done);
            return outcome;
        }
    }
}
