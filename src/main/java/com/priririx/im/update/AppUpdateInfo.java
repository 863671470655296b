/*
 * Immutable description of an available update as the update flow reads it: the helper downloads
 * apkUrl, verifies against sha256, shows latestVersionName with the notes, and uses forceUpdate to
 * lock the dialogs.
 */
package com.priririx.im.update;

public class AppUpdateInfo {

    public final String latestVersionName;
    public final int latestVersionCode;
    public final String apkUrl;
    /**
     * When empty, the download is installed without a checksum check.
     */
    public final String sha256;
    public final int minSdkVersion;
    public final String minSupportedVersion;
    public final String updateNotesZh;
    public final String updateNotesEn;
    /**
     * Makes the update and fallback dialogs non-cancelable and keeps the app from continuing.
     */
    public final boolean forceUpdate;

    public AppUpdateInfo(
            String latestVersionName,
            int latestVersionCode,
            String apkUrl,
            String sha256,
            int minSdkVersion,
            String minSupportedVersion,
            String updateNotesZh,
            String updateNotesEn,
            boolean forceUpdate) {
        this.latestVersionName = latestVersionName;
        this.latestVersionCode = latestVersionCode;
        this.apkUrl = apkUrl;
        this.sha256 = sha256;
        this.minSdkVersion = minSdkVersion;
        this.minSupportedVersion = minSupportedVersion;
        this.updateNotesZh = updateNotesZh;
        this.updateNotesEn = updateNotesEn;
        this.forceUpdate = forceUpdate;
    }
}
