/*
 * Checks one start of the app: the Application subclass, its high-importance notification channel
 * and a non-empty push registration ID. It then checks that the launcher's login screen enables
 * its login button only once the agreement box is ticked. The application checks run first because
 * Robolectric creates the application before the test body runs.
 */
package com.priririx.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;

import com.dramenex.im.MyApplication;
import com.priririx.im.login.LoginForDevActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.api.JPushInterface;

/** The app starts (channel, push) and the launcher opens the login screen. */
public class AppStartTest extends AppTest {

    @Test
    public void launcherOpensLoginScreenAfterApplicationStart() {
        Context app = RuntimeEnvironment.getApplication();
        // If this fails, the channel and push checks below have nothing to test.
        assertTrue(app instanceof MyApplication);
        NotificationChannel channel = app.getSystemService(NotificationManager.class)
                .getNotificationChannel(MyApplication.HIGH_PRIORITY_CHANNEL_ID);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertFalse(JPushInterface.getRegistrationID(app).isEmpty());

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LoginForDevActivity login = Robolectric.buildActivity(LoginForDevActivity.class, launcher).setup().get();
        Button loginButton = login.findViewById(R.id.login_btn);
        // The box starts unticked, so the button starts disabled; ticking it must enable the
        // button at once, with no looper idle in between.
        assertFalse(loginButton.isEnabled());
        ((CheckBox) login.findViewById(R.id.agreement_checkbox)).setChecked(true);
        assertTrue(loginButton.isEnabled());
    }
}
