/*
 * Fetches envelope, flags, internal date, body structure and size for a range or list of messages,
 * by UID or sequence number. Each FETCH reply becomes a MailMessageInfo whose parts come from a
 * flattened body structure. With fetchContent set, MessagePartHelper.processParts gets the live
 * protocol and the part list; otherwise only attachment descriptors are collected. The batch goes
 * to the listener through onMessageBulkFetched, failures go through onFailed, and doCommand
 * returns the count of untagged responses as a string, or null when interrupted.
 */
package com.solnerio.mail.imapcmd;

import android.text.TextUtils;

import com.sun.mail.iap.BadCommandException;
import com.sun.mail.iap.CommandFailedException;
import com.sun.mail.iap.ConnectionException;
import com.sun.mail.iap.ProtocolException;
import com.sun.mail.iap.Response;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.protocol.BODY;
import com.sun.mail.imap.protocol.BODYSTRUCTURE;
import com.sun.mail.imap.protocol.ENVELOPE;
import com.sun.mail.imap.protocol.FLAGS;
import com.sun.mail.imap.protocol.FetchResponse;
import com.sun.mail.imap.protocol.IMAPProtocol;
import com.sun.mail.imap.protocol.INTERNALDATE;
import com.sun.mail.imap.protocol.RFC822SIZE;
import com.sun.mail.imap.protocol.UID;
import javax.mail.Flags;
import com.solnerio.CrashReport;
import com.solnerio.LogReport;
import com.solnerio.helper.MessagePartHelper;
import com.solnerio.listener.OnMessageFetchedListener;
import com.solnerio.model.AttachmentInfo;
import com.solnerio.model.MailExtraInfo;
import com.solnerio.model.MailMessageInfo;
import com.solnerio.model.PartInfo;
import com.solnerio.model.PartResult;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.LogUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class FetchMailCommand implements IMAPFolder.ProtocolCommand {
    private static final String TAG = "FetchMailCommand";
    String folder;
    /**
     * Message set text placed right after FETCH or UID FETCH; the public constructors fill it in.
     */
    String idStr;
    String accountEmail;
    boolean isUid;
    boolean fetchContent;
    OnMessageFetchedListener listener;
    /**
     * Filled in by doCommand, then handed whole to onMessageBulkFetched.
     */
    ArrayList<MailMessageInfo> msgInfos;
    boolean auto_download_image_attachment;

    /**
     * @param uid              whether startMsgNo and endMsgNo should be uid or sequence number<br>
     **/
    public FetchMailCommand(String accountEmail, String folder, int startMsgNo, int endMsgNo, boolean uid
            , boolean fetchContent
            , boolean auto_download_image_attachment
            , OnMessageFetchedListener listener) {
        // The private constructor sets the shared fields first, then the range is set: 10 and 20
        // give idStr "10:20".
        this(accountEmail, folder, fetchContent, auto_download_image_attachment, listener);
        this.isUid = uid;
        this.idStr = startMsgNo + ":" + endMsgNo;
    }

    /**
     * Not public on its own, because it leaves isUid false and idStr null; each public constructor
     * calls it and then sets both.
     */
    private FetchMailCommand(String accountEmail, String folder
            , boolean fetchContent
            , boolean auto_download_image_attachment
            , OnMessageFetchedListener listener) {
        this.folder = folder;
        this.listener = listener;
        this.accountEmail = accountEmail;
        this.fetchContent = fetchContent;
        this.auto_download_image_attachment = auto_download_image_attachment;
        msgInfos = new ArrayList<MailMessageInfo>();
    }

    /**
     * @param uid    Whether ids should be uid or sequence number
     */

    public FetchMailCommand(String accountEmail, String folder, long[] ids, boolean uid
            , boolean fetchContent
            , boolean auto_download_image_attachment
            , OnMessageFetchedListener listener) {
        this(accountEmail, folder, fetchContent, auto_download_image_attachment, listener);
        this.isUid = uid;
        // ids {3, 7} are boxed by ArrayUtils.toObject and joined to "3,7".
        this.idStr = TextUtils.join(",", ArrayUtils.toObject(ids));
    }

    @Override
    public Object doCommand(IMAPProtocol p) throws BadCommandException,
            CommandFailedException, ConnectionException, ProtocolException {
        Response r = null;
        boolean hasException = false;

        // isUid decides whether idStr holds UIDs or sequence numbers.
        String prefix = isUid ? "UID FETCH " : "FETCH ";
        String cmd;

        if (fetchContent) cmd = prefix + idStr + " (UID INTERNALDATE FLAGS ENVELOPE BODYSTRUCTURE RFC822.SIZE)";
        else cmd = prefix + idStr + " (UID INTERNALDATE FLAGS ENVELOPE BODYSTRUCTURE RFC822.SIZE)";

        LogReport.imap(TAG, "FetchMailCommand:" + cmd);
        DebugLogger.wtf("FetchMailCommand:" + accountEmail);
        DebugLogger.wtf("FetchMailCommand:" + cmd);
        Response[] result = p.command(cmd, null);
        // The last response is the tagged status, so the loop below starts one before it.
        r = result[result.length - 1];

        LogReport.imap(TAG, "FetchMailCommand response:" + r.toString());

        if (r.isOK()) {
            // Walks the untagged replies from last to first, so msgInfos ends up in reverse of the
            // server's reply order.
            for (int i = result.length - 2; i >= 0; i--) {
                // After a failure, processing stops and the messages parsed so far are delivered.
                if (hasException) break;
                // After an interrupt, processing stops: responses are still handed on,
                // the interrupt flag is cleared by Thread.interrupted(), onFailed gets an
                // InterruptedException, and null is returned instead of the count.
                if (Thread.currentThread().isInterrupted()) {
                    DebugLogger.e("FetchMailCommand interrupted, stop processing ");
                    p.notifyResponseHandlers(result);
                    p.handleResult(r);
                    Thread.interrupted();
                    if (listener != null)
                        listener.onFailed(new InterruptedException());
                    return null;
                }
                // Any exception while reading one reply (a missing envelope, flags or body
                // structure, for example) is reported once to onFailed and sets hasException,
                // which ends the loop at its next pass.
                try {
                    if (result[i] instanceof FetchResponse) {
                        ENVELOPE envelope = null;
                        FLAGS flags = null;
                        Date sendDate = null;
                        long uid = -1;
                        BODYSTRUCTURE bs = null;

                        DebugLogger.d("FetchMailCommand response: " + " i: " + i + " : " + result[i].toString());

                        FetchResponse fetchResponse = (FetchResponse) result[i];

                        for (int j = 0; j < fetchResponse.getItemCount(); j++) {

                            if (fetchResponse.getItem(j) instanceof INTERNALDATE) {
                                sendDate = ((INTERNALDATE) fetchResponse.getItem(j))
                                        .getDate();
                            } else if (fetchResponse.getItem(j) instanceof UID) {
                                uid = ((UID) fetchResponse.getItem(j)).uid;
                            } else if (fetchResponse.getItem(j) instanceof ENVELOPE) {
                                envelope = (ENVELOPE) fetchResponse.getItem(j);
                            } else if (fetchResponse.getItem(j) instanceof BODYSTRUCTURE) {
                                bs = (BODYSTRUCTURE) fetchResponse.getItem(j);
                            } else if (fetchResponse.getItem(j) instanceof FLAGS) {
                                flags = (FLAGS) fetchResponse.getItem(j);
                            } else if(fetchResponse.getItem(j) instanceof RFC822SIZE){
                                RFC822SIZE rfc822size = (RFC822SIZE)fetchResponse.getItem(j);
                                DebugLogger.d("size " + rfc822size.size);
                            } else if(fetchResponse.getItem(j) instanceof BODY){
                                BODY b = (BODY)fetchResponse.getItem(j);
                            }
                        }
                        // Seen and flagged come from the FLAGS item, which this request always
                        // names.
                        MailExtraInfo msgInfo = new MailExtraInfo(uid
                                , flags.contains(Flags.Flag.SEEN)
                                , flags.contains(Flags.Flag.FLAGGED)
                        );
                        ArrayList<PartInfo> list = new ArrayList<>();
                        // The sender address is the first From entry, or null when the envelope
                        // lists none; it goes into every PartInfo of this message.
                        String fromAddr = null;
                        if(envelope.from != null && envelope.from != null && envelope.from.length > 0)
                            fromAddr = envelope.from[0].getAddress();
                        // Starts at the root with an empty index, so a single-part message gets
                        // the index "TEXT" and a multipart one gets "1", "2.1" and so on.
                        parseBodyStructure(fromAddr, bs, "", list);

                        PartResult partResult = new PartResult();
                        int state;
                        try {

                            // processParts receives the protocol p and fills partResult from the
                            // part list; processForAttachment only records attachment metadata and
                            // uses no connection.
                            if (fetchContent) {
                                state = 2;
                                MessagePartHelper.processParts(p, accountEmail, folder, uid, list, partResult);
                            } else {
                                state = 0;
                                processForAttachment(uid, list, partResult);
                            }
                            if(fetchContent)
                                msgInfos.add(new MailMessageInfo(envelope, flags, partResult, uid, sendDate, msgInfo, state));
                            else msgInfos.add(new MailMessageInfo(envelope, flags, partResult, uid, sendDate, msgInfo, state));
                        } catch (Exception e) {
                            CrashReport.logHandledException(e);
                            hasException = true;
                            if (listener != null)
                                listener.onFailed(e);
                            LogUtil.printStackTrace(e);
                        }
                    }
                } catch (Exception e) {
                    CrashReport.logHandledException(e);
                    hasException = true;
                    if (listener != null)
                        listener.onFailed(e);
                    LogUtil.printStackTrace(e);
                }
            }
            // Runs after failures too, so a listener can get onFailed followed by
            // onMessageBulkFetched holding the messages parsed before the failure.
            if (listener != null)
                listener.onMessageBulkFetched(msgInfos);
        } else {
            // A non-OK status reports to the listener and then goes on to handleResult below,
            // which raises the library's exception for that status.
            if (listener != null)
                listener.onFailed(new Exception("Response is NOT OK" + r));
        }
        p.notifyResponseHandlers(result);
        p.handleResult(r);
        // Counts every response before the tagged one, not only FETCH replies: three FETCH replies
        // plus the tagged status give "3".
        return result.length - 1 + "";
    }

    /**
     * Keeps only parts that MessagePartHelper calls attachments and that have a file name.
     * result.attachments is created on the first match, so it stays null for a message with none.
     * Each AttachmentInfo records the part index, encoding, size and type from the body structure,
     * with false as its last argument.
     */
    private void processForAttachment(long uid, List<PartInfo> partInfos, PartResult result) {
        Iterator<PartInfo> it = partInfos.iterator();
        String name = null;
        AttachmentInfo attachmentInfo;
        while (it.hasNext()) {
            PartInfo info = it.next();
            if (MessagePartHelper.isAttachmentPart(info)) {
                name = MessagePartHelper.getFileName(info);
                if (name != null) {
                    if (result.attachments == null) {
                        result.attachments = new ArrayList<AttachmentInfo>();
                    }
                    attachmentInfo = new AttachmentInfo(accountEmail, folder, uid, info.partIndex
                            , info.structure.encoding
                            , name, info.structure.size
                            , info.structure.type
                            , false);
                    result.attachments.add(attachmentInfo);
                }
            }
        }
    }

    /**
     * Flattens a body structure depth-first into leaf parts with dotted, 1-based IMAP part
     * numbers. A root of multipart(text, multipart(html, image)) gives "1", "2.1" and "2.2". A
     * child with sub-bodies is recursed into under its own number; any other child, including a
     * multipart with no bodies, is added as a leaf.
     */
    private void parseBodyStructure(String fromAddr, BODYSTRUCTURE bs, String partIndex, List<PartInfo> partInfos) {
        if (bs.isMulti()) {
            BODYSTRUCTURE[] mpart = bs.bodies;
            int i = 1;
            for (BODYSTRUCTURE sub : mpart) {
                String partNum = partIndex;
                // A top-level child is numbered plainly ("2"); deeper ones get the parent's number
                // and a dot first ("2." + i).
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
            // This branch sees an empty index only at the root, because recursion always passes a
            // number; the root then gets the index "TEXT".
            String newIndex = partIndex;
            if (newIndex.equals("")) {
                newIndex = "TEXT";
            }
            partInfos.add(new PartInfo(fromAddr, newIndex, bs));
        }
    }
}
