package com.solnerio.model.oauth;

/**
 * Body of an OAuth token response (code exchange or refresh). error is set instead of the tokens
 * when the provider refuses, e.g. "invalid_grant".
 */
public class RequestTokenResponse {
    public String access_token;
    public String refresh_token;
    public String error;
}
