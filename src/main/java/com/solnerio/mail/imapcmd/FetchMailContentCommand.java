/*
 * Fetches envelope, flags and body structure by UID for a list of messages, then hands each
 * message's parts and the live protocol to MessagePartHelper.processParts. Each message's result
 * goes to the listener through onContentFetched as soon as it is ready. Processing stops at the
 * first failure or thread interrupt, and doCommand then returns null; otherwise it returns the
 * count of untagged responses as a string.
 */
package com.solnerio.mail.imapcmd;

import android.text.TextUtils;

import com.sun.mail.iap.BadCommandException;
import com.sun.mail.iap.CommandFailedException;
import com.sun.mail.iap.ConnectionException;
import com.sun.mail.iap.ProtocolException;
import com.sun.mail.iap.Response;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.protocol.BODYSTRUCTURE;
import com.sun.mail.imap.protocol.ENVELOPE;
import com.sun.mail.imap.protocol.FLAGS;
import com.sun.mail.imap.protocol.FetchResponse;
import com.sun.mail.imap.protocol.IMAPProtocol;
import com.sun.mail.imap.protocol.INTERNALDATE;
import com.sun.mail.imap.protocol.UID;
import javax.mail.Flags;
import com.solnerio.CrashReport;
import com.solnerio.LogReport;
import com.solnerio.helper.MessagePartHelper;
import com.solnerio.listener.OnContentFetchedListener;
import com.solnerio.model.MailExtraInfo;
import com.solnerio.model.PartInfo;
import com.solnerio.model.PartResult;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class FetchMailContentCommand implements IMAPFolder.ProtocolCommand {
    private static final String TAG = "FetchMailContentCommand";
    String folder;
    String idStr;
    String accountEmail;
    OnContentFetchedListener listener;
    boolean auto_download_image_attachment;

    public FetchMailContentCommand(String accountEmail, String folder, ArrayList<Long> ids
            , boolean auto_download_image_attachment
            , OnContentFetchedListener listener) {
        this.folder = folder;
        // The ids are always used as UIDs: [12, 15] give "UID FETCH 12,15 (...)".
        this.idStr = TextUtils.join(",", ids);
        this.listener = listener;
        this.accountEmail = accountEmail;
        this.auto_download_image_attachment = auto_download_image_attachment;
    }

    @Override
    public Object doCommand(IMAPProtocol p) throws BadCommandException,
            CommandFailedException, ConnectionException, ProtocolException {
        Response r = null;
        boolean hasException = false;
        String cmd = "UID FETCH " + idStr + " (UID INTERNALDATE FLAGS ENVELOPE BODYSTRUCTURE)";
        LogReport.imap(TAG, "FetchMailContentCommand:" + cmd);
        // Checked before the request is sent, so an interrupted thread sends nothing and notifies
        // no handlers. isInterrupted leaves the thread's interrupt flag set.
        if(Thread.currentThread().isInterrupted()) {
            if (listener != null) {
                listener.onFailed(new Exception("Interrupted"));
            }
            DebugLogger.e("FetchMailContentCommand interrupted, stop processing ");
            return null;
        }
        Response[] result = p.command(cmd, null);
        r = result[result.length - 1];
        LogReport.imap(TAG, "FetchMailContentCommand response:" + r.toString());
        if (r.isOK()) {
            // Replies are handled from last to first, skipping the tagged status, so
            // onContentFetched fires in reverse of the server's order.
            for (int i = result.length - 2; i >= 0; i--) {
                // An earlier failure also ends the loop here. onFailed fires only for an
                // interrupt, because the failure was already reported in the catch below.
                if(Thread.currentThread().isInterrupted() || hasException) {
                    if (listener != null && !hasException) {
                        listener.onFailed(new Exception("Interrupted"));
                    }
                    DebugLogger.e("FetchMailContentCommand interrupted, stop processing ");
                    // This early return still passes the responses already received to
                    // notifyResponseHandlers.
                    p.notifyResponseHandlers(result);
                    return null;
                }
                if (result[i] instanceof FetchResponse) {
                    ENVELOPE envelope = null;
                    FLAGS flags = null;
                    long uid = -1;
                    BODYSTRUCTURE bs = null;

                    FetchResponse fetchResponse = (FetchResponse) result[i];

                    for (int j = 0; j < fetchResponse.getItemCount(); j++) {
                        if (fetchResponse.getItem(j) instanceof INTERNALDATE) {
                            ((INTERNALDATE) fetchResponse.getItem(j))
                                    .getDate();
                        } else if (fetchResponse.getItem(j) instanceof UID) {
                            uid = ((UID) fetchResponse.getItem(j)).uid;
                        } else if (fetchResponse.getItem(j) instanceof ENVELOPE) {
                            envelope = (ENVELOPE) fetchResponse.getItem(j);
                        } else if (fetchResponse.getItem(j) instanceof BODYSTRUCTURE) {
                            bs = (BODYSTRUCTURE) fetchResponse.getItem(j);
                        } else if (fetchResponse.getItem(j) instanceof FLAGS) {
                            flags = (FLAGS) fetchResponse.getItem(j);
                        }
                    }
                    new MailExtraInfo(uid
                            , flags.contains(Flags.Flag.SEEN)
                            , flags.contains(Flags.Flag.FLAGGED)
                    );

                    ArrayList<PartInfo> list = new ArrayList<>();
                    String fromAddr = null;
                    // The sender address is the first From entry, or null when there is none; it
                    // is stored in every PartInfo for this message.
                    if(envelope.from != null && envelope.from != null && envelope.from.length > 0)
                        fromAddr = envelope.from[0].getAddress();
                    parseBodyStructure(fromAddr, bs, "", list);

                    // Checked again after the body structure is parsed, so an interrupt that
                    // arrives meanwhile stops the command before processParts runs.
                    if(Thread.currentThread().isInterrupted() || hasException) {
                        if (listener != null) {
                            listener.onFailed(new Exception("Interrupted"));
                        }
                        DebugLogger.e("FetchMailContentCommand interrupted, stop processing ");
                        p.notifyResponseHandlers(result);
                        return null;
                    }

                    PartResult partResult = new PartResult();
                    try {
                        DebugLogger.v("before processParts");
                        // processParts gets the protocol, account, folder and UID together with
                        // the flattened part list, and fills partResult; the listener gets it
                        // right after.
                        MessagePartHelper.processParts(p, accountEmail, folder, uid, list, partResult);
                        DebugLogger.v("after processParts");
                        if(listener != null)
                            listener.onContentFetched(uid, partResult);
                    } catch (Exception e) {
                        CrashReport.logHandledException(e);
                        hasException = true;
                        if(listener != null)
                            listener.onFailed(e);
                        e.printStackTrace();
                    }
                }
            }

        }
        // Also reached when the status is not OK. The listener is not called in that case, and
        // handleResult raises the library's exception for that status.
        p.notifyResponseHandlers(result);
        p.handleResult(r);
        LogUtil.d(TAG, "Finish FetchMailContentCommand");
        // Counts every response before the tagged one: two FETCH replies plus the tagged status
        // give "2".
        return result.length - 1 + "";
    }

    /**
     * Same flattening as in FetchMailCommand: dotted, 1-based part numbers such as "1" and "2.1"
     * for leaf parts, and "TEXT" for a single-part root.
     */
    private void parseBodyStructure(String fromAddr, BODYSTRUCTURE bs, String partIndex, List<PartInfo> partInfos) {
        if (bs.isMulti()) {
            BODYSTRUCTURE[] mpart = bs.bodies;
            int i = 1;
            for (BODYSTRUCTURE sub : mpart) {
                String partNum = partIndex;
                if (partNum.equals(""))
                    partNum = "";
                else {
                    partNum = partNum + '.';
                }

                if (sub.bodies != null && sub.bodies.length > 0) {
                    parseBodyStructure(fromAddr, sub, partNum + String.valueOf(i), partInfos);
                } else {
                    partInfos.add(new PartInfo(fromAddr, partNum + String.valueOf(i), sub));
                }
                i++;
            }
        } else {
            String newIndex = partIndex;
            if (newIndex.equals("")) {
                newIndex = "TEXT";
            }
            partInfos.add(new PartInfo(fromAddr, newIndex, bs));
        }
    }
}
