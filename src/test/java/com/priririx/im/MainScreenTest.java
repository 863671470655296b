/*
 * Tests the main screen: the conversation list and opening a chat, closing the old main screen
 * when the account is switched, and a push notification that leads back to the main screen.
 * register drives the login screen's register mode and dismisses the dialog it shows; nextStarted
 * polls the application's queue of started activities for one class. registerOnLoginScreen is
 * package-visible so other tests can get a signed-in account from it.
 */
package com.priririx.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dramenex.im.MyApplication;
import com.priririx.im.bean.UserInfo;
import com.priririx.im.login.LoginForDevActivity;
import com.priririx.im.main.MainActivity;
import com.priririx.im.vip.PriririxConversationListAdapter;
import com.tencent.qcloud.tuicore.StandInPageActivity;
import com.tencent.qcloud.tuicore.TUILogin;
import com.tencent.qcloud.tuikit.tuiconversation.classicui.widget.ConversationLayout;
import com.tencent.qcloud.tuikit.tuiconversation.classicui.widget.ConversationListLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;

import standin.im.ImServer;
import standin.push.PushServer;

/** Main screen and push landing. */
public class MainScreenTest extends AppTest {

    /** Registers an account on the login screen; returns the intent it starts for the main screen. */
    static Intent registerOnLoginScreen(String account) {
        // Built from an explicit intent rather than the launch intent.
        register(new Intent(RuntimeEnvironment.getApplication(), LoginForDevActivity.class), account);
        // Robolectric only records started activities, so callers must build MainActivity from
        // this intent themselves.
        return nextStarted(MainActivity.class);
    }

    private static void register(Intent loginIntent, String account) {
        LoginForDevActivity login = Robolectric.buildActivity(LoginForDevActivity.class, loginIntent).setup().get();
        // Taken before the tap so the wait below fires on the dialog this registration shows, not
        // on one left from earlier.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        login.findViewById(R.id.register_radio).performClick();
        type(login, R.id.register_account_field, account);
        type(login, R.id.password_field, PASSWORD);
        type(login, R.id.confirm_password_field, PASSWORD);
        ((CheckBox) login.findViewById(R.id.agreement_checkbox)).setChecked(true);
        login.findViewById(R.id.login_btn).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        // Tapping the negative button lets registration go on to the main screen, which
        // registerOnLoginScreen then waits for.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    /** Waits for the app to start an activity of that class and returns its intent. */
    static Intent nextStarted(Class<? extends Activity> type) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // getNextStartedActivity removes each intent it returns, so intents for other classes,
            // or with no component, are dropped while polling.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && type.getName().equals(next.getComponent().getClassName())) {
                found[0] = next;
            }
            // found keeps a match across polls, so the wait ends once a match has been seen.
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void listsTheUsersConversationsAndOpensTheTappedChat() {
        Intent mainIntent = registerOnLoginScreen("alice01");
        String me = UserInfo.getInstance().getUserId();
        ImServer.createAccount("peer01", "小明");
        // A group and a text from peer01 give the user exactly the two conversations the list must
        // show.
        String groupId = ImServer.createGroup(null, "Work", "读书会", "peer01", Collections.singletonList(me));
        ImServer.sendText("peer01", me, null, "晚上好");

        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        ConversationListLayout list = ((ConversationLayout) main.findViewById(
                com.tencent.qcloud.tuikit.tuiconversation.R.id.conversation_layout)).getConversationList();
        // The app's adapter is put in place and filled asynchronously, so wait for both it and the
        // two rows.
        waitFor(() -> list.getAdapter() instanceof PriririxConversationListAdapter
                && list.getAdapter().getItemCount() == 2);
        // Nothing lays the list out in the test, so it is measured and laid out by hand; before
        // this it has no row views for title to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // The peer's chat comes first and the group second.
        assertEquals(Arrays.asList("小明", "读书会"), Arrays.asList(title(list, 0), title(list, 1)));

        list.getChildAt(1).performClick();
        // The chat page is named by an extra, and the chat ID must be the group just made.
        Intent chat = nextStarted(StandInPageActivity.class);
        assertEquals("TUIGroupChatActivity", chat.getStringExtra(StandInPageActivity.EXTRA_PAGE));
        assertEquals(groupId, chat.getStringExtra("chatId"));

        // The fragment makes its view again (detached, then attached): the new list gets the hub adapter too.
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        // commitNow runs each transaction at once, so the view is destroyed and made again before
        // the wait below.
        main.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        ConversationListLayout again = ((ConversationLayout) page.getView().findViewById(
                com.tencent.qcloud.tuikit.tuiconversation.R.id.conversation_layout)).getConversationList();
        waitFor(() -> again.getAdapter() instanceof PriririxConversationListAdapter);
    }

