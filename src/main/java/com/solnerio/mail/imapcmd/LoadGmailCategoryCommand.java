package com.solnerio.mail.imapcmd;

import com.sun.mail.iap.BadCommandException;
import com.sun.mail.iap.CommandFailedException;
import com.sun.mail.iap.ConnectionException;
import com.sun.mail.iap.ProtocolException;
import com.sun.mail.iap.Response;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.protocol.IMAPProtocol;
import com.sun.mail.imap.protocol.IMAPResponse;
import com.solnerio.CrashReport;
import com.solnerio.LogReport;
import com.solnerio.service.MailService;
import com.solnerio.util.LogUtil;

import java.util.ArrayList;

/**
 * Runs a UID SEARCH with caller-supplied criteria and reports up to limit matching UIDs through
 * the listener, not through the return value.
 */
public class LoadGmailCategoryCommand implements IMAPFolder.ProtocolCommand {

    private final String TAG = "LoadGmailCategoryCommand";
    String searchCriteria;
    MailService.SearchMailListener listener;
    int limit;

    public LoadGmailCategoryCommand(String searchCriteria, int limit, MailService.SearchMailListener listener) {
        this.searchCriteria = searchCriteria;
        this.listener = listener;
        this.limit = limit;
    }


    /**
     * @throws BadCommandException
     * @throws CommandFailedException
     * @throws ConnectionException
     *         response for each msg: * SEARCH 89 10
     */
    @Override
    public Object doCommand(IMAPProtocol p) throws BadCommandException, CommandFailedException, ConnectionException, ProtocolException {
        ArrayList<Long> uids = new ArrayList<Long>();
        // The criteria are appended as raw text, so the caller must quote them in IMAP form.
        String cmd = "UID SEARCH " + searchCriteria;

        LogReport.imap(TAG, "LoadGmailCategoryCommand:" + cmd);

        Response[] r = p.command(cmd, null);
        if (r != null) {
            Response response = r[r.length - 1];
            LogReport.imap(TAG, "LoadGmailCategoryCommand response:" + response);
            if (response.isOK()) {

                int cnt = r.length;
                for (int i = 0; i < cnt; i++) {
                    if (!(r[i] instanceof IMAPResponse)) {
                        LogUtil.e(TAG, "SearchCommand not instance of IMAP");
                        continue; // skip non-IMAP responses
                    }
                    IMAPResponse resp = (IMAPResponse) r[i];

                    if (resp.keyEquals("SEARCH")) {
                        /*
                        * <blockquote type=cite>
                        * C: A282 SEARCH FLAGGED SINCE 1-Feb-1994 NOT FROM "Smith"
                        * S: * SEARCH 2 84 882
                        * S: A282 OK SEARCH completed
                        * C: A283 SEARCH TEXT "string not in mailbox"
                        * S: * SEARCH
                        * S: A283 OK SEARCH completed
                        * C: A284 SEARCH CHARSET UTF-8 TEXT {6}
                        * C: XXXXXX
                        * S: * SEARCH 43
                        * S: A284 OK SEARCH completed
                        * </blockquote>
                        */
                        String s = resp.toString();
                        LogUtil.e(TAG, "SearchCommand response: " + s);
                        // Splitting the line also yields "*" and "SEARCH"; those tokens fail to
                        // parse and are reported as handled exceptions.
                        String[] res = s.split("\\s");

                        int found = 0;
                        // Walks from the end to take the last UIDs first, e.g. "* SEARCH 2 84 882"
                        // with limit 2 gives 882 and 84.
                        for (int a = res.length - 1; a >= 0; a--) {
                            try {
                                uids.add(Long.valueOf(Long.valueOf(res[a])));
                                found += 1;
                                // A limit of 0 or less still adds the first UID, because the check
                                // comes after the add.
                                if (found >= limit) {
                                    break;
                                }
                            } catch (NumberFormatException e) {
                                CrashReport.logHandledException(e);
                                e.printStackTrace();
                            }
                        }
                    }
                }

            }
            // The listener is called only when the search completed with OK; a failed search
            // is reported by handleResult throwing.
            if (response.isOK()) {
                listener.onSuccess(uids);
            }
            p.notifyResponseHandlers(r);
            p.handleResult(response);
        }

        return null;

    }
}
