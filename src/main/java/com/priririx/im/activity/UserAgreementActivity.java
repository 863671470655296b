package com.priririx.im.activity;

import com.priririx.im.api.APIService;
import com.priririx.im.model.AgreementData;

/**
 * Shows the user agreement from the server in the same page as the privacy policy; only the text
 * fetched differs. The retry button fetches it again.
 */
public class UserAgreementActivity extends PrivacyPolicyActivity {

    @Override
    protected void fetchPolicy() {
        showLoading();

        APIService.getInstance().fetchUserAgreement(new APIService.ApiCallback<AgreementData>() {
            @Override
            public void onSuccess(AgreementData data) {
                hideLoading();
                loadHTML(data.getContent());
            }

            @Override
            public void onError(String error) {
                hideLoading();
                showError("加载失败: " + error);
            }
        });
    }
}
