/*
 * Maps a provider code to a preset server config.
 */
package com.solnerio.mail;

import com.solnerio.customize.aol.AOLConfig;
import com.solnerio.customize.gmail.GmailConfig;
import com.solnerio.customize.outlook.OutlookConfig;
import com.solnerio.customize.yahoo.YahooConfig;

public class MailServerConfigHelper {

    public static MailServerConfig newDefaultMailServerConfig(String email, int provider) {
        MailServerConfig mailServerConfig = null;
        // Codes 0 to 3 pick GmailConfig, YahooConfig, OutlookConfig and AOLConfig in that order,
        // and any other code returns null. Only the Yahoo preset receives the email.
        switch (provider) {
            case 0:
                mailServerConfig = new GmailConfig();
                break;
            case 1:
                mailServerConfig = YahooConfig.newConfig(email);
                break;
            case 2:
                mailServerConfig = new OutlookConfig();
                break;
            case 3:
                mailServerConfig = new AOLConfig();
                break;
        }
        return mailServerConfig;
    }
}
