/*
 * Lets the signed-in user choose a new Priririx ID within a monthly change quota. On creation it
 * shows the cached ID, tier mark and quota from the UserInfo singleton, then asks the server for
 * fresh values and writes them back into that singleton. Submitting sends the trimmed new ID
 * through APIService; on success the returned ID, tier and quota are cached and the screen closes,
 * and on error the message is shown and the button is re-enabled if quota remains. Both callbacks
 * share the submitting flag, so a late profile refresh cannot re-enable the button during a
 * request.
 */
package com.priririx.im.profile;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.priririx.im.R;
import com.priririx.im.api.APIService;
import com.priririx.im.bean.UserInfo;
import com.tencent.qcloud.tuikit.timcommon.component.TitleBarLayout;
import com.tencent.qcloud.tuikit.timcommon.component.activities.BaseLightActivity;
import com.tencent.qcloud.tuikit.timcommon.component.interfaces.ITitleBarLayout;
import com.tencent.qcloud.tuikit.tuicontact.util.PriririxUIKitBridge;

import org.json.JSONObject;

public class ChangePriririxIdActivity extends BaseLightActivity {

    private TitleBarLayout titleBarLayout;
    private EditText currentField;
    private EditText newField;
    private TextView quotaTip;
    private TextView errorMessage;
    private Button submitButton;

    /**
     * Remaining changes and the monthly cap are seeded from the cache and overwritten by server
     * replies; they drive both the quota text and whether the button is enabled.
     */
    private int changesRemaining;
    private int maxChanges;
    /** A change request is in flight; the profile refresh leaves the button off meanwhile. */
    private boolean submitting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_priririx_id);

        UserInfo userInfo = UserInfo.getInstance();
        changesRemaining = userInfo.getPriririxIdChangesRemaining();
        maxChanges = userInfo.getMaxPriririxIdChangesPerMonth();

        titleBarLayout = findViewById(R.id.change_priririx_id_title_bar);
        currentField = findViewById(R.id.current_priririx_id_field);
        newField = findViewById(R.id.new_priririx_id_field);
        quotaTip = findViewById(R.id.quota_tip);
        errorMessage = findViewById(R.id.error_message);
        submitButton = findViewById(R.id.submit_button);

        titleBarLayout.setTitle(getString(R.string.change_priririx_id), ITitleBarLayout.Position.MIDDLE);
        titleBarLayout.getLeftGroup().setOnClickListener(v -> finish());

        PriririxUIKitBridge.applyIdMark(currentField, userInfo.getPriririxId(), userInfo.getPriririxIdTier());
        updateQuotaTip();

        // If no changes remain, the button starts disabled; the server refresh may enable it
        // later.
        submitButton.setEnabled(changesRemaining > 0);
        submitButton.setOnClickListener(v -> handleSubmit());

        // Runs after the views are bound because its callback writes to currentField, quotaTip and
        // submitButton.
        refreshProfileFromServer();
    }

    private void updateQuotaTip() {
        quotaTip.setText(getString(R.string.priririx_change_quota_tip, changesRemaining, maxChanges));
    }

    private void refreshProfileFromServer() {
        String identifier = userInfoRealId();
        if (TextUtils.isEmpty(identifier)) {
            return;
        }
        APIService.getInstance().fetchPriririxIdProfile(identifier, new APIService.ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                if (data == null) {
                    return;
                }
                // A missing key keeps the current value, so a partial reply only updates the
                // fields it carries.
                changesRemaining = data.optInt("changes_remaining_this_month", changesRemaining);
                maxChanges = data.optInt("max_changes_per_month", maxChanges);
                String priririxId = data.optString("priririx_id", "");
                // An empty ID in the reply leaves both the shown ID and the cache untouched.
                if (!TextUtils.isEmpty(priririxId)) {
                    PriririxUIKitBridge.applyIdMark(currentField, priririxId, data.optString("priririx_id_tier", ""));
                    UserInfo.getInstance().setPriririxId(priririxId);
                }
                UserInfo.getInstance().setPriririxIdChangesRemaining(changesRemaining);
                UserInfo.getInstance().setMaxPriririxIdChangesPerMonth(maxChanges);
                updateQuotaTip();
                submitButton.setEnabled(changesRemaining > 0 && !submitting);
            }

            @Override
            public void onError(String errMsg) {
                // 静默失败，保留本地缓存值
            }
        });
    }

    /**
     * Prefers the real user ID and falls back to the SDK user ID; when neither is set the result
     * is empty or null, which callers check with TextUtils.isEmpty and treat as not logged in.
     */
    private String userInfoRealId() {
        UserInfo userInfo = UserInfo.getInstance();
        String realId = userInfo.getRealUserId();
        if (TextUtils.isEmpty(realId)) {
            realId = userInfo.getUserId();
        }
        return realId;
    }

    private void handleSubmit() {
        // Trimming makes input of only spaces count as empty, which shows the hint text as the
        // error.
        String newId = newField.getText() != null ? newField.getText().toString().trim() : "";
        if (TextUtils.isEmpty(newId)) {
            showError(getString(R.string.new_priririx_id_hint));
            return;
        }
        String userId = userInfoRealId();
        if (TextUtils.isEmpty(userId)) {
            showError(getString(R.string.failed_login_tip));
            return;
        }

        errorMessage.setVisibility(View.GONE);
        // The button is disabled and the flag is set before the call, so repeated taps cannot send
        // a second request.
        submitButton.setEnabled(false);
        submitting = true;

        APIService.getInstance().changePriririxId(userId, newId, new APIService.ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject resp) {
                // Falls back to the entered ID when the reply has no priririx_id.
                String updatedId = resp.optString("priririx_id", newId);
                UserInfo.getInstance().setPriririxId(updatedId);
                JSONObject inner = resp.optJSONObject("data");
                // The tier is read from the nested data object when it exists and from the top
                // level otherwise; if it is missing in both, the tier is empty.
                String tier = inner != null
                    ? inner.optString("priririx_id_tier", "")
                    : resp.optString("priririx_id_tier", "");
                UserInfo.getInstance().setPriririxIdTier(tier);
                if (inner != null) {
                    // Without a server count the local one drops by one, for example 3 remaining
                    // becomes 2; the quota is only updated when a data object exists.
                    changesRemaining = inner.optInt("changes_remaining_this_month", changesRemaining - 1);
                    maxChanges = inner.optInt("max_changes_per_month", maxChanges);
                    UserInfo.getInstance().setPriririxIdChangesRemaining(changesRemaining);
                    UserInfo.getInstance().setMaxPriririxIdChangesPerMonth(maxChanges);
                }
                Toast.makeText(ChangePriririxIdActivity.this,
                    resp.optString("message", getString(R.string.change_priririx_id_success)),
                    Toast.LENGTH_SHORT).show();
                // The activity closes on success, so submitting is not reset here.
                finish();
            }

            @Override
            public void onError(String errMsg) {
                submitting = false;
                showError(errMsg);
                // Re-enables the button only while quota remains, using the latest count, which
                // may come from a refresh.
                submitButton.setEnabled(changesRemaining > 0);
            }
        });
    }

    private void showError(String message) {
        errorMessage.setText(message);
        errorMessage.setVisibility(View.VISIBLE);
    }
}
