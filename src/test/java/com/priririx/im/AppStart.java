/*
 * Boots the launcher activity under Robolectric and prints a text outline of its visible widgets
 * to standard output, asserting nothing. start resolves the package's launch intent, builds
 * LoginForDevActivity from it, prints the application class and screen name, then passes the decor
 * view to print. print walks the view tree depth first and adds two spaces of indent per level, so
 * the nesting of the output follows the layout.
 */
package com.priririx.im;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.priririx.im.login.LoginForDevActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README): boots the app under Robolectric with the member-API stand-in on
 * loopback, opens the launcher activity and prints what its screen shows.
 */
public class AppStart extends AppTest {

    @Test
    public void start() {
        // The launch intent is the one the manifest's launcher filter resolves to, so the screen
        // gets the same intent a home-screen tap would give it.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() runs the lifecycle through resume, so the layout is inflated and attached before
        // print reads it.
        LoginForDevActivity activity = Robolectric.buildActivity(LoginForDevActivity.class, launcher).setup().get();
        System.out.println("App " + RuntimeEnvironment.getApplication().getClass().getName()
                + ", screen " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // Returning here also skips the children, so a hidden container hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // The order of checks matters: CompoundButton extends Button, so testing Button first
            // would print checkboxes as buttons.
            String kind = view instanceof EditText ? "field" : view instanceof CompoundButton ? "checkbox"
                    : view instanceof android.widget.Button ? "button" : "text";
            StringBuilder line = new StringBuilder(indent + kind + " \"" + text.getText() + "\"");
            if (view instanceof EditText) {
                line.append(" hint \"").append(text.getHint()).append("\"");
            }
            if (view instanceof CompoundButton) {
                line.append(((CompoundButton) view).isChecked() ? " checked" : " unchecked");
            }
            line.append(view.isEnabled() ? "" : " disabled");
            System.out.println(line);
        }
        // Widgets are leaves, so after a widget is printed the recursion only goes on into
        // containers.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
