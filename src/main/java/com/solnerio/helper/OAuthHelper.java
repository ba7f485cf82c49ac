package com.solnerio.helper;

import android.net.Uri;
import android.text.TextUtils;

import com.solnerio.CrashReport;
import com.solnerio.SolnerioApplication;
import com.solnerio.exception.BackendGuidNotAvailableException;
import com.solnerio.listener.BackendGuidResponseListener;
import com.solnerio.model.Account;
import com.solnerio.model.backend.BackendGuidResponse;
import com.solnerio.model.oauth.RequestTokenResponse;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.JsonUtil;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * OAuth2 sign-in for Gmail (provider 0) and Outlook.com (provider 2): authorize page, redirect,
 * code exchange, token refresh and user info; and the registration of an account with the push
 * backend.
 *
 * The providers and the backend are outside services. Their addresses are settings (system
 * properties), so that a run can point them at this machine:
 * "com.solnerio.oauth.url" replaces the base (scheme, host, port) of every OAuth and user-info
 * endpoint, which otherwise are the providers' own; "com.solnerio.backend.url" is the backend's
 * base, and without it there is no backend: registration reports BackendGuidNotAvailableException,
 * which callers treat as "not registered".
 */
public class OAuthHelper {

    public static final String OAUTH_URL_PROPERTY = "com.solnerio.oauth.url";
    public static final String BACKEND_URL_PROPERTY = "com.solnerio.backend.url";

    private static final String GOOGLE_ACCOUNTS_URL = "https://accounts.google.com";
    private static final String GOOGLE_APIS_URL = "https://www.googleapis.com";
    private static final String LIVE_LOGIN_URL = "https://login.live.com";
    private static final String LIVE_APIS_URL = "https://apis.live.net";

    /**
     * Never loaded: OAuthLoginActivity stops the WebView when the provider redirects to it.
     */
    private static final String GMAIL_REDIRECT_URI = "http://localhost";

    private static final String GMAIL_SCOPE = "https://mail.google.com/ email profile";
    private static final String LIVE_SCOPE = "wl.imap wl.offline_access wl.emails wl.basic";

    private static final int TIMEOUT = 15000;

    private static String getOAuthBaseUrl(String defaultUrl) {
        return System.getProperty(OAUTH_URL_PROPERTY, defaultUrl);
    }

    /**
     * The sign-in page for the WebView; null for providers without OAuth.
     */
    public static String getAuthorizeUrl(int provider) {
        switch (provider) {
            case Account.PROVIDER_GMAIL:
                return getOAuthBaseUrl(GOOGLE_ACCOUNTS_URL) + "/o/oauth2/auth?response_type=code"
                        + "&client_id=" + Uri.encode(SolnerioApplication.GMAIL_CLIENT_ID)
                        + "&redirect_uri=" + Uri.encode(getRedirectUri(provider))
                        + "&scope=" + Uri.encode(GMAIL_SCOPE)
                        + "&access_type=offline&approval_prompt=force";
            case Account.PROVIDER_OUTLOOK:
                return getOAuthBaseUrl(LIVE_LOGIN_URL) + "/oauth20_authorize.srf?response_type=code"
                        + "&client_id=" + Uri.encode(SolnerioApplication.LIVE_CLIENT_ID)
                        + "&redirect_uri=" + Uri.encode(getRedirectUri(provider))
                        + "&scope=" + Uri.encode(LIVE_SCOPE);
            default:
                return null;
        }
    }

    /**
     * Where the provider sends the browser back with "?code=…". Microsoft's is its page for
     * desktop and mobile apps, so it follows the OAuth setting.
     */
    public static String getRedirectUri(int provider) {
        switch (provider) {
            case Account.PROVIDER_GMAIL:
                return GMAIL_REDIRECT_URI;
            case Account.PROVIDER_OUTLOOK:
                return getOAuthBaseUrl(LIVE_LOGIN_URL) + "/oauth20_desktop.srf";
            default:
                return null;
        }
    }

    private static String getTokenUrl(int provider) {
        switch (provider) {
            case Account.PROVIDER_GMAIL:
                return getOAuthBaseUrl(GOOGLE_ACCOUNTS_URL) + "/o/oauth2/token";
            case Account.PROVIDER_OUTLOOK:
                return getOAuthBaseUrl(LIVE_LOGIN_URL) + "/oauth20_token.srf";
            default:
                return null;
        }
    }

    /**
     * The user-info URL; its JSON body is read as GmailUserResponse or OutlookUserResponse.
     */
    public static String getUserInfoUrl(int provider, String accessToken) {
        switch (provider) {
            case Account.PROVIDER_GMAIL:
                return getOAuthBaseUrl(GOOGLE_APIS_URL) + "/oauth2/v1/userinfo?alt=json&access_token="
                        + Uri.encode(accessToken);
            case Account.PROVIDER_OUTLOOK:
                return getOAuthBaseUrl(LIVE_APIS_URL) + "/v5.0/me?access_token=" + Uri.encode(accessToken);
            default:
                return null;
        }
    }

