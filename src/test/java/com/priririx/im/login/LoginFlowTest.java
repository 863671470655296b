/*
 * Drives the login launcher, LoginForDevActivity, through registration, password login, e-mail
 * code login, auto-login on a later start, the legal pages and the form's own input checks. Each
 * test builds the activity with open(), fills fields by view id with type(), presses login with
 * submit(), and reads the message shown in the form's error view with error(). It then checks the
 * next started Intent and the UserInfo and V2TIMManager singletons that a login fills in.
 * Accounts, codes and e-mail bindings go through MemberApiServer. Tests with several rounds call
 * restart() at the top of each round.
 */
package com.priririx.im.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.priririx.im.AppTest;
import com.priririx.im.R;
import com.priririx.im.activity.PrivacyPolicyActivity;
import com.priririx.im.activity.UserAgreementActivity;
import com.priririx.im.api.APIService;
import com.priririx.im.bean.UserInfo;
import com.priririx.im.main.MainActivity;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.qcloud.tuicore.TUILogin;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.api.MemberApiServer;

/** Register, password and code login, auto-login, legal pages; the form's checks. */
public class LoginFlowTest extends AppTest {

    @Test
    public void registerShowsNewIdAndBothDialogButtonsLogIn() {
        // The two dialog buttons are tried in turn, one per round. The index also gives the
        // expected "open_bind_email" flag: round 0 (negative) expects false and round 1 (positive)
        // expects true.
        int[] buttons = {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE};
        for (int i = 0; i < buttons.length; i++) {
            restart();
            // Clearing the shadow's dialog record makes getLatestAlertDialog return this round's
            // id dialog, not the one from the last round.
            ShadowAlertDialog.reset();
            LoginForDevActivity a = open();
            a.findViewById(R.id.register_radio).performClick();
            // Adding the round index keeps the accounts distinct ("alice0", "alice1"), so the
            // second registration does not collide with the first.
            type(a, R.id.register_account_field, "alice" + i);
            type(a, R.id.password_field, "secret1");
            type(a, R.id.confirm_password_field, "secret1");
            // Registering opens no page by itself. Only a click on the dialog that shows the new
            // id leads on.
            assertNull(submit(a));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            String pid = UserInfo.getInstance().getPriririxId();
            assertTrue(pid.length() >= 5);
            // The dialog must show the id that UserInfo now holds, after its label.
            assertTrue(shadowOf(dialog).getMessage().toString().contains("轻聊号：" + pid));
            dialog.getButton(buttons[i]).performClick();
            assertMain(next(a), V2TIMManager.getInstance().getLoginUser());
            assertEquals("alice" + i, UserInfo.getInstance().getLoginAccount());
            // Only the positive button stores the flag as true. The negative button leaves it
            // unset, so the default false is read back.
            assertEquals(i == 1, a.getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE).getBoolean("open_bind_email", false));
        }
    }

    @Test
    public void passwordLoginByAccountOrEmailAndWrongPasswordMessage() {
        // register returns the IM user id, which each later login is compared against.
        String userId = register("bob_1");
        String email = "bob@mail.example";
        // Bind an e-mail to the account through the app's client, with the code from the mailbox.
        Got<String> rid = new Got<>(), bound = new Got<>();
        // The request id comes back through the Got callback. bindEmail needs it together with the
        // mailed code read from MemberApiServer, so the send must finish before the bind.
        APIService.getInstance().sendVerificationCode(email, "zh", rid);
        String requestId = (String) rid.await();
        APIService.getInstance().bindEmail(userId, email, MemberApiServer.lastCode(email), requestId, bound);
        assertEquals("邮箱绑定成功", bound.await());

        LoginForDevActivity a = open();
        type(a, R.id.email_field, "bob_1");
        // A six-character wrong password passes the form's minimum-length check, so the refusal
        // shown comes from the server.
        type(a, R.id.password_field, "wrong12");
        assertNull(submit(a));
        assertEquals("账号或密码错误", error(a));
        // The login button must be usable again after a refused request so the user can retry.
        assertTrue(a.findViewById(R.id.login_btn).isEnabled());

        // Both the account name and the bound e-mail must reach the same user. UserInfo records
        // the typed text as the login account and takes the e-mail from the server's reply.
        for (String login : new String[] {"bob_1", email}) {
            restart();
            LoginForDevActivity b = open();
            type(b, R.id.email_field, login);
            type(b, R.id.password_field, PASSWORD);
            assertMain(submit(b), userId);
            assertEquals(email, UserInfo.getInstance().getEmail());
            assertEquals(login, UserInfo.getInstance().getLoginAccount());
        }
    }

    @Test
    public void codeLoginCountsDownAndVerifiesTheMailedCode() {
        String email = "carol@mail.example";
        LoginForDevActivity a = open();
        a.findViewById(R.id.code_login_radio).performClick();
        type(a, R.id.email_code_field, email);
        Button send = a.findViewById(R.id.send_code_button);
        send.performClick();
        // The confirmation appears in the error view only once the server has answered, hence the
        // wait.
        waitFor(() -> error(a).equals("验证码已发送，请查收邮箱"));
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        // After 1.5 s of main-looper time, the regex accepts 58 or 59 seconds left, so the check
        // does not hang on exactly when the countdown ticks fall.
        assertTrue(send.getText().toString().matches("重新发送\\(5[89]s\\)"));
        assertFalse(send.isEnabled());
        // Another 60 s runs the countdown out, which restores the bare label and enables the
        // button again.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals("重新发送", send.getText().toString());
        assertTrue(send.isEnabled());

        String code = MemberApiServer.lastCode(email);
        // The wrong code is chosen so it surely differs from the mailed one: 222222 if the mailed
        // code is 111111, otherwise 111111.
        type(a, R.id.code_field, code.equals("111111") ? "222222" : "111111");
        assertNull(submit(a));
        assertEquals("验证码错误", error(a));

        type(a, R.id.code_field, code);
        Intent next = submit(a);
        // The user is whatever IM session the code login opened, and UserInfo must hold the
        // address that was typed.
        assertMain(next, V2TIMManager.getInstance().getLoginUser());
        assertEquals(email, UserInfo.getInstance().getEmail());
    }

    @Test
    public void nextStartAutoLogsInAndLoggedInStartRedirects() {
        String userId = register("dave");
        LoginForDevActivity a = open();
        type(a, R.id.email_field, "dave");
        type(a, R.id.password_field, PASSWORD);
        assertMain(submit(a), userId);

        // Already logged in: the launcher goes straight on, without building the form.
        LoginForDevActivity again = open();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
        // A null login button shows that the form layout was never inflated.
        assertNull(again.findViewById(R.id.login_btn));

        // Next start (IM session gone, saved session kept): auto-login with the saved signature.
        TUILogin.logout(null);
        LoginForDevActivity next = open();
        // Auto-login is asynchronous, so the test waits for the main page to be started before
        // reading the IM user.
        waitFor(() -> shadowOf(next).getNextStartedActivity() != null);
        assertEquals(userId, V2TIMManager.getInstance().getLoginUser());

        // A saved signature the IM service refuses leaves the form shown.
        TUILogin.logout(null);
        // Replacing the saved signature makes the IM service refuse it. The launcher must then
        // fall back to the form and start nothing.
        UserInfo.getInstance().setUserSig("bad");
        LoginForDevActivity refused = open();
        waitFor(() -> refused.findViewById(R.id.login_btn) != null);
        assertNull(shadowOf(refused).getNextStartedActivity());
    }

    @Test
    public void agreementAndPrivacyPagesShowServerTextAndRetry() {
        LoginForDevActivity a = open();
        a.findViewById(R.id.user_agreement_link).performClick();
        // The intents the links start are reused below to build the pages, so the pages get the
        // same extras the app passed.
        Intent agreement = shadowOf(a).getNextStartedActivity();
        assertEquals(UserAgreementActivity.class.getName(), agreement.getComponent().getClassName());
        a.findViewById(R.id.privacy_policy_link).performClick();
        Intent privacy = shadowOf(a).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), privacy.getComponent().getClassName());

        // The user-agreement page is passed to a helper typed for PrivacyPolicyActivity, which
        // compiles only because it is of that type.
        assertTrue(pageText(Robolectric.buildActivity(UserAgreementActivity.class, agreement).setup().get())
                .contains("轻聊用户协议"));
        // A failed fetch shows the error, and retry loads the page once the server answers.
        String base = System.getProperty("priririx.api.base_url");
        System.setProperty("priririx.api.base_url", base + "/down");
        PrivacyPolicyActivity p = Robolectric.buildActivity(PrivacyPolicyActivity.class, privacy).setup().get();
        waitFor(() -> p.findViewById(R.id.error_container).getVisibility() == View.VISIBLE);
        assertEquals("加载失败: 接口不存在", ((TextView) p.findViewById(R.id.errorText)).getText().toString());
        // The URL must be restored before the retry click, or the retry would fail the same way.
        System.setProperty("priririx.api.base_url", base);
        p.findViewById(R.id.retryButton).performClick();
        assertTrue(pageText(p).contains("轻聊隐私政策"));
    }

    /**
     * Waits until the page shows its WebView, then returns the HTML last handed to
     * loadDataWithBaseURL.
     */
    private static String pageText(PrivacyPolicyActivity page) {
        View web = page.findViewById(R.id.webView);
        waitFor(() -> web.getVisibility() == View.VISIBLE);
        return shadowOf((android.webkit.WebView) web).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void formRefusesBadInputBeforeAnyRequest() {
        LoginForDevActivity a = open();
        // With nothing filled in, the consent check fires before any field check.
        a.findViewById(R.id.login_btn).performClick();
        assertEquals("请先阅读并同意用户协议和隐私策略", error(a));
        type(a, R.id.password_field, "secret1");
        submit(a);
        // With only a password typed, the form asks for the account before sending any request.
        assertEquals("请输入账号/轻聊号/邮箱和密码", error(a));

        // A language change rebuilds the form: the new box is unticked, so is the consent.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("demoLanguageChangedAction"));
        // Idling the main looper lets the rebuilt form replace the old one before the next click.
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.login_btn).performClick();
        assertEquals("请先阅读并同意用户协议和隐私策略", error(a));

        a.findViewById(R.id.code_login_radio).performClick();
        // "er" is not an e-mail, and the field switches to the error background as the text is
        // typed.
        type(a, R.id.email_code_field, "er");
        assertEquals(R.drawable.apple_text_field_background_error,
                shadowOf(a.findViewById(R.id.email_code_field).getBackground()).getCreatedFromResId());
        type(a, R.id.email_code_field, "erin@mail");
        a.findViewById(R.id.send_code_button).performClick();
        // "erin@mail" is still refused. lastCode staying null shows that no send request reached
        // the server.
        assertEquals("请输入有效的邮箱地址", error(a));
        assertNull(MemberApiServer.lastCode("erin@mail"));

        a.findViewById(R.id.register_radio).performClick();
        // Each row gives account, password, confirmation and expected message, and breaks one rule
        // only: the account starts with a digit, the password has five characters, or the
        // confirmation differs.
        String[][] cases = {
                {"1abc", "secret1", "secret1", "账号需4-20位，字母开头，仅字母/数字/下划线"},
                {"erin", "12345", "12345", "密码至少6位"},
                {"erin", "secret1", "secret2", "两次输入的密码不一致"}};
        for (String[] c : cases) {
            type(a, R.id.register_account_field, c[0]);
            type(a, R.id.password_field, c[1]);
            type(a, R.id.confirm_password_field, c[2]);
            submit(a);
            assertEquals(c[3], error(a));
        }
    }
}
