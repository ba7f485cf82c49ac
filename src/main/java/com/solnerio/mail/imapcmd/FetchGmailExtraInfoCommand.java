/*
 * Asks the IMAP server for Gmail labels, Gmail message id, thread id and flags, addressed by a
 * sequence range, by UIDs, or by Gmail message ids that are first turned into UIDs. doCommand
 * builds one FETCH request from whichever index type the constructor set, sends it on the folder's
 * protocol, and turns each FETCH reply into a GmailExtraInfo carrying the seen and flagged state.
 * Before returning, it passes all responses to the protocol's handlers and hands the tagged status
 * to handleResult.
 */
package com.solnerio.mail.imapcmd;

import android.text.TextUtils;

import com.sun.mail.iap.BadCommandException;
import com.sun.mail.iap.CommandFailedException;
import com.sun.mail.iap.ConnectionException;
import com.sun.mail.iap.ProtocolException;
import com.sun.mail.iap.Response;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.protocol.FLAGS;
import com.sun.mail.imap.protocol.FetchResponse;
import com.sun.mail.imap.protocol.IMAPProtocol;
import com.sun.mail.imap.protocol.IMAPResponse;
import com.sun.mail.imap.protocol.UID;
import com.sun.mail.imap.protocol.X_GM_LABELS;
import com.sun.mail.imap.protocol.X_GM_MSGID;
import com.sun.mail.imap.protocol.X_GM_THRID;
import javax.mail.Flags;
import com.solnerio.LogReport;
import com.solnerio.customize.gmail.GmailExtraInfo;
import com.solnerio.mail.IMAPUtil;
import com.solnerio.util.LogUtil;

import java.util.ArrayList;

/**
 * Fetch labels, message id, thread id and flags
 */
public class FetchGmailExtraInfoCommand implements IMAPFolder.ProtocolCommand {

    private final String TAG = "FetchGmailExtraInfoCommand";
    /**
     * Set only by a constructor; it picks which fields doCommand reads. SEQUENCE uses seq_start
     * and seq_end, and the other two types use ids.
     */
    IndexType indexType;
    int seq_start;
    int seq_end;
    long ids[];
    boolean is_gmail_message_id;
    /**
     * Rebuilt on every doCommand call for the id-based types, so it only ever holds the list from
     * the latest request.
     */
    String uids_str;

    /**
     * Both bounds go into an inclusive range: 4 and 9 become "FETCH 4:9".
     */
    public FetchGmailExtraInfoCommand(int seqStart, int seqEnd) {
        this.seq_start = seqStart;
        this.seq_end = seqEnd;
        this.indexType = IndexType.SEQUENCE;
    }

    /**
     * The flag picks GMAIL_MESSAGE_ID or UID as the index type. The array is kept as given, and
     * its values are read only when doCommand runs.
     */
    public FetchGmailExtraInfoCommand(long[] ids, boolean isGmailMessageId) {
        this.ids = ids;
        if (isGmailMessageId)
            this.indexType = IndexType.GMAIL_MESSAGE_ID;
        else
            this.indexType = IndexType.UID;

    }

    enum IndexType {
        UID,
        GMAIL_MESSAGE_ID,
        SEQUENCE
    }

