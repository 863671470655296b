package com.priririx.im.activity;

import com.priririx.im.api.APIService;

/**
 * Shows the user agreement from the server in the same page as the privacy policy; only the text
 * fetched differs. The retry button fetches it again.
 */
public class UserAgreementActivity extends PrivacyPolicyActivity {

    @Override
    protected void requestPolicy() {
        APIService.getInstance().fetchUserAgreement(policyCallback());
    }
}
