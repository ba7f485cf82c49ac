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
import com.solnerio.util.DebugLogger;
import com.solnerio.util.LogUtil;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Runs a UID SEARCH and returns up to limit UIDs as a primitive array, newest-last tokens first;
 * the optional listener gets the same list.
 */
public class SearchCommand implements IMAPFolder.ProtocolCommand {

    private final String TAG = SearchCommand.class.getName();
    String searchCriteria;
    MailService.SearchMailListener listener;
    int limit;

    public SearchCommand(String searchCriteria, int limit, MailService.SearchMailListener listener) {
        this.searchCriteria = searchCriteria;
        this.listener = listener;
        this.limit = limit;
    }

    /**
     * Without a listener, results come back only through the return value.
     */
    public SearchCommand(String searchCriteria, int limit) {
        this.searchCriteria = searchCriteria;
        this.limit = limit;
        this.listener = null;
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
        String cmd = "UID SEARCH " + searchCriteria;
        LogReport.imap(TAG, "SearchCommand:" + cmd);
        Response[] r = p.command(cmd, null);

        Response response = r[r.length - 1];
        LogReport.imap(TAG, "SearchCommand response:" + response.toString());
        if (response.isOK()) {

            int cnt = r.length;
            for (int i = 0; i < cnt; i++) {
                // Stops parsing early when the thread is interrupted, returning whatever UIDs were
                // collected so far.
                if (Thread.currentThread().isInterrupted()) {
                    LogUtil.e(TAG, "SearchCommand interrupted, stop processing ");
                    break;
                }
                if (!(r[i] instanceof IMAPResponse)) {
                    DebugLogger.e("SearchCommand not instance of IMAP");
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
                    DebugLogger.d("SearchCommand response: " + s);
                    String[] res = s.split("\\s");

                    int found = 0;
                    for (int a = res.length - 1; a >= 0; a--) {
                        try {
                            //skip adding invalid uid
                            if (res[a] != null && (res[a].equals("SEARCH") || res[a].equals("*"))) {
                                continue;
                            }
                            uids.add(Long.valueOf(Long.valueOf(res[a])));
                            found += 1;
                            // With limit 0 or less, one UID is still added before the check runs.
                            if (found >= limit) {
                                break;
                            }
                        } catch (NumberFormatException e) {
                            CrashReport.logHandledException(e);
                        }
                    }
                }

            }

        }

        // The listener is called only when the search succeeded.
        if (listener != null && response.isOK()) {
            listener.onSuccess(uids);
        }


        p.notifyResponseHandlers(r);
        // handleResult comes after the listener; on failure the listener is not called and the
        // exception is thrown here.
        p.handleResult(response);

        return ArrayUtils.toPrimitive(uids.toArray(new Long[uids.size()]));

    }
}
