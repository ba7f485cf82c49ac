package com.solnerio.model.oauth;

/**
 * Body of the Microsoft account user-info response: the user's name and, under emails, the
 * address of the account.
 */
public class OutlookUserResponse {
    public String name;
    public Emails emails;

    public static class Emails {
        public String account;
    }
}