    private static String title(ConversationListLayout list, int row) {
        // Reads the title text of a row view, which exists only after layout.
        return ((TextView) list.getChildAt(row).findViewById(
                com.tencent.qcloud.tuikit.tuiconversation.R.id.conversation_title)).getText().toString();
    }

    @Test
    public void anAccountSwitchClosesTheOldMainScreen() {
        // The first main screen, built from the intent that registration started.
        MainActivity old = Robolectric.buildActivity(MainActivity.class, registerOnLoginScreen("alice02"))
                .setup().get();
        // Kept to prove that the switch signs in as a different user.
        String first = UserInfo.getInstance().getUserId();

        // Adding a second account on the login screen switches to it (AccountSwitcher).
        register(new Intent(old, LoginForDevActivity.class)
                .putExtra(LoginForDevActivity.EXTRA_ADD_ACCOUNT, true), "bobby02");
        Intent reopened = nextStarted(MainActivity.class);
        // The old main screen is finishing, and the new one below is not.
        assertTrue(old.isFinishing());
        assertNotEquals(first, UserInfo.getInstance().getUserId());
        assertFalse(Robolectric.buildActivity(MainActivity.class, reopened).setup().get().isFinishing());
    }

    @Test
    public void aPushedMessageBecomesANotificationThatOpensTheMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registered through the API and then logged in through the login screen, so a session is
        // saved.
        String me = register("carol03");
        logIn("carol03");
        // A new process: no IM login, the saved session is kept.
        TUILogin.logout(null);
        // sendCustomMessage must report that the push was sent.
        assertTrue(PushServer.sendCustomMessage(app, "新消息", "小明：在吗？", "{\"conv\":\"c2c_peer01\"}"));
        // Both receivers handle the message: MyJPushMessageReceiver.onMessage and MyJPushReceiver.
        waitFor(() -> shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size() == 2);

        // Keeps the last intent a notification opened, so the main screen can be built after the
        // loop.
        Intent opened = null;
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            assertEquals(MyApplication.HIGH_PRIORITY_CHANNEL_ID, n.getChannelId());
            assertEquals("小明：在吗？", shadowOf(n).getContentText().toString());
            // Sending the content intent starts the main screen with the push payload in
            // EXTRA_PUSH.
            n.contentIntent.send();
            opened = nextStarted(MainActivity.class);
            assertEquals("{\"conv\":\"c2c_peer01\"}", opened.getStringExtra(MainActivity.EXTRA_PUSH));
        }
        // The main screen hands over to the login screen, which logs in from the saved session.
        MainActivity first = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        // With no IM login, this main screen closes at once.
        assertTrue(first.isFinishing());
        LoginForDevActivity login = Robolectric.buildActivity(LoginForDevActivity.class,
                shadowOf(first).getNextStartedActivity()).setup().get();
        // From the saved session the login screen signs in without any typing and starts the main
        // screen.
        Intent main = next(login);
        // assertMain also runs the main looper 300 ms so the session is saved again.
        assertMain(main, me);
        // The main screen started after the automatic login stays open.
        assertFalse(Robolectric.buildActivity(MainActivity.class, main).setup().get().isFinishing());
    }
}
