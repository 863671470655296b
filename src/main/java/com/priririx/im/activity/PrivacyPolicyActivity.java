/*
 * Shows a policy document fetched from the server inside a WebView, with loading and error states.
 * fetchPolicy switches to the loading view and calls requestPolicy. The callback from
 * policyCallback hides the loader and then either wraps the returned HTML in a styled page or
 * shows an error with a retry button. requestPolicy and policyCallback are protected, so a
 * subclass can request a different document and reuse the same display path.
 */
package com.priririx.im.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.priririx.im.R;
import com.priririx.im.api.APIService;
import com.priririx.im.model.PolicyData;

public class PrivacyPolicyActivity extends AppCompatActivity {

    private WebView webView;
    private ProgressBar progressBar;
    private TextView errorText;
    private Button retryButton;
    private ImageView backButton;
    private LinearLayout loadingContainer;
    private LinearLayout errorContainer;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        
        initViews();
        fetchPolicy();
    }
    
    private void initViews() {
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        errorText = findViewById(R.id.errorText);
        retryButton = findViewById(R.id.retryButton);
        backButton = findViewById(R.id.back_button);
        loadingContainer = findViewById(R.id.loading_container);
        errorContainer = findViewById(R.id.error_container);
        
        // JavaScript and DOM storage are on. The wide viewport plus overview mode fit the page to
        // the screen width, and both zoom controls are turned off.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        
        backButton.setOnClickListener(v -> finish());
        // Retry reruns the whole fetch, which resets the screen to its loading state first.
        retryButton.setOnClickListener(v -> fetchPolicy());
    }
    
    private void fetchPolicy() {
        // Hides any earlier error and the WebView before the new request starts.
        showLoading();
        
        requestPolicy();
    }

    /** Asks the server for the page's text; the user agreement page asks for its own. */
    protected void requestPolicy() {
        APIService.getInstance().fetchPrivacyPolicy(policyCallback());
    }

    /**
     * Generic in T so any PolicyData subtype's callback can be built here. Both branches hide the
     * loader first, then show either the content or the error.
     */
    protected <T extends PolicyData> APIService.ApiCallback<T> policyCallback() {
        return new APIService.ApiCallback<T>() {
            @Override
            public void onSuccess(T data) {
                hideLoading();
                loadHTML(data.getContent());
            }
            
            @Override
            public void onError(String error) {
                hideLoading();
                // The server's error text is shown after a fixed prefix, and the retry button in
                // the error container stays available.
                showError("加载失败: " + error);
            }
        };
    }
    
    private void loadHTML(String content) {
        // The server content is inserted between the fixed style block and the closing tags as-is,
        // so it renders as HTML markup, not as plain text.
        String styledHTML = "<!DOCTYPE html>" +
            "<html><head><meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
            "<style>" +
            "body {" +
            "    font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif;" +
            "    padding: 20px;" +
            "    margin: 0;" +
            "    font-size: 16px;" +
            "    line-height: 1.6;" +
            "    color: #333;" +
            "    background-color: #ffffff;" +
            "}" +
            "h1 {" +
            "    color: #000;" +
            "    font-size: 24px;" +
            "    margin-bottom: 20px;" +
            "    border-bottom: 2px solid #007AFF;" +
            "    padding-bottom: 10px;" +
            "}" +
            "h2 {" +
            "    color: #007AFF;" +
            "    font-size: 20px;" +
            "    margin-top: 30px;" +
            "    margin-bottom: 15px;" +
            "}" +
            "h3 {" +
            "    color: #333;" +
            "    font-size: 18px;" +
            "    margin-top: 25px;" +
            "    margin-bottom: 10px;" +
            "}" +
            "p {" +
            "    color: #666;" +
            "    margin: 15px 0;" +
            "    text-align: justify;" +
            "}" +
            "ul, ol {" +
            "    padding-left: 25px;" +
            "    margin: 15px 0;" +
            "}" +
            "li {" +
            "    margin: 8px 0;" +
            "    color: #666;" +
            "    line-height: 1.5;" +
            "}" +
            "strong {" +
            "    color: #333;" +
            "    font-weight: 600;" +
            "}" +
            "a {" +
            "    color: #007AFF;" +
            "    text-decoration: none;" +
            "}" +
            "a:hover {" +
            "    text-decoration: underline;" +
            "}" +
            ".highlight {" +
            "    background-color: #f0f8ff;" +
            "    padding: 15px;" +
            "    border-left: 4px solid #007AFF;" +
            "    margin: 20px 0;" +
            "}" +
            "</style></head><body>" +
            content +
            "</body></html>";
        
        // With a null base URL, relative links in the content have no page to resolve against. The
        // text is decoded as UTF-8.
        webView.loadDataWithBaseURL(null, styledHTML, "text/html", "UTF-8", null);
        // The WebView becomes visible only once content is loaded; showLoading and showError hide
        // it.
        webView.setVisibility(View.VISIBLE);
    }
    
    private void showLoading() {
        loadingContainer.setVisibility(View.VISIBLE);
        errorContainer.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
    }
    
    private void hideLoading() {
        loadingContainer.setVisibility(View.GONE);
    }
    
    private void showError(String message) {
        // Hides the WebView so stale content from an earlier load is not shown beside the error.
        webView.setVisibility(View.GONE);
        errorText.setText(message);
        errorContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Makes the toolbar's up arrow behave like the system back button.
        onBackPressed();
        return true;
    }
}