    /**
     * Exchanges an authorization code for tokens. Blocking. fromWebFlow is true for a code from the
     * WebView sign-in, which was issued for the redirect URI; a server auth code from the device's
     * Google account (GoogleAuthUtil) was issued for none, so it goes with an empty redirect URI.
     * A refusal comes back as a response with error set; null means the provider was not reached.
     */
    public static RequestTokenResponse exchangeAuthCode(int provider, String authCode, boolean fromWebFlow) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("code", authCode);
        putClient(provider, params);
        params.put("redirect_uri", fromWebFlow ? getRedirectUri(provider) : "");
        params.put("grant_type", "authorization_code");
        try {
            return JsonUtil.parseFromJson(post(getTokenUrl(provider), params), RequestTokenResponse.class);
        } catch (IOException e) {
            CrashReport.logHandledException(e);
            DebugLogger.e("exchangeAuthCode failed: " + e);
            return null;
        }
    }

    /**
     * Gets a new access token with the account's refresh token and saves it on the account.
     * Blocking; true when a new access token was stored.
     */
    public static boolean refreshAccessToken(Account account) {
        int provider = account.getProvider();
        if (getTokenUrl(provider) == null || TextUtils.isEmpty(account.getRefreshToken())) {
            return false;
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("refresh_token", account.getRefreshToken());
        putClient(provider, params);
        if (provider == Account.PROVIDER_OUTLOOK) {
            params.put("redirect_uri", getRedirectUri(provider));
        }
        params.put("grant_type", "refresh_token");
        RequestTokenResponse tokens;
        try {
            tokens = JsonUtil.parseFromJson(post(getTokenUrl(provider), params), RequestTokenResponse.class);
        } catch (IOException e) {
            DebugLogger.e("refreshAccessToken failed: " + e);
            return false;
        }
        if (tokens == null || TextUtils.isEmpty(tokens.access_token)) {
            DebugLogger.e("refreshAccessToken refused: " + (tokens == null ? null : tokens.error));
            return false;
        }
        // Providers may or may not send a new refresh token; the old one stays valid otherwise.
        String refreshToken = TextUtils.isEmpty(tokens.refresh_token) ? account.getRefreshToken() : tokens.refresh_token;
        account.setOAuthTokens(refreshToken, tokens.access_token);
        account.save(SolnerioApplication.getInstance());
        return true;
    }

    /**
     * Registers the account with the push backend on a background thread and reports on it:
     * onSuccess(accountEmail, guid), where an empty guid means the backend has no record for the
     * account, or onError.
     */
    public static void registerBackendGuid(final Account account, final BackendGuidResponseListener listener) {
        new Thread() {
            @Override
            public void run() {
                String backendUrl = System.getProperty(BACKEND_URL_PROPERTY);
                if (TextUtils.isEmpty(backendUrl)) {
                    listener.onError(new BackendGuidNotAvailableException("no backend configured"));
                    return;
                }
                Map<String, String> params = new LinkedHashMap<String, String>();
                params.put("email", account.getEmail());
                params.put("type", getBackendTypeName(account.getProvider()));
                if (account.isOAuthLogin()) {
                    params.put("refresh_token", account.getRefreshToken());
                }
                BackendGuidResponse response;
                try {
                    response = JsonUtil.parseFromJson(post(backendUrl + "/register", params), BackendGuidResponse.class);
                } catch (IOException e) {
                    listener.onError(e);
                    return;
                }
                if (response == null) {
                    listener.onError(new BackendGuidNotAvailableException("no guid in the backend's answer"));
                    return;
                }
                listener.onSuccess(account.getEmail(), response.id == null ? "" : response.id);
            }
        }.start();
    }

    private static String getBackendTypeName(int provider) {
        switch (provider) {
            case Account.PROVIDER_GMAIL:
                return SolnerioApplication.GMAIL_BACKEND_TYPE_NAME;
            case Account.PROVIDER_OUTLOOK:
                return SolnerioApplication.LIVE_BACKEND_TYPE_NAME;
            case Account.PROVIDER_YAHOO:
                return SolnerioApplication.YAHOO_BACKEND_TYPE_NAME;
            case Account.PROVIDER_AOL:
                return SolnerioApplication.AOL_BACKEND_TYPE_NAME;
            default:
                return SolnerioApplication.CUSTOM_IMAP_TYPE_NAME;
        }
    }

    private static void putClient(int provider, Map<String, String> params) {
        if (provider == Account.PROVIDER_GMAIL) {
            params.put("client_id", SolnerioApplication.GMAIL_CLIENT_ID);
            params.put("client_secret", SolnerioApplication.GMAIL_CLIENT_SECRET);
        } else {
            params.put("client_id", SolnerioApplication.LIVE_CLIENT_ID);
            params.put("client_secret", SolnerioApplication.LIVE_CLIENT_SECRET);
        }
    }

    /**
     * POSTs the parameters form-encoded and returns the body, also of an error status: token
     * endpoints explain a refusal in a JSON body sent with status 400.
     */
    private static String post(String url, Map<String, String> params) throws IOException {
        Uri.Builder form = new Uri.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.appendQueryParameter(param.getKey(), param.getValue());
        }
        byte[] body = form.build().getEncodedQuery().getBytes("UTF-8");

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                throw new IOException("HTTP " + code);
            }
            try {
                return IOUtils.toString(in, "UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
