package com.solnerio.mail;

import com.sun.mail.auth.OAuth2SaslClient;

import java.io.IOException;
import java.security.Provider;
import java.security.Security;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslClientFactory;

/**
 * XOAUTH2 login for OAuth accounts. IMAPSession and SMTPClient enable SASL with the XOAUTH2
 * mechanism, put the access token into the session property TOKEN_PROPERTY and connect with an
 * empty password. JavaMail's own XOAUTH2 client takes the token from the password, so initOAuth
 * installs, ahead of JavaMail's provider, a SASL provider that gives that client the token from
 * the session property.
 */
public class IMAPOAuth {
    private static final String TOKEN_PROPERTY = "mail.imaps.sasl.mechanisms.oauth2.oauthToken";

    public static void initOAuth() {
        // does nothing when the provider is already installed
        Security.insertProviderAt(new Provider("XOAUTH2-SessionToken", 1.0, "XOAUTH2 with the token from the session") {
            {
                put("SaslClientFactory.XOAUTH2", TokenSaslClientFactory.class.getName());
            }
        }, 1);
    }

    public static class TokenSaslClientFactory implements SaslClientFactory {

        /**
         * Sessions without the token property are left to JavaMail's own XOAUTH2 provider.
         */
        @Override
        public SaslClient createSaslClient(String[] mechanisms, String authorizationId, String protocol, String serverName,
                                           Map<String, ?> props, final CallbackHandler handler) {
            final Object token = props.get(TOKEN_PROPERTY);
            if (token == null) {
                return null;
            }
            return new OAuth2SaslClient(props, new CallbackHandler() {
                @Override
                public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
                    handler.handle(callbacks);
                    for (Callback callback : callbacks) {
                        if (callback instanceof PasswordCallback) {
                            ((PasswordCallback) callback).setPassword(token.toString().toCharArray());
                        }
                    }
                }
            });
        }

        @Override
        public String[] getMechanismNames(Map<String, ?> props) {
            return new String[]{"XOAUTH2"};
        }
    }
}
