/*
 * Runs an OAuth sign-in in a full-screen WebView and hands the resulting authorization code back
 * to the calling activity. onCreate reads the email and provider index from the intent, binds the
 * WebView, installs the page and progress callbacks, and clears cookies in initWebView, then loads
 * the provider's authorize URL. Each navigation goes through shouldOverrideUrlLoading: an
 * access_denied URL shows a toast and finishes, while a URL starting with the provider's redirect
 * URI is parsed for its code query parameter, returned with RESULT_OK, and ends the activity.
 * After each page finishes loading, the email is typed into a provider-specific login field for
 * providers 0 and 2.
 */
package com.solnerio.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerio.AccountLogReport;
import com.solnerio.helper.OAuthHelper;
import com.solnerio.theme.ThemeManager;
import com.solnerio.util.LogUtil;
import com.solnerio.util.TextUtil;
import com.wemail.R;

public class OAuthLoginActivity extends BaseActivity {
    private static final String TAG = "OAuthLoginActivity";

    /**
     * Shared by the chrome client and the web client: each new navigation resets it to 5 and shows
     * it, and it is hidden when a page finishes.
     */
    ProgressBar mProgressBar;
    /**
     * Assigned in bindViews, so bindViews must run before initWebView and loadLoginPage touch it.
     */
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.oauth_login_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView titleView = (TextView) findViewById(R.id.toolbar_title);
        TextUtil.setRobotoRegular(titleView);
        titleView.setText(getString(R.string.signin));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ThemeManager.applyActionBarBackground(this, getSupportActionBar());

        Intent intent = getIntent();
        String email = null;
        // Stays -1 when the intent or the extra is missing, and is then passed unchanged to
        // OAuthHelper for both the authorize URL and the redirect prefix.
        int provider = -1;
        if (intent != null) {
            email = intent.getStringExtra("com.wemail.extra.string.EMAIL");
            provider = intent.getIntExtra("com.solnerio.extra.int.provider", -1);
        }

        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mProgressBar.setVisibility(View.VISIBLE);
        // Starts at 5 so the bar shows some progress before the first onProgressChanged callback
        // arrives.
        mProgressBar.setProgress(5);

        bindViews();
        initWebView(webView, email, provider);
        loadLoginPage(provider);

        // no transition animation
        overridePendingTransition(0, 0);
    }

    private void bindViews() {
        webView = (WebView) findViewById(R.id.webview);
    }

    // escapes a value for use inside a single-quoted JavaScript string
    private static String escapeForJs(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    // drops the query part so that authorization codes are not logged
    private static String withoutQuery(String url) {
        int queryStart = url.indexOf('?');
        return queryStart < 0 ? url : url.substring(0, queryStart);
    }

    private void initWebView(WebView webView, final String email, final int provider) {
        final String jsEmail = escapeForJs(email);
        final String gmailUrl = "javascript:document.getElementById('Email').value = '" + jsEmail + "';";
        final String outlookUrl = "javascript:document.getElementById('i0116').value = '" + jsEmail + "';";

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 5.1.1; One Build/KTU84L.H4) " +
                "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/36.0.1985.135 Mobile Safari/537.36");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Only raises the value, so the bar never moves backwards within a page; the
                // resets to 5 happen in onPageStarted and shouldOverrideUrlLoading.
                if (mProgressBar.getProgress() < newProgress) {
                    mProgressBar.setProgress(newProgress);
                }
            }
        });

        webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 5.1.1; One Build/KTU84L.H4) " +
                "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/36.0.1985.135 Mobile Safari/537.36");

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                mProgressBar.setProgress(5);
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the URL itself; only the redirect branch
                // returns true.
                boolean handled = false;
                if (url != null) {

                    AccountLogReport.d(TAG, email, "shouldOverrideUrlLoading URL:" + withoutQuery(url));

                    mProgressBar.setProgress(5);
                    mProgressBar.setVisibility(View.VISIBLE);

                    // Tested before the redirect prefix, so a redirect URL that carries
                    // error=access_denied is reported as an error and never returned as a code.
                    if (url.contains("error=access_denied")) {
                        AccountLogReport.e(TAG, email, "User did not grant enough permission. URL:" + url);
                        Uri Uri = android.net.Uri.parse(url);
                        String error_description = Uri.getQueryParameter("error_description");
                        // A missing or empty error_description falls back to the generic
                        // verify_error_message text.
                        if (TextUtils.isEmpty(error_description))
                            onRegistrationError();
                        else
                            onRegistrationError(error_description);
                    } else if (url.startsWith(OAuthHelper.getRedirectUri(provider))) {
                        Uri uri = android.net.Uri.parse(url);
                        LogUtil.e(TAG, "setupAccount url " + withoutQuery(url));
                        // getQueryParameter returns null when the redirect has no code parameter,
                        // and the caller then receives a null extra.
                        String oauthAuthoziationCode = uri.getQueryParameter("code");
                        // Hides the WebView so the redirect target is not shown while the activity
                        // finishes.
                        view.setVisibility(View.GONE);

                        Intent result = new Intent();
                        result.putExtra("com.solnerio.extra.int.provider", provider);
                        result.putExtra("com.solnerio.extra.string.oauthAuthorizationCode", oauthAuthoziationCode);

                        setResult(RESULT_OK, result);
                        finishMe();
                        // True stops the WebView from loading the redirect URI itself.
                        handled = true;
                    }
                }

                return handled;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressBar.setVisibility(View.GONE);

                // auto fill email input
                if (email == null || email.isEmpty())
                    return;
                // Only providers 0 and 2 have a known field id ('Email' and 'i0116'); any other
                // provider is not filled. On KitKat and later the script runs through
                // evaluateJavascript, and on older versions it is loaded as a javascript: URL.
                switch (provider) {
                    case 0:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            view.evaluateJavascript("document.getElementById('Email').value = '" + jsEmail + "';", null);
                        } else {
                            view.loadUrl(gmailUrl);
                        }
                        break;
                    case 2:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            view.evaluateJavascript("javascript:document.getElementById('i0116').value = '" + jsEmail + "';", null);
                        } else {
                            view.loadUrl(outlookUrl);
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        // clear cookie
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        // Clears every cookie in the app's WebView cookie store, not only the provider's, so the
        // login page opens without an earlier session.
        cookieManager.removeAllCookie();

        // forbid saving password for auto complete;
        webView.getSettings().setSaveFormData(false);
        // Stops the WebView from storing form entries and passwords typed on the login page.
        webView.getSettings().setSavePassword(false);

    }

    /**
     * pos is the same provider index that initWebView received, so the page loaded here and the
     * redirect prefix checked later belong to one provider.
     */
    private void loadLoginPage(int pos) {
        String url = OAuthHelper.getAuthorizeUrl(pos);
        LogUtil.e(TAG, "loadLoginPage url:" + url);
        webView.loadUrl(url);
    }


    /**
     * Finishes with no exit animation; both the success path and the error path end here.
     */
    public void finishMe() {
        this.finish();
        overridePendingTransition(0, 0);
    }

    private void onRegistrationError() {
        onRegistrationError(getString(R.string.verify_error_message));
    }

    /**
     * runOnUiThread lets this be called from any thread. Because no result is set on this path,
     * the caller gets RESULT_CANCELED, the default.
     */
    private void onRegistrationError(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(OAuthLoginActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                finishMe();
            }
        });
    }
}
