package com.solnerio.model.oauth;

/**
 * Body of Google's user-info response: the signed-in address and the user's name.
 */
public class GmailUserResponse {
    public String email;
    public String name;
}
