/*
 * Exercises in-app updates on the main screen against a server whose advertised package each test
 * sets with MemberApiServer.setUpdate. The @Before registers and logs in a fresh account. Each
 * test takes the latest dialog before acting, and nextDialog then waits for a different, showing,
 * non-progress dialog. The tests cover the launch offer, cancelling the install permission while
 * the download is held, and the check by hand.
 */
package com.priririx.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.priririx.im.main.MainActivity;
import com.priririx.im.update.AppUpdateHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;

import standin.api.MemberApiServer;
import standin.im.ImServer;

/** In-app update: the launch check on the main screen and the check by hand. */
public class AppUpdateTest extends AppTest {

    /**
     * The bytes served as the update package; the first test compares the downloaded file with
     * them byte for byte.
     */
    private static final byte[] APK = "Priririx 1.2.0 package".getBytes(StandardCharsets.UTF_8);

    /** The main screen needs an IM login. */
    @Before
    public void signIn() {
        // The account must exist first, since logIn signs in through the login screen after a
        // restart that clears any session.
        register("upd1");
        logIn("upd1");
    }

    /** Waits for a dialog other than a progress dialog, shown after {@code before}. */
    private static AlertDialog nextDialog(AlertDialog before) {
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog extends AlertDialog, so it is excluded or download progress would
            // pass for the next prompt. The identity check skips a dialog left from an earlier
            // step. When nothing is showing and before is null, d equals before and the check
            // stops there without touching null.
            return d != before && !(d instanceof ProgressDialog) && d.isShowing();
        });
        // Read again because the lambda cannot hand its local out.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void launchCheckOffersTheNewerVersionAndInstallsItOnceAllowed() throws Exception {
        // 1.2.0 is above the installed 1.1.18 shown in the offer, so the launch check offers it.
        // The last argument false gives an offer that can be declined, unlike the third test's
        // true.
        MemberApiServer.setUpdate("1.2.0", 120, APK, "修复若干问题", "Bug fixes", false);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With installs not allowed, accepting the offer must send the user to the unknown-sources
        // settings page.
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(false);

        AlertDialog offer = nextDialog(before);
        assertTrue(message(offer), message(offer).startsWith("当前版本：1.1.18\n最新版本：1.2.0"));
        // The negative button is visible here because the update is not forced; the third test
        // checks that it is hidden when the update is forced.
        assertEquals(View.VISIBLE, offer.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's queued main-thread work so the settings activity is started before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        // Installing unknown apps is not allowed yet: the settings page opens while the APK downloads.
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // Waiting for the progress dialog to close means the APK is fully written before the
        // settings result comes back.
        waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing()); // the download's progress
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        // The permission is granted before the result arrives, so the app goes on to install the
        // file it downloaded.
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);

        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package is handed over through a FileProvider URI with read permission, so the
        // installer can open a file in the app's cache.
        assertEquals("com.dramenex.im.timcommon.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // file_paths maps "cache" to the cache folder.
        assertEquals("/cache/app_update.apk", install.getData().getPath());
        assertArrayEquals(APK, Files.readAllBytes(new File(main.getCacheDir(), "app_update.apk").toPath()));
    }

    @Test
    public void settingsLeftUnallowedBeforeTheDownloadEndsOffersTheWebsite() {
        // Empty release notes are enough here; only the permission path matters.
        MemberApiServer.setUpdate("1.2.0", 120, APK, "", "", false);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(false);
        AlertDialog offer = nextDialog(before);
        // The member API is held (its lock), so the download is still running when the user comes back.
        synchronized (ImServer.class) {
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
            // Cancelled with installs still refused while the download cannot finish, so the app
            // must give up on installing.
            shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        }
        // nextDialog(offer) passes over the offer itself; the fallback is the permission-denied
        // message that points the user to the website.
        AlertDialog fallback = nextDialog(offer);
        assertEquals(main.getString(R.string.app_update_install_permission_denied), message(fallback));
    }

    @Test
    public void checkByHandSaysLatestOrOffersAForcedUpdateWhoseCorruptDownloadFails() {
        // No update is set in this test and the server is reset before each test, so the launch
        // check finds nothing.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Taken after setup so that a dialog from the launch check cannot count as the forced
        // offer later.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        AppUpdateHelper.checkManually(main);
        // The toast that says the app is already up to date, which only appears once the check has
        // finished.
        waitFor(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        // The launch check ran first on the same queue and found nothing either: no dialog after "checking".
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);

        MemberApiServer.setUpdate("2.0.0", 200, APK, "必须更新", "Required", true);
        AppUpdateHelper.checkManually(main);
        // nextDialog skips the "checking" progress dialog and waits for the offer itself.
        AlertDialog forced = nextDialog(before);
        assertTrue(message(forced).contains("最新版本：2.0.0"));
        // The forced offer can neither be cancelled nor declined, so the user cannot dismiss it.
        assertFalse(shadowOf(forced).isCancelable());
        assertNotEquals(View.VISIBLE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        // The package changes after the check announced its hash: the download fails the SHA-256 check.
        MemberApiServer.setUpdate("2.0.0", 200, "tampered".getBytes(StandardCharsets.UTF_8), "", "", true);
        // Allowing installs beforehand removes the settings step, so a failed download is the only
        // way this can end.
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        forced.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog failed = nextDialog(forced);
        assertEquals(main.getString(R.string.app_update_download_failed), message(failed));
        // The failure dialog also cannot be cancelled, so a forced update cannot be skipped by way
        // of a failed download.
        assertFalse(shadowOf(failed).isCancelable());
        // A hash mismatch must not lead to an install intent.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