    @Override
    public Object doCommand(IMAPProtocol p) throws BadCommandException, CommandFailedException, ConnectionException, ProtocolException {
        String cmd = null;
        switch (indexType) {
            case UID:
                uids_str = "";
                ArrayList<Long> list = new ArrayList<>();
                // Boxing each id lets TextUtils.join produce the comma list: ids {5, 9} give "UID
                // FETCH 5,9 (...)".
                for(long id : ids){
                    list.add(id);
                }
                uids_str = TextUtils.join(",", list);
                // This request does not name the UID item, so uid in each GmailExtraInfo stays -1
                // unless the reply carries a UID item anyway.
                cmd = "UID FETCH " + uids_str + " (X-GM-LABELS X-GM-MSGID X-GM-THRID FLAGS)";
                break;
            case GMAIL_MESSAGE_ID:
                uids_str = "";
                // A message id that maps to no uid (result not above zero) is dropped, so the
                // request may name fewer messages than ids holds; when none remain, no request is sent.
                if(ids != null && ids.length > 0 ) {
                    ArrayList<Long> uids = new ArrayList<>();
                    for (int i = 0; i < ids.length; i++) {
                        long uid = IMAPUtil.getUid(p, ids[i]);
                        if (uid > 0) {
                            uids.add(uid);
                        }
                    }
                    uids_str = TextUtils.join(",", uids);
                }
                // When nothing is left to ask for, this returns an empty array, not null, and the
                // protocol is never touched.
                if (TextUtils.isEmpty(uids_str)) {
                    return new GmailExtraInfo[0];
                }
                cmd = "UID FETCH " + uids_str + " (X-GM-LABELS X-GM-MSGID X-GM-THRID UID FLAGS)";
                break;
            case SEQUENCE:
                cmd = "FETCH " + seq_start + ":" + seq_end + " (X-GM-LABELS X-GM-MSGID X-GM-THRID UID FLAGS)";
                break;

        }
        LogReport.imap(TAG, "FetchGmailExtraInfoCommand:"+cmd);
        Response[] result =  p.command(cmd, null);
        Response r = null;
        GmailExtraInfo[] infos = null;
        // A null response array yields null, and the handlers are not notified.
        if(result == null) return null;
        // The last response is the tagged status; the ones before it are the untagged FETCH
        // replies.
        r = result[result.length - 1];
        LogReport.imap(TAG, "FetchGmailExtraInfoCommand response:"+r.toString());
        if (r.isOK()) {
            ArrayList<GmailExtraInfo> xInfo = new ArrayList<GmailExtraInfo>();
            // The loop also visits the tagged status, but keyEquals("FETCH") lets only FETCH
            // replies through.
            for (int i = 0, len = result.length; i < len; i++) {

                if (!(result[i] instanceof IMAPResponse)) {
                    LogUtil.e(TAG, "FetchGmailExtraInfoCommand not instance of IMAP");
                    continue;
                }
                IMAPResponse ir = (IMAPResponse) result[i];
                if (ir.keyEquals("FETCH")) {
                    long uid = -1;
                    FLAGS flags = null;
                    // These values are the starting point; an item of the same type found in the
                    // loop below replaces them.
                    X_GM_THRID xgmthid = X_GM_THRID.of((FetchResponse) ir);
                    X_GM_LABELS xlabels = X_GM_LABELS.of((FetchResponse) ir);
                    X_GM_MSGID xmsgid = X_GM_MSGID.of((FetchResponse) ir);

                    FetchResponse fetchResponse = (FetchResponse) ir;
                    ir.toString();

                    for (int j = 0; j < fetchResponse.getItemCount(); j++) {
                        if (fetchResponse.getItem(j) instanceof UID) {
                            uid = ((UID) fetchResponse.getItem(j)).uid;
                        } else if (fetchResponse.getItem(j) instanceof FLAGS) {
                            flags = (FLAGS) fetchResponse.getItem(j);
                        } else if (fetchResponse.getItem(j) instanceof X_GM_THRID) {
                            xgmthid = ((X_GM_THRID) fetchResponse.getItem(j));
                        } else if (fetchResponse.getItem(j) instanceof X_GM_LABELS) {
                            xlabels = ((X_GM_LABELS) fetchResponse.getItem(j));
                        } else if (fetchResponse.getItem(j) instanceof X_GM_MSGID) {
                            xmsgid = (X_GM_MSGID) fetchResponse.getItem(j);
                        }
                    }
                    // Seen and flagged are read from the FLAGS item, so each reply must carry
                    // FLAGS, which every request above names.
                    xInfo.add(new GmailExtraInfo(uid, xmsgid.x_gm_msgid, xgmthid.x_gm_thrid, xlabels.x_gm_labels, flags.contains(Flags.Flag.SEEN), flags.contains(Flags.Flag.FLAGGED)));
                }
            }
            // infos stays null when the status is not OK; otherwise it holds one entry per FETCH
            // reply, in server order.
            infos = new GmailExtraInfo[xInfo.size()];
            infos = xInfo.toArray(infos);
        }
        // Handlers see every response, including untagged ones other than FETCH. handleResult then
        // raises the library's exception for a NO, BAD or BYE status, so a failed command surfaces
        // here rather than as a null result.
        p.notifyResponseHandlers(result);
        p.handleResult(r);
        return infos;
    }

}
