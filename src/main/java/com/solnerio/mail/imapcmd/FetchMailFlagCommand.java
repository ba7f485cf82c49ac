/*
 * Builds an IMAP FETCH for either a message range or a UID list, sends it on the given protocol
 * connection, and turns each untagged FETCH reply into a MailExtraInfo holding the UID and whether
 * the Seen and Flagged flags are set. The constructor used sets indexType, which decides the
 * command form in doCommand. Untagged replies go to the protocol's response handlers, and the
 * tagged result goes through handleResult, so a NO or BAD reply surfaces as an exception rather
 * than as a result.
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
import javax.mail.Flags;
import com.solnerio.LogReport;
import com.solnerio.model.MailExtraInfo;
import com.solnerio.util.LogUtil;

import java.util.ArrayList;

public class FetchMailFlagCommand implements IMAPFolder.ProtocolCommand {

    private final String TAG = "FetchMailFlagCommand";
    long[] ids;
    int seq_start;
    int seq_end;
    boolean is_gmail_message_id;

    /**
     * Both ends of the range are inclusive; seq_start 5 and seq_end 9 produce the range 5:9.
     */
    public FetchMailFlagCommand(int seq_start, int seq_end) {
        this.seq_start = seq_start;
        this.seq_end = seq_end;
        indexType = IndexType.SEQUENCE;
    }

    /**
     * The array reference is kept as given and is read only when doCommand runs.
     */
    public FetchMailFlagCommand(long[] uids) {
        this.ids = uids;
        indexType = IndexType.UID;
    }


    /**
     * Rebuilt on every UID-mode call; it holds the most recent comma-joined UID list.
     */
    String uids_str;

    enum IndexType {
        UID, SEQUENCE
    }

    IndexType indexType;

    @Override
    public Object doCommand(IMAPProtocol p) throws BadCommandException, CommandFailedException, ConnectionException, ProtocolException {

        String cmd = "";


        switch (indexType) {
            case UID:
                uids_str = "";
                ArrayList<Long> idList = new ArrayList<>();
                for(long id:ids){
                    idList.add(id);
                }
                uids_str = TextUtils.join(",", idList);
                // A UID FETCH reply carries the UID anyway, so only FLAGS is requested; ids {101,
                // 205} give UID FETCH 101,205 (FLAGS).
                cmd = "UID FETCH " + uids_str + " (FLAGS)";
                break;
            case SEQUENCE:
                // A plain FETCH identifies messages by sequence number, so UID is requested
                // explicitly to fill MailExtraInfo.
                cmd = "FETCH " + seq_start + ":" + seq_end + " (UID FLAGS)";
                break;
        }

        LogReport.imap(TAG, "FetchMailFlagCommand:" + cmd);

        Response[] r = p.command(cmd, null);


        MailExtraInfo[] extraInfos = null;
        if (r != null) {
            // The last response is the tagged completion; the earlier ones are the untagged data
            // lines.
            Response response = r[r.length - 1];
            LogReport.imap(TAG, "FetchMailFlagCommand response:" + response.toString());
            if (response.isOK()) {
                ArrayList<MailExtraInfo> mailExtraInfoList = new ArrayList<>();
                int cnt = r.length;
                for (int i = 0; i < cnt; i++) {
                    if (!(r[i] instanceof IMAPResponse)) {
                        LogUtil.e(TAG, "FetchMailFlagCommand not instance of IMAP");
                        continue;
                    }
                    IMAPResponse ir = (IMAPResponse) r[i];

                        /*from doc
                         * <blockquote type=cite>
    * C: A654 UID FETCH 4827313:4828441  (FLAGS)
    * S: * 23 FETCH (FLAGS (\Seen) UID 4827313)
    * S: * 24 FETCH (FLAGS (\Seen) UID 4827943)
    * S: * 25 FETCH (FLAGS (\Seen) UID 4828442)
    * S: A654 OK UID FETCH completed
    * </blockquote>
    */
                    if (ir.keyEquals("FETCH")) {

                        FLAGS flags = null;
                        // Stays -1 when the reply has no UID item.
                        long uid = -1;

                        ir.toString();

                        // The cast relies on the protocol having parsed FETCH lines into
                        // FetchResponse objects.
                        FetchResponse fetchResponse = (FetchResponse) ir;
                        for (int j = 0; j < fetchResponse.getItemCount(); j++) {
                            if (fetchResponse.getItem(j) instanceof UID) {
                                uid = ((UID) fetchResponse.getItem(j)).uid;
                            } else if (fetchResponse.getItem(j) instanceof FLAGS) {
                                flags = (FLAGS) fetchResponse.getItem(j);
                            }
                        }
                        MailExtraInfo extraInfo = new MailExtraInfo(uid, flags.contains(Flags.Flag.SEEN), flags.contains(Flags.Flag.FLAGGED));
                        mailExtraInfoList.add(extraInfo);
                    }

                }

                // extraInfos stays null when r is null or the result is not OK; an empty array
                // means OK with no matching messages.
                extraInfos = mailExtraInfoList.toArray(new MailExtraInfo[mailExtraInfoList.size()]);
            }

            // Handlers see every response before handleResult, which throws for NO, BAD or BYE, so
            // untagged data still reaches them when the command fails.
            p.notifyResponseHandlers(r);
            p.handleResult(response);
        }

        return extraInfos;

    }
}
