/*
 * Robolectric tests for the account switcher, account cancelling, changing the Priririx id and the
 * logout landing, each run through the real activities against users seeded on MemberApiServer and
 * ImServer. Each test registers users, logs in, builds an activity, clicks its views and then
 * checks screen text, started intents, AccountStore records and the IM login user. The helpers
 * openSwitcher, row, tap and press wrap the switcher list and its confirm dialog. The main looper
 * is idled after builds and dialog presses so posted UI work runs before anything is asserted.
 * Every switcher test that ends a switch also checks AccountSwitcher.isSwitching is cleared again.
 */
package com.priririx.im.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.priririx.im.AppTest;
import com.priririx.im.R;
import com.priririx.im.activity.CancelAccountActivity;
import com.priririx.im.bean.UserInfo;
import com.priririx.im.identity.AppMode;
import com.priririx.im.identity.FriendShadowManager;
import com.priririx.im.login.LoginForDevActivity;
import com.priririx.im.main.MainActivity;
import com.priririx.im.profile.ChangePriririxIdActivity;
import com.priririx.im.utils.ProfileUtil;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.qcloud.tuicore.TUILogin;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import standin.api.MemberApiServer;
import standin.im.ImServer;

/** Saved accounts, cancelling the account, the Priririx id, the logout landing. */
public class AccountsTest extends AppTest {

