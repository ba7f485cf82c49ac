/*
 * Fetches metadata and BODYSTRUCTURE for a list of UIDs, then downloads each message's parts
 * through MessagePartHelper.processParts. Results are reported one message at a time through
 * onContentFetched. The thread's interrupt status is checked before the command is sent and during
 * processing. A failure in one message sets a local flag, and the next loop pass then returns
 * null. An OK completion that carries no FETCH data is reported per UID through
 * onResponseOkButNoContent.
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
import com.sun.mail.imap.protocol.X_GM_LABELS;
import com.sun.mail.imap.protocol.X_GM_MSGID;
import com.sun.mail.imap.protocol.X_GM_THRID;
import javax.mail.Flags;
import com.solnerio.AccountLogReport;
import com.solnerio.CrashReport;
import com.solnerio.LogReport;
import com.solnerio.customize.gmail.GmailExtraInfo;
import com.solnerio.helper.MessagePartHelper;
import com.solnerio.listener.OnContentFetchedListener;
import com.solnerio.model.PartInfo;
import com.solnerio.model.PartResult;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class FetchGmailContentCommand implements IMAPFolder.ProtocolCommand {
	private static final String TAG = "FetchGmailContentCommand";
	String idStr;
	String folder;
	String accountEmail;
	OnContentFetchedListener listener;
	boolean auto_download_image_attachment;
	/**
	 * Kept as well as idStr so each requested UID can be reported when the server returns no data.
	 */
	ArrayList<Long> uids;

	public FetchGmailContentCommand(String account, String folder, ArrayList<Long> uids, boolean auto_download_image_attachment, OnContentFetchedListener listener) {
		this.folder = folder;
		this.uids = uids;
		// For [7, 8] this gives "7,8"; the command always uses the UID form.
		this.idStr = TextUtils.join(",", uids);
		this.listener = listener;
		this.accountEmail = account;
		this.auto_download_image_attachment = auto_download_image_attachment;
	}
 
	@Override
	public Object doCommand(IMAPProtocol p) throws BadCommandException, CommandFailedException, ConnectionException, ProtocolException {
		boolean interrupted = false;

		String commandPattern = "UID FETCH %s (UID X-GM-LABELS X-GM-MSGID X-GM-THRID INTERNALDATE FLAGS ENVELOPE BODYSTRUCTURE)";

		String command = String.format(commandPattern, idStr);
		LogReport.imap(TAG, TAG + ":" + command);
		Response[] r;

		Response response;

		// Checked before anything is sent; returning here skips the command and the handler calls.
		if (Thread.currentThread().isInterrupted()) {
			if (listener != null) {
				listener.onFailed(new Exception("Interrupted"));
			}
			DebugLogger.e("FetchGmailCommand interrupted, stop processing");
			return null;
		}

		r = p.command(command, null);

		response = r[r.length - 1];

		LogReport.imap(TAG, TAG + " response:" + response.toString());

		if (response.isOK()) {

			// A single response means only the tagged completion came back, so none of the
			// requested UIDs produced data, for example when all were already removed.
			if (r.length == 1 && uids.size() > 0) {
				AccountLogReport.e(TAG, accountEmail, "onResponseOkButNoContent detected", "uids: " + idStr);
				for (long uid : uids) {
					listener.onResponseOkButNoContent(uid);
				}
			}

			// Runs from the newest untagged response down to the first and skips the tagged one at
			// the end.
			for (int i = r.length - 2; i >= 0; i--) {
				// After a failed message sets interrupted, the next pass lands here; onFailed was
				// already sent in the catch, so it is not repeated. If the failure was the last
				// message processed, the loop ends normally and the count is returned.
				if (Thread.currentThread().isInterrupted() || interrupted) {
					if (listener != null && !interrupted) {
						listener.onFailed(new Exception("Interrupted"));
					}
					DebugLogger.e("FetchGmailCommand interrupted, stop processing ");
					// Untagged responses already received are still passed on before returning.
					p.notifyResponseHandlers(r);
					p.handleResult(response);
					return null;
				}

				if (!(r[i] instanceof FetchResponse)) {
					continue;
				}

				FetchResponse fr = (FetchResponse) r[i];
				BODYSTRUCTURE bodyStructure = null;
				long uid = -1;
				FLAGS flags = null;
				ENVELOPE envelope = null;
				X_GM_MSGID x_gm_msgid = X_GM_MSGID.of(fr);
				X_GM_LABELS x_gm_labels = X_GM_LABELS.of(fr);
				X_GM_THRID x_gm_thrid = X_GM_THRID.of(fr);
				for (int j = 0; j < fr.getItemCount(); ++j) {
					if (fr.getItem(j) instanceof INTERNALDATE) {
						((INTERNALDATE) fr.getItem(j)).getDate();
					} else if (fr.getItem(j) instanceof UID) {
						uid = ((UID) fr.getItem(j)).uid;
					} else if (fr.getItem(j) instanceof ENVELOPE) {
						envelope = (ENVELOPE) fr.getItem(j);
					} else if (fr.getItem(j) instanceof BODYSTRUCTURE) {
						bodyStructure = (BODYSTRUCTURE) fr.getItem(j);
					} else if (fr.getItem(j) instanceof FLAGS) {
						flags = (FLAGS) fr.getItem(j);
					} else if (fr.getItem(j) instanceof X_GM_THRID) {
						x_gm_thrid = (X_GM_THRID) fr.getItem(j);
					} else if (fr.getItem(j) instanceof X_GM_LABELS) {
						x_gm_labels = (X_GM_LABELS) fr.getItem(j);
					} else if (fr.getItem(j) instanceof X_GM_MSGID) {
						x_gm_msgid = (X_GM_MSGID) fr.getItem(j);
					}
				}

				GmailExtraInfo gmailExtra = new GmailExtraInfo(uid, x_gm_msgid.x_gm_msgid, x_gm_thrid.x_gm_thrid, x_gm_labels.x_gm_labels, flags.contains(Flags.Flag.SEEN), flags.contains(Flags.Flag.FLAGGED));

				List<PartInfo> parts = new ArrayList<PartInfo>();

				String partIndex = "";
				String from = null;
				// The sender is the first From address, or null when the envelope lists none.
				if (envelope.from != null && envelope.from != null && envelope.from.length > 0) {
					from = envelope.from[0].getAddress();
				}
				parseBodyStructure(from, bodyStructure, partIndex, parts);

				// A second check between parsing and downloading, so an interruption stops the
				// method before any part is fetched for this message.
				if (Thread.currentThread().isInterrupted() || interrupted) {
					if (listener != null) {
						listener.onFailed(new Exception("Interrupted"));
					}

					DebugLogger.e("FetchGmailCommand interrupted, stop processing ");

					p.notifyResponseHandlers(r);
					p.handleResult(response);
					return null;
				}

				PartResult result = new PartResult();

				try {

					DebugLogger.v("before processParts");
					MessagePartHelper.processParts(p, accountEmail, folder, uid, parts, result);
					DebugLogger.v("after processParts");

					if (listener != null) {
						listener.onContentFetched(uid, result);
					}
				} catch (InterruptedException e) {
					interrupted = true;

					if (listener != null) {
						listener.onFailed(e);
					}
					LogUtil.printStackTrace(e);
					continue;
				} catch (Exception e) {
					CrashReport.logHandledException(e);

					interrupted = true;

					if (listener != null) {
						listener.onFailed(e);
					}
					LogUtil.printStackTrace(e);

					continue;
				}

			} // end for loop of parsing mail responses
		}

		p.notifyResponseHandlers(r);
		p.handleResult(response);

		// The count of untagged responses as a string; for two FETCH responses plus the tagged one
		// this is "2".
		return ((r.length - 1) + "");
	}

	private void parseBodyStructure(String sender, BODYSTRUCTURE bs, String partIndex, List<PartInfo> partSpecifiers) {
		if (bs.isMulti()) {
			int i = 1;
			for (BODYSTRUCTURE b : bs.bodies) {
				String start = partIndex.equals("") ? "" : (partIndex + ".");

				// multiple level nested content
				if (b.bodies != null && b.bodies.length > 0) {
					parseBodyStructure(sender, b, start + (i++), partSpecifiers);
				} else {
					partSpecifiers.add(new PartInfo(sender, start + (i++), b));
				}
			}
			return;
		} else {
			// Unlike FetchGmailCommand, the root of a single-part message is indexed "TEXT"
			// instead of "1".
			String pi = partIndex.equals("") ? "TEXT" : partIndex;
			partSpecifiers.add(new PartInfo(sender, pi, bs));
		}
	}
}
