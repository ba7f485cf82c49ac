/*
 * Stand-in for the X-GM-MSGID FETCH item of the JavaMail fork the code was written against (stock
 * JavaMail has no such class), written from its callers (the Gmail fetch commands in
 * mail/imapcmd). Stock JavaMail 1.6.2 with gimap parses the item itself when the store is a
 * GmailStore (protocol "gimap"/"gimaps") and puts it in FetchResponse.getExtensionItems(); of(fr)
 * builds this item from there, or gives null when the response has none.
 */
package com.sun.mail.imap.protocol;

import java.util.Map;

public class X_GM_MSGID implements Item {

    public long x_gm_msgid;

    public static X_GM_MSGID of(FetchResponse fr) {
        Map<String, Object> items = fr.getExtensionItems();
        if (items == null || !items.containsKey("X-GM-MSGID")) {
            return null;
        }
        X_GM_MSGID item = new X_GM_MSGID();
        item.x_gm_msgid = (Long) items.get("X-GM-MSGID");
        return item;
    }
}
