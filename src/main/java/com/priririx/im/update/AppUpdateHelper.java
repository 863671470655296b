/*
 * Checks for a newer app build, shows the update prompt, downloads the APK, verifies its SHA-256
 * and hands it to the system installer, falling back to the official download page when a step
 * fails. Checks and downloads run on one background thread, and their results are posted back to
 * the main thread, where the dialogs and the static state flags are handled. checkOnLaunch holds a
 * continue callback that is released at most once when the launch may proceed, which a forced
 * update never allows. checkManually only reports through toasts. The host activity must forward
 * its activity results to onActivityResult so the install-permission round trip can finish.
 */
package com.priririx.im.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.priririx.im.R;
import com.priririx.im.utils.DemoLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AppUpdateHelper {

    private static final String TAG = "AppUpdateHelper";
    /**
     * Opened by the neutral button of the update dialog and by the positive button of each
     * fallback dialog when the in-app path cannot be used.
     */
    public static final String OFFICIAL_DOWNLOAD_PAGE_URL = "https://www.download-site.example/index.html#download";
    /**
     * Appended to the package name to form the FileProvider authority; it has to match a
     * FileProvider declared for this app, otherwise getUriForFile fails and installDownloadedApk
     * shows the install-failed fallback.
     */
    public static final String FILE_PROVIDER_AUTHORITY_SUFFIX = ".timcommon.fileprovider";
    /**
     * A fixed name means each download replaces the previous one in the cache directory.
     */
    private static final String APK_FILE_NAME = "app_update.apk";
    /**
     * Request code for the unknown-sources settings page; onActivityResult ignores every other
     * code.
     */
    private static final int REQUEST_INSTALL_PACKAGES = 9101;

    /**
     * A single thread, so an update check and a download never run at the same time; a new task
     * queues behind the current one.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Launch callback wrapped as a Runnable; notifyContinue clears it before running it, so it
     * fires at most once per checkOnLaunch.
     */
    private static Runnable sPendingContinueCallback;
    /**
     * Blocks a second update dialog while one is showing; the dialog's dismiss listener resets it.
     */
    private static boolean sUpdateDialogVisible;
    /**
     * Copied from the last update shown; it makes fallback dialogs non-cancelable and stops the
     * launch callback from being released.
     */
    private static boolean sForceUpdateActive;
    /**
     * True once the user chose the in-app update, so closing the update dialog does not resume the
     * launch; Later and the fallback Cancel button clear it.
     */
    private static boolean sUpdateFlowInProgress;
    /**
     * Only a dialog opened by checkOnLaunch may release the launch callback when it is dismissed
     * or cancelled.
     */
    private static boolean sFromLaunchCheck;
    /**
     * The downloaded APK kept for onActivityResult, which installs it once the settings page
     * returns with permission.
     */
    private static File sPendingApkFile;
    /** The install-permission settings page is open and has not answered yet. */
    private static boolean sAwaitingInstallPermission;

    public interface ContinueCallback {
        void onContinue();
    }

    private AppUpdateHelper() { }

    /**
     * Any callback still pending from an earlier call is replaced. The callback is released at
     * once when the activity is finishing or no update is reported; otherwise the update dialog
     * decides.
     */
    public static void checkOnLaunch(Activity activity, ContinueCallback continueCallback) {
        sPendingContinueCallback = continueCallback != null ? continueCallback::onContinue : null;
        EXECUTOR.execute(() -> {
            AppUpdateChecker.CheckResult result = AppUpdateChecker.checkSync(activity);
            MAIN.post(() -> {
                if (activity.isFinishing()) {
                    notifyContinue();
                    return;
                }
                // Any result without update info lets the launch proceed, whatever errorMessage
                // holds.
                if (result.hasUpdate && result.updateInfo != null) {
                    showUpdateDialog(activity, result.updateInfo, true);
                } else {
                    notifyContinue();
                }
            });
        });
    }

    /**
     * A non-cancelable progress dialog covers the check; a found update opens the dialog with
     * fromLaunchCheck false, so dismissing it never releases the launch callback.
     */
    public static void checkManually(Activity activity) {
        ProgressDialog checkingDialog = new ProgressDialog(activity);
        checkingDialog.setMessage(activity.getString(R.string.app_update_checking));
        checkingDialog.setCancelable(false);
        checkingDialog.show();
        EXECUTOR.execute(() -> {
            AppUpdateChecker.CheckResult result = AppUpdateChecker.checkSync(activity);
            MAIN.post(() -> {
                if (activity.isFinishing()) {
                    checkingDialog.dismiss();
                    return;
                }
                checkingDialog.dismiss();
                if (result.hasUpdate && result.updateInfo != null) {
                    showUpdateDialog(activity, result.updateInfo, false);
                    return;
                }
                // No update plus an error message means the check failed rather than that the app
                // is current.
                if (!TextUtils.isEmpty(result.errorMessage)) {
                    Toast.makeText(activity, R.string.app_update_check_failed, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, R.string.app_update_already_latest, Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    /**
     * The permission state, not the result code, decides between install and fallback. The waiting
     * flag is cleared first so that a download finishing later decides on its own.
     */
    public static void onActivityResult(Activity activity, int requestCode) {
        if (requestCode != REQUEST_INSTALL_PACKAGES) {
            return;
        }
        sAwaitingInstallPermission = false;
        // Null while the download is still running; downloadApk then finishes the flow itself once
        // it sees the waiting flag cleared.
        if (sPendingApkFile != null && sPendingApkFile.exists()) {
            if (canInstallPackages(activity)) {
                installDownloadedApk(activity, sPendingApkFile);
            } else {
                showWebsiteFallbackDialog(activity, R.string.app_update_install_permission_denied, !sForceUpdateActive);
            }
        }
    }

    /**
     * Returns at once if a dialog is already showing, so a second check cannot stack prompts.
     */
    private static void showUpdateDialog(Activity activity, AppUpdateInfo updateInfo, boolean fromLaunchCheck) {
        if (sUpdateDialogVisible) {
            return;
        }
        sUpdateDialogVisible = true;
        sForceUpdateActive = updateInfo.forceUpdate;
        sFromLaunchCheck = fromLaunchCheck;
        // Each dialog starts a fresh flow; the website button leaves this false, so for an
        // optional launch update, opening the site and closing the dialog still lets the app
        // continue.
        sUpdateFlowInProgress = false;

        String notes = AppUpdateChecker.pickUpdateNotes(activity, updateInfo);
        String currentVersion;
        try {
            currentVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            currentVersion = "";
        }
        String message = activity.getString(
                R.string.app_update_dialog_message,
                currentVersion,
                updateInfo.latestVersionName,
                TextUtils.isEmpty(notes) ? activity.getString(R.string.app_update_no_notes) : notes);

        // A forced update cannot be closed by back or an outside touch and gets no Later button.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.app_update_title)
                .setMessage(message)
                .setCancelable(!updateInfo.forceUpdate)
                .setPositiveButton(R.string.app_update_now, (dialog, which) -> {
                    // Set before the dialog closes, so the dismiss listener, which runs after the
                    // click, sees the flow as started.
                    sUpdateFlowInProgress = true;
                    startInAppUpdate(activity, updateInfo);
                })
                .setNeutralButton(R.string.app_update_go_website, (dialog, which) -> openOfficialDownloadPage(activity))
                .setOnDismissListener(dialog -> {
                    sUpdateDialogVisible = false;
                    // Example: optional update from launch, the user taps Later, the flag is false
                    // and the callback is released; after Update now the flag is true and the
                    // launch waits on the update flow.
                    if (!updateInfo.forceUpdate && fromLaunchCheck && !sUpdateFlowInProgress) {
                        proceedIntoAppAfterOptionalUpdate();
                    }
                });

        if (!updateInfo.forceUpdate) {
            builder.setNegativeButton(R.string.app_update_later, (dialog, which) -> {
                sUpdateFlowInProgress = false;
            });
        }

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(!updateInfo.forceUpdate);
        dialog.show();
    }

    private static void startInAppUpdate(Activity activity, AppUpdateInfo updateInfo) {
        sUpdateFlowInProgress = true;
        // Without install permission the settings page and the download start together; the old
        // pending file is cleared so a quick return from settings cannot install a stale APK.
        if (!canInstallPackages(activity)) {
            sPendingApkFile = null;
            requestInstallPermission(activity);
            downloadApk(activity, updateInfo, true);
            return;
        }
        downloadApk(activity, updateInfo, false);
    }

    // When waitForPermissionGrant is set, the install is left to onActivityResult unless permission is already granted
    // or the settings page has already answered without it (then the fallback dialog shows).
    private static void downloadApk(Activity activity, AppUpdateInfo updateInfo, boolean waitForPermissionGrant) {
        // Progress is a percentage, hence a maximum of 100; the dialog is non-cancelable so the
        // download cannot be abandoned from the UI.
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(activity.getString(R.string.app_update_downloading));
        progressDialog.setMax(100);
        progressDialog.setCancelable(false);
        progressDialog.show();

        EXECUTOR.execute(() -> {
            File downloadedFile = null;
            try {
                // Progress callbacks arrive on the executor thread and are posted to the main
                // thread before they touch the dialog.
                downloadedFile = downloadToCache(activity, updateInfo.apkUrl, progress -> MAIN.post(() -> progressDialog.setProgress(progress)));
                // A checksum is only enforced when the update info has one; a mismatch deletes the
                // file and is handled like a failed download.
                if (!TextUtils.isEmpty(updateInfo.sha256) && !verifySha256(downloadedFile, updateInfo.sha256)) {
                    downloadedFile.delete();
                    downloadedFile = null;
                }
            } catch (Exception e) {
                // Any network or file error leaves the file null and leads to the download-failed
                // fallback.
                DemoLog.e(TAG, "download failed: " + e.getMessage());
            }
            File finalDownloadedFile = downloadedFile;
            MAIN.post(() -> {
                // No dialog is shown on a finishing activity, so only the progress dialog is
                // closed.
                if (activity.isFinishing()) {
                    progressDialog.dismiss();
                    return;
                }
                progressDialog.dismiss();
                if (finalDownloadedFile == null) {
                    showWebsiteFallbackDialog(activity, R.string.app_update_download_failed, !sForceUpdateActive);
                    return;
                }
                // Stored before branching so onActivityResult can find it if the settings page
                // returns later.
                sPendingApkFile = finalDownloadedFile;
                if (waitForPermissionGrant) {
                    if (canInstallPackages(activity)) {
                        installDownloadedApk(activity, finalDownloadedFile);
                    } else if (!sAwaitingInstallPermission) {
                        showWebsiteFallbackDialog(activity, R.string.app_update_install_permission_denied, !sForceUpdateActive);
                    }
                    return;
                }
                // Permission may have been revoked during the download; the install then waits for
                // onActivityResult.
                if (!canInstallPackages(activity)) {
                    requestInstallPermission(activity);
                    return;
                }
                installDownloadedApk(activity, finalDownloadedFile);
            });
        });
    }

    private interface ProgressListener {
        void onProgress(int percent);
    }

    /**
     * Blocking, so it runs on the executor. Only HTTP 200 is accepted after redirects are
     * followed; any other code throws.
     */
    private static File downloadToCache(Context context, String apkUrl, ProgressListener progressListener) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(apkUrl).openConnection();
        // Milliseconds: 20 seconds to connect, 120 seconds for each read.
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(120000);
        connection.setInstanceFollowRedirects(true);
        connection.connect();
        int responseCode = connection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IllegalStateException("HTTP " + responseCode);
        }
        File targetFile = new File(context.getCacheDir(), APK_FILE_NAME);
        if (targetFile.exists()) {
            targetFile.delete();
        }
        // This is -1 when the server sends no length; progress then goes straight to 100 at the
        // end.
        int contentLength = connection.getContentLength();
        try (InputStream inputStream = connection.getInputStream();
             FileOutputStream outputStream = new FileOutputStream(targetFile)) {
            byte[] buffer = new byte[8192];
            int read;
            long total = 0;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
                total += read;
                if (progressListener != null && contentLength > 0) {
                    // Example: 500,000 of 2,000,000 bytes gives 100 * 500000 / 2000000 = 25; long
                    // arithmetic avoids overflow on large files, and min caps the value at 100 if
                    // more bytes arrive than declared.
                    progressListener.onProgress(Math.min(100, (int) (100L * total / contentLength)));
                }
            }
        } finally {
            connection.disconnect();
        }
        if (progressListener != null) {
            progressListener.onProgress(100);
        }
        return targetFile;
    }

    /**
     * Reads the file in 8 KB blocks so the APK is never held in memory whole; the comparison
     * ignores case and spaces around the expected value.
     */
    private static boolean verifySha256(File file, String expectedSha256) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream inputStream = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        String actual = bytesToHex(digest.digest());
        return actual.equalsIgnoreCase(expectedSha256.trim());
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Formatter turns a negative byte into its unsigned value, so each byte gives exactly
            // two lowercase hex digits and a SHA-256 digest becomes 64 characters.
            builder.append(String.format(Locale.US, "%02x", b));
        }
        return builder.toString();
    }

    public static boolean canInstallPackages(Context context) {
        // Before Android 8.0 there is no per-app install permission to request, so this returns
        // true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }
        return context.getPackageManager().canRequestPackageInstalls();
    }

    private static void requestInstallPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Set before settings opens, so a download finishing meanwhile waits instead of
            // showing the denied fallback.
            sAwaitingInstallPermission = true;
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, REQUEST_INSTALL_PACKAGES);
        }
    }

    private static void installDownloadedApk(Activity activity, File apkFile) {
        try {
            // The APK is shared as a content URI and the installer is granted read access; a
            // missing provider setup or no installer lands in the catch and the fallback.
            Uri apkUri = FileProvider.getUriForFile(
                    activity,
                    activity.getPackageName() + FILE_PROVIDER_AUTHORITY_SUFFIX,
                    apkFile);
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(installIntent);
        } catch (Exception e) {
            DemoLog.e(TAG, "install failed: " + e.getMessage());
            showWebsiteFallbackDialog(activity, R.string.app_update_install_failed, !sForceUpdateActive);
        }
    }

    /**
     * cancelable is false for forced updates, which leaves only the website button; Cancel clears
     * the in-progress flag and tries to release the launch callback.
     */
    private static void showWebsiteFallbackDialog(Activity activity, int messageResId, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.app_update_fallback_title)
                .setMessage(messageResId)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.app_update_go_website, (dialog, which) -> openOfficialDownloadPage(activity));
        if (cancelable) {
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                sUpdateFlowInProgress = false;
                proceedIntoAppAfterOptionalUpdate();
            });
        }
        builder.show();
    }

    /**
     * Does nothing for forced updates, for manual checks, or while an in-app update is still
     * running.
     */
    private static void proceedIntoAppAfterOptionalUpdate() {
        if (sForceUpdateActive) {
            return;
        }
        if (sFromLaunchCheck && !sUpdateFlowInProgress) {
            notifyContinue();
        }
    }

    /**
     * If no activity can open the link, a dialog offers one retry, and a second failure is only
     * logged.
     */
    public static void openOfficialDownloadPage(Activity activity) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(OFFICIAL_DOWNLOAD_PAGE_URL));
            activity.startActivity(intent);
        } catch (Exception e) {
            DemoLog.e(TAG, "open browser failed: " + e.getMessage());
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_update_fallback_title)
                    .setMessage(R.string.app_update_open_browser_failed)
                    .setPositiveButton(R.string.app_update_go_website, (dialog, which) -> {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(OFFICIAL_DOWNLOAD_PAGE_URL)));
                        } catch (Exception e2) {
                            DemoLog.e(TAG, "retry open browser failed: " + e2.getMessage());
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    /**
     * Read and cleared before running, so a callback that starts another check cannot fire twice.
     */
    private static void notifyContinue() {
        Runnable callback = sPendingContinueCallback;
        if (callback != null) {
            sPendingContinueCallback = null;
            callback.run();
        }
    }
}