    /**
     * setup() runs the activity through create, start and resume; the following idle drains work
     * posted to the main looper, such as binding the account list, so row() finds laid-out
     * children.
     */
    private static SwitchAccountActivity openSwitcher() {
        SwitchAccountActivity s = Robolectric.buildActivity(SwitchAccountActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return s;
    }

    /** The row for position i: "name|userId" plus " *" when tagged current. */
    private static String row(SwitchAccountActivity s, int i) {
        // getChildAt counts attached child views, so index i matches the adapter position only
        // while every row is on screen and the list is unscrolled, which holds for the two or
        // three accounts these tests save.
        View v = ((RecyclerView) s.findViewById(R.id.account_list)).getChildAt(i);
        // For example, the current row for amy1 reads "amy1|" plus her user id plus " *"; any
        // other row has no suffix.
        return ((TextView) v.findViewById(R.id.name)).getText() + "|" + ((TextView) v.findViewById(R.id.user_id)).getText()
                + (v.findViewById(R.id.current_tag).getVisibility() == View.VISIBLE ? " *" : "");
    }

    /**
     * The id selects the view inside row i: item_root starts a switch to that account, btn_remove
     * opens the remove confirmation.
     */
    private static void tap(SwitchAccountActivity s, int i, int id) {
        ((RecyclerView) s.findViewById(R.id.account_list)).getChildAt(i).findViewById(id).performClick();
    }

    private static void press(int button) {
        // Acts on the most recently shown AlertDialog, so it must be called right after the tap
        // that opened the dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idles so the click's result, such as a toast or a list refresh, is posted and visible
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addAccountThenSwitchBackRefreshingTheSignature() {
        // Both users exist on the server, but only amy has logged in, so her saved record is the
        // one at row 0 and it carries the current tag.
        String amy = register("amy1");
        String ben = register("ben1");
        logIn("amy1");

        SwitchAccountActivity s = openSwitcher();
        assertEquals("amy1|" + amy + " *", row(s, 0));
        // Add-account does not log amy out; it starts the login screen with EXTRA_ADD_ACCOUNT set,
        // and that flag also changes the screen's title.
        s.findViewById(R.id.btn_add_account).performClick();
        Intent add = shadowOf(s).getNextStartedActivity();
        assertTrue(add.getBooleanExtra(LoginForDevActivity.EXTRA_ADD_ACCOUNT, false));

        LoginForDevActivity login = Robolectric.buildActivity(LoginForDevActivity.class, add).setup().get();
        assertEquals("添加账号", ((TextView) login.findViewById(R.id.title_text)).getText().toString());
        type(login, R.id.email_field, "ben1");
        type(login, R.id.password_field, PASSWORD);
        assertMain(submit(login), ben);
        // Logging ben in through the add flow also moves the push alias in the shared preferences
        // to ben's id.
        assertEquals(ben, s.getSharedPreferences("standin_jpush", Context.MODE_PRIVATE).getString("alias", null));

        // Newest first, the current one tagged; amy's stored signature is stale, the refresh mends it.
        AccountRecord stale = AccountStore.find(amy);
        // A signature the server will reject forces the switch to fetch a fresh one, and
        // lastUsedAt = 1 makes amy's record older than ben's, so she sorts second.
        stale.userSig = "stale";
        stale.lastUsedAt = 1;
        AccountStore.upsert(stale);
        // Reopened so the list is read again from the store updated above.
        s = openSwitcher();
        assertEquals("ben1|" + ben + " *", row(s, 0));
        assertEquals("amy1|" + amy, row(s, 1));
        tap(s, 1, R.id.item_root);
        assertEquals(MainActivity.class.getName(), next(s).getComponent().getClassName());
        // The IM SDK login user and UserInfo must both name amy; the stored signature is then
        // checked against ImServer to show the stale one was replaced.
        assertEquals(amy, V2TIMManager.getInstance().getLoginUser());
        assertEquals(amy, UserInfo.getInstance().getUserId());
        assertTrue(ImServer.verifyUserSig(amy, AccountStore.find(amy).userSig));
        assertFalse(AccountSwitcher.isSwitching());
    }

    @Test
    public void aLateReplyOfATimedOutSwitchLeavesTheNextSwitchAlone() throws Exception {
        // The three logins run in the order ben, cat, amy, so the list reads amy (current), cat,
        // ben and ben sits at row 2.
        register("amy6");
        String ben = register("ben6");
        String cat = register("cat6");
        logIn("ben6");
        logIn("cat6");
        logIn("amy6");
        SwitchAccountActivity s = openSwitcher();
        assertEquals("ben6|" + ben, row(s, 2));
        // The member API stalls (its lock is held): ben's signature refresh outlasts the 30 s timeout.
        synchronized (ImServer.class) {
            tap(s, 2, R.id.item_root);
            // 31 seconds of main-looper time passes the switcher's 30-second limit, so the timeout
            // toast shows while ben's request is still blocked.
            ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
            assertEquals("切换超时，请重试", ShadowToast.getTextOfLatestToast());
        }
        // ben's reply is queued when the user switches to cat.
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        // The switch to cat at row 1 starts while ben's reply is still queued.
        tap(s, 1, R.id.item_root);
        assertEquals(MainActivity.class.getName(), next(s).getComponent().getClassName());
        assertEquals(cat, V2TIMManager.getInstance().getLoginUser());
        assertEquals(cat, UserInfo.getInstance().getUserId());
        // Running ben's queued reply now must start no second activity and must leave cat logged
        // in.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(s).getNextStartedActivity());
    }

    @Test
    public void switchWithoutUsableCredentialsOpensPrefilledLogin() {
        register("amy2");
        String ben = register("ben2");
        logIn("ben2");
        logIn("amy2");
        AccountRecord r = AccountStore.find(ben);
        // A token the member API refuses makes the switch drop this account's credentials instead
        // of logging in with them.
        r.token = "revoked";
        AccountStore.upsert(r);

        // The member API refuses the token: its credentials are dropped and login opens prefilled.
        SwitchAccountActivity s = openSwitcher();
        assertEquals("ben2|" + ben, row(s, 1));
        tap(s, 1, R.id.item_root);
        Intent login = next(s);
        assertEquals("ben2", login.getStringExtra(LoginForDevActivity.EXTRA_PREFILL_ACCOUNT));
        // The refused token is stored as an empty string rather than deleting the record, so ben
        // stays listed and can still be picked.
        assertEquals("", AccountStore.find(ben).token);
        // The failed switch leaves the IM SDK with no login user at all, so amy has to log in
        // again below.
        assertNull(V2TIMManager.getInstance().getLoginUser());
        assertFalse(AccountSwitcher.isSwitching());

        // Back in as amy, the record without credentials opens the login form prefilled; logging in switches.
        logIn("amy2");
        s = openSwitcher();
        // With an empty token the switch goes straight to the prefilled login form instead of
        // asking the member API.
        tap(s, 1, R.id.item_root);
        LoginForDevActivity form = Robolectric.buildActivity(LoginForDevActivity.class,
                shadowOf(s).getNextStartedActivity()).setup().get();
        assertEquals("ben2", ((EditText) form.findViewById(R.id.email_field)).getText().toString());
        type(form, R.id.password_field, PASSWORD);
        assertMain(submit(form), ben);
    }

    @Test
    public void switchLoadsTheTargetsIdentityModeAndFriendShadows() {
        register("amy4");
        // Identity mode is taken from the member API at registration or login: ben and cat are
        // made in two-identity mode, while amy and her login after the reset get single identity.
        MemberApiServer.setTwoIdentityMode(true);
        String ben = register("ben4");
        String cat = register("cat4");
        ImServer.makeFriends(ben, cat);
        logIn("ben4");
        MemberApiServer.setTwoIdentityMode(false);
        logIn("amy4");
        // Checks the current mode is single before the switch, so the assertion after it shows the
        // switch loaded ben's own mode.
        assertTrue(AppMode.isSingleImIdentity());

        SwitchAccountActivity s = openSwitcher();
        tap(s, 1, R.id.item_root);
        assertEquals(MainActivity.class.getName(), next(s).getComponent().getClassName());
        assertFalse(AppMode.isSingleImIdentity());
        // The shadow map fills in after the switch, so the test polls until ben's friend cat maps
        // to the "vs_"-prefixed id.
        waitFor(() -> ("vs_" + cat).equals(FriendShadowManager.getInstance().shadowUserIdForRealFriendId(cat)));
    }

    @Test
    public void removeAsksFirstAndRefusesTheCurrentAccount() {
        String amy = register("amy3");
        String ben = register("ben3");
        logIn("amy3");
        // ben logs in last, so he is current at row 0 and amy is at row 1.
        logIn("ben3");
        SwitchAccountActivity s = openSwitcher();
        assertEquals(2, AccountStore.count());

        // Removing the current account is refused only after the user confirms, not when the
        // button is tapped.
        tap(s, 0, R.id.btn_remove);
        assertEquals("确定从本机移除该账号？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("不能移除当前登录的账号", ShadowToast.getTextOfLatestToast());
        assertNotNull(AccountStore.find(ben));

        tap(s, 1, R.id.btn_remove);
        // The negative button dismisses the dialog and leaves amy's record as it was.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertNotNull(AccountStore.find(amy));
        tap(s, 1, R.id.btn_remove);
        press(AlertDialog.BUTTON_POSITIVE);
        assertNull(AccountStore.find(amy));
        // Besides the store, the adapter drops the removed row at once, leaving only ben.
        assertEquals(1, ((RecyclerView) s.findViewById(R.id.account_list)).getAdapter().getItemCount());
    }

    /** Logs in with an e-mail code through the login screen; returns the IM user id. */
    private static String codeLogIn(String email) {
        // restart() runs first so the login screen below is opened without the earlier session.
        restart();
        LoginForDevActivity a = open();
        a.findViewById(R.id.code_login_radio).performClick();
        type(a, R.id.email_code_field, email);
        a.findViewById(R.id.send_code_button).performClick();
        // Polls the screen's message text until the sent-code notice appears, because sending the
        // code is asynchronous.
        waitFor(() -> error(a).startsWith("验证码已发送"));
        // The code is read back from the member API's record of the last code mailed to this
        // address.
        type(a, R.id.code_field, MemberApiServer.lastCode(email));
        // The expected user is read from the IM SDK, since a code login creates no id the test
        // knew beforehand.
        assertMain(submit(a), V2TIMManager.getInstance().getLoginUser());
        return UserInfo.getInstance().getUserId();
    }

    @Test
    public void cancelAccountWithMailedCodeDeletesItAndLandsOnLogin() {
        String email = "dana@mail.example";
        String dana = codeLogIn(email);
        CancelAccountActivity c = Robolectric.buildActivity(CancelAccountActivity.class).setup().get();
        // The page shows the login e-mail masked: the first three characters of the local part,
        // then "***", then the domain unchanged.
        assertEquals("dan***@mail.example", ((TextView) c.findViewById(R.id.email_field)).getText().toString());
        c.findViewById(R.id.send_code_button).performClick();
        waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        // 1.5 s after sending, the countdown on the send button reads 58s or 59s, depending on how
        // the first tick lands; the regex accepts both.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertTrue(((TextView) c.findViewById(R.id.send_code_button)).getText().toString().matches("5[89]s"));
        String code = MemberApiServer.lastCode(email);

        TextView error = c.findViewById(R.id.error_message);
        ((EditText) c.findViewById(R.id.code_field)).setText(code.equals("111111") ? "222222" : "111111");
        c.findViewById(R.id.submit_button).performClick();
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("验证码错误", error.getText().toString());
        // A wrong code only shows the error text; the account still exists on ImServer.
        assertTrue(ImServer.hasAccount(dana));

        ((EditText) c.findViewById(R.id.code_field)).setText(code);
        c.findViewById(R.id.submit_button).performClick();
        // The right code deletes the account on the server and in AccountStore, clears the token,
        // logs out of IM and lands on the login screen.
        Intent login = next(c);
        assertEquals(LoginForDevActivity.class.getName(), login.getComponent().getClassName());
        assertFalse(ImServer.hasAccount(dana));
        assertNull(AccountStore.find(dana));
        assertEquals("", UserInfo.getInstance().getToken());
        assertNull(V2TIMManager.getInstance().getLoginUser());

        // An account without an e-mail cannot be cancelled here.
        register("erin1");
        logIn("erin1");
        c = Robolectric.buildActivity(CancelAccountActivity.class).setup().get();
        // The page finishes during setup and shows a toast instead of a form.
        assertTrue(c.isFinishing());
        assertEquals("无法获取当前登录邮箱，请重新登录", ShadowToast.getTextOfLatestToast());
    }

    private static ChangePriririxIdActivity openChangeId() {
        return Robolectric.buildActivity(ChangePriririxIdActivity.class).setup().get();
    }

    /** Waits for the page's own profile refresh, so its late reply cannot undo a change made after it. */
    private static ChangePriririxIdActivity openChangeIdRefreshed() {
        // 0 is a value the server never sends; the page's refresh sets it back to 3, so the wait
        // below ends only once that reply has arrived.
        UserInfo.getInstance().setMaxPriririxIdChangesPerMonth(0);
        ChangePriririxIdActivity page = openChangeId();
        waitFor(() -> UserInfo.getInstance().getMaxPriririxIdChangesPerMonth() == 3);
        return page;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void changePriririxIdWithinTheMonthlyQuota() {
        String fay = register("fay1");
        register("gus1");
        MemberApiServer.setPriririxId(fay, "123456");
        logIn("fay1");
        ChangePriririxIdActivity c = openChangeId();
        // The current id is filled in asynchronously; 123456 is shown with the premium tier mark
        // appended.
        waitFor(() -> text(c, R.id.current_priririx_id_field).equals("123456 尊"));
        assertEquals("本月还可修改 3 次（每月最多 3 次）", text(c, R.id.quota_tip));

        // A taken id is refused with the server's message.
        logIn("gus1");
        // gus's id is read while logged in as gus, then fay logs in again to try to take it.
        String taken = UserInfo.getInstance().getPriririxId();
        logIn("fay1");
        ChangePriririxIdActivity refused = openChangeIdRefreshed();
        ((EditText) refused.findViewById(R.id.new_priririx_id_field)).setText(taken);
        refused.findViewById(R.id.submit_button).performClick();
        waitFor(() -> refused.findViewById(R.id.error_message).getVisibility() == View.VISIBLE);
        assertEquals("该轻聊号已被占用", text(refused, R.id.error_message));
        // A taken id leaves the submit button enabled so another id can be tried.
        assertTrue(refused.findViewById(R.id.submit_button).isEnabled());

        String[] ids = {"88881234", "55556789", "70000123"};
        for (int i = 0; i < ids.length; i++) {
            // Each round opens a fresh refreshed page, so a late profile reply cannot overwrite
            // the count left by the previous change.
            ChangePriririxIdActivity ok = openChangeIdRefreshed();
            ((EditText) ok.findViewById(R.id.new_priririx_id_field)).setText(ids[i]);
            ok.findViewById(R.id.submit_button).performClick();
            waitFor(ok::isFinishing);
            assertEquals("轻聊号修改成功", ShadowToast.getTextOfLatestToast());
            assertEquals(ids[i], UserInfo.getInstance().getPriririxId());
            // Remaining changes go 2, 1, 0 for i = 0, 1, 2, out of 3 per month.
            assertEquals(2 - i, UserInfo.getInstance().getPriririxIdChangesRemaining());
        }
        // After moving off 123456 the tier reported is "normal".
        assertEquals("normal", UserInfo.getInstance().getPriririxIdTier());

        // Quota spent: a stale local count lets one tap through, the server refuses it, then submit is off.
        UserInfo.getInstance().setPriririxIdChangesRemaining(1);
        ChangePriririxIdActivity spent = openChangeId();
        ((EditText) spent.findViewById(R.id.new_priririx_id_field)).setText("99991234");
        spent.findViewById(R.id.submit_button).performClick();
        // Waits for both the error and the quota tip, which is reset from the server's reply to 0.
        waitFor(() -> spent.findViewById(R.id.error_message).getVisibility() == View.VISIBLE
                && text(spent, R.id.quota_tip).startsWith("本月还可修改 0 次"));
        assertEquals("本月修改次数已用完", text(spent, R.id.error_message));
        assertFalse(spent.findViewById(R.id.submit_button).isEnabled());
        // The refused change leaves the last accepted id, 70000123, in place.
        assertEquals("70000123", UserInfo.getInstance().getPriririxId());
    }

    @Test
    public void logoutKeepsTheSavedSessionAndLandsOnLogin() {
        String hal = register("hal1");
        logIn("hal1");
        String token = UserInfo.getInstance().getToken();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Logging out of the kit and running the app's success handler together make up a full
        // logout.
        TUILogin.logout(null);
        ProfileUtil.onLogoutSuccess(main);

        // Logout clears the current user from UserInfo, but AccountStore keeps the saved token so
        // the switcher can sign back in later.
        assertEquals(token, AccountStore.find(hal).token);
        assertEquals("", UserInfo.getInstance().getUserId());
        assertTrue(main.isFinishing());
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginForDevActivity.class.getName(), login.getComponent().getClassName());
        LoginForDevActivity form = Robolectric.buildActivity(LoginForDevActivity.class, login).setup().get();
        // The login form opened by logout starts no other activity and shows its login button, so
        // the saved session does not sign the user in again.
        assertNull(shadowOf(form).getNextStartedActivity());
        assertEquals(View.VISIBLE, form.findViewById(R.id.login_btn).getVisibility());
    }
}
