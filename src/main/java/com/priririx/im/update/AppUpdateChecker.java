package com.priririx.im.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import com.priririx.im.api.ApiHttp;
import com.priririx.im.config.APIConfig;

import org.json.JSONObject;

import java.util.Locale;

/**
 * Asks the member API for the latest release and compares it with the installed versionCode (from
 * the manifest). Blocking; AppUpdateHelper runs it on its executor.
 */
final class AppUpdateChecker {

    static final class CheckResult {
        boolean hasUpdate;
        AppUpdateInfo updateInfo;
        String errorMessage;
    }

    private AppUpdateChecker() { }

    static CheckResult checkSync(Context context) {
        CheckResult result = new CheckResult();
        try {
            JSONObject json = new JSONObject(ApiHttp.getOk(APIConfig.getApiUrl("/v1/public/app.update")));
            if (!json.optBoolean("success", false)) {
                result.errorMessage = json.optString("message", "检查更新失败");
                return result;
            }
            JSONObject data = json.getJSONObject("data");
            PackageInfo installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            AppUpdateInfo info = new AppUpdateInfo(
                    data.optString("latest_version_name", ""),
                    data.optInt("latest_version_code", 0),
                    data.optString("apk_url", ""),
                    data.optString("sha256", ""),
                    data.optInt("min_sdk_version", 0),
                    data.optString("min_supported_version", ""),
                    data.optString("update_notes_zh", ""),
                    data.optString("update_notes_en", ""),
                    data.optBoolean("force_update", false));
            result.updateInfo = info;
            result.hasUpdate = info.latestVersionCode > installed.versionCode
                    && Build.VERSION.SDK_INT >= info.minSdkVersion
                    && !TextUtils.isEmpty(info.apkUrl);
        } catch (Exception e) {
            result.errorMessage = e.getMessage() != null ? e.getMessage() : "检查更新失败";
        }
        return result;
    }

    /** 中文系统用中文说明，其余用英文；缺少时用另一种 */
    static String pickUpdateNotes(Context context, AppUpdateInfo info) {
        boolean zh = Locale.CHINESE.getLanguage().equals(Locale.getDefault().getLanguage());
        String preferred = zh ? info.updateNotesZh : info.updateNotesEn;
        return TextUtils.isEmpty(preferred) ? (zh ? info.updateNotesEn : info.updateNotesZh) : preferred;
    }
}
