/*
 * Issues one FETCH for a range or list of messages, asking for UID, X-GM-LABELS, X-GM-MSGID,
 * X-GM-THRID, INTERNALDATE, FLAGS, ENVELOPE, BODYSTRUCTURE and RFC822.SIZE. It walks the untagged
 * FETCH responses from last to first and flattens each BODYSTRUCTURE into numbered PartInfo
 * entries. Each message's parts are then either downloaded through MessagePartHelper.processParts
 * or reduced to attachment metadata. The result becomes a GmailMessageInfo collected in msgInfos,
 * and all of them go to the listener in one onMessageBulkFetched call. The responses are then
 * passed to the protocol's handlers and handleResult, and the number of untagged responses is
 * returned as a string.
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
import com.sun.mail.imap.protocol.X_GM_LABELS;
import com.sun.mail.imap.protocol.X_GM_MSGID;
import com.sun.mail.imap.protocol.X_GM_THRID;
import javax.mail.Flags;
import com.solnerio.CrashReport;
import com.solnerio.LogReport;
import com.solnerio.customize.gmail.GmailExtraInfo;
import com.solnerio.helper.MessagePartHelper;
import com.solnerio.listener.OnMessageFetchedListener;
import com.solnerio.model.AttachmentInfo;
import com.solnerio.model.GmailMessageInfo;
import com.solnerio.model.MailMessageInfo;
import com.solnerio.model.PartInfo;
import com.solnerio.model.PartResult;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.LogUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class FetchGmailCommand implements IMAPFolder.ProtocolCommand {
	private static final String TAG = "FetchGmailCommand";
	/**
	 * The message set as sent, such as "10:20" or "5,9,12".
	 */
	String idStr;
	boolean isUid;
	String folder;
	String accountEmail;
	OnMessageFetchedListener listener;
	boolean fetchContent;
	boolean auto_download_image_attachment;

	/**
	 * Created in the constructor and not cleared inside doCommand, so every message built by a
	 * call is added here.
	 */
	ArrayList<MailMessageInfo> msgInfos;

	public FetchGmailCommand(String account, String folder, int start, int end, boolean isUid, boolean fetchContent,
			boolean auto_download_image_attachment, OnMessageFetchedListener listener) {
		this.folder = folder;
		this.isUid = isUid;
		// For start 10 and end 20 this is "10:20"; isUid decides whether these are UIDs or
		// sequence numbers.
		this.idStr = start + ":" + end;
		this.listener = listener;
		this.accountEmail = account;
		this.fetchContent = fetchContent;
		this.auto_download_image_attachment = auto_download_image_attachment;

		msgInfos = new ArrayList<MailMessageInfo>();
	}

	public FetchGmailCommand(String account, String folder, long[] uids, boolean isUid, boolean fetchContent,
			boolean auto_download_image_attachment, OnMessageFetchedListener listener) {
		this.folder = folder;
		this.isUid = isUid;
		this.idStr = TextUtils.join(",", ArrayUtils.toObject(uids));
		this.listener = listener;
		this.accountEmail = account;
		this.fetchContent = fetchContent;
		this.auto_download_image_attachment = auto_download_image_attachment;

		msgInfos = new ArrayList<MailMessageInfo>();
	}

	@Override
	public Object doCommand(IMAPProtocol p) throws BadCommandException, CommandFailedException, ConnectionException, ProtocolException {
		boolean interrupted = false;

		String uidStr = "";
		if (isUid) {
			uidStr = "UID ";
		}

		String command;
		if (fetchContent) {
			command = uidStr + "FETCH " + idStr + " (UID X-GM-LABELS X-GM-MSGID X-GM-THRID INTERNALDATE FLAGS ENVELOPE BODYSTRUCTURE RFC822.SIZE)";
		} else {
			command = uidStr + "FETCH " + idStr + " (UID X-GM-LABELS X-GM-MSGID X-GM-THRID INTERNALDATE FLAGS ENVELOPE BODYSTRUCTURE RFC822.SIZE)";
		}

		LogReport.imap(TAG, TAG + ":" + command);
		Response[] r = p.command(command, null);
		Response response = r[r.length - 1];
		LogReport.imap(TAG, TAG + " response :" + response.toString());

		// A non-OK completion yields onFailed and no bulk callback; handlers and handleResult
		// still run below.
		if (!response.isOK()) {
			if (listener != null) {
				listener.onFailed(new Exception("Response is NOT OK" + response));
			}
		} else {
			// Starts at r.length - 2 to skip the tagged completion and runs backwards, so
			// responses for 10, 11, 12 are added as 12, 11, 10.
			for (int i = r.length - 2; i >= 0; i--) {
				// On interruption the responses are still passed on, the interrupt status is
				// cleared with Thread.interrupted(), and null is returned without a bulk callback.
				if (Thread.currentThread().isInterrupted() || interrupted) {
					DebugLogger.e("FetchGmailCommand interrupted, stop processing ");
					p.notifyResponseHandlers(r);
					p.handleResult(response);
					Thread.interrupted();
					listener.onFailed(new InterruptedException());
					return null;
				}

				if (!(r[i] instanceof FetchResponse)) {
					continue;
				} else {
					FetchResponse fr = (FetchResponse) r[i];
					BODYSTRUCTURE bodyStructure = null;
					long uid = -1;
					Date sentTime = null;
					FLAGS flags = null;
					ENVELOPE envelope = null;
					// The X-GM values from of() are starting values; the item loop replaces them
					// when the response carries the item.
					X_GM_MSGID x_gm_msgid = X_GM_MSGID.of(fr);
					X_GM_LABELS x_gm_labels = X_GM_LABELS.of(fr);
					X_GM_THRID x_gm_thrid = X_GM_THRID.of(fr);
					RFC822SIZE rfc822Size = null;
					BODY body = null;
					// Each item is matched by type, and types not listed here are ignored.
					for (int j = 0; j < fr.getItemCount(); ++j) {
						if (fr.getItem(j) instanceof INTERNALDATE) {
							sentTime = ((INTERNALDATE) fr.getItem(j)).getDate();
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
						} else if (fr.getItem(j) instanceof RFC822SIZE) {
							rfc822Size = (RFC822SIZE) fr.getItem(j);
							LogUtil.d(TAG, "size " + rfc822Size.size);
						} else if (fr.getItem(j) instanceof BODY) {
							body = (BODY) fr.getItem(j);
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
					// An empty partIndex marks the root, so top-level parts are numbered "1", "2"
					// and so on.
					parseBodyStructure(from, bodyStructure, partIndex, parts);

					PartResult result = new PartResult();

					try {
						if (fetchContent) {
							MessagePartHelper.processParts(p, accountEmail, folder, uid, parts, result);
						} else {
							// Without content only attachment descriptors are built; no part data
							// is fetched.
							processForAttachment(uid, parts, result);
						}

						// message state: 2 when the content was fetched, 0 otherwise
						if (fetchContent) {
							msgInfos.add(new GmailMessageInfo(envelope, flags, result, uid, sentTime, gmailExtra, 2));
						} else {
							msgInfos.add(new GmailMessageInfo(envelope, flags, result, uid, sentTime, gmailExtra, 0));
						}
					} catch (Exception e) {
						LogReport.e(TAG, "FetchGmailCommand|account:" + accountEmail + "|Exception:" + e.getMessage());
						CrashReport.logHandledException(e);

						// One failed message stops processing of the rest.
						interrupted = true;

						if (listener != null) {
							listener.onFailed(e);
						}
						LogUtil.printStackTrace(e);

						// After break the listener still receives onMessageBulkFetched with the
						// messages built before the failure, following the onFailed call.
						break;
					}
				}
			}

			if (listener != null) {
				listener.onMessageBulkFetched(msgInfos);
			}
		}

		p.notifyResponseHandlers(r);
		p.handleResult(response);

		// The count includes every untagged response; 3 FETCH responses plus the tagged one give
		// "3", and the same count is returned when the completion was not OK.
		return ((r.length - 1) + "");
	}

	/**
	 * Adds one AttachmentInfo per attachment part that has a file name; result.attachments is
	 * created only when the first such part is found, so it stays as it was when there is none.
	 */
	private void processForAttachment(long uid, List<PartInfo> parts, PartResult result) {

		for (PartInfo part : parts) {
			if (MessagePartHelper.isAttachmentPart(part)) {

				String filenameEncoded = MessagePartHelper.getFileName(part);

				if (filenameEncoded == null) {
					continue;
				}

				ArrayList<AttachmentInfo> attachments = result.attachments;
				if (attachments == null) {
					attachments = new ArrayList<AttachmentInfo>();
					result.attachments = attachments;
				}

				AttachmentInfo attachment = new AttachmentInfo(accountEmail, folder, uid, part.partIndex, part.structure.encoding, filenameEncoded, part.structure.size, part.structure.type, false);

				attachments.add(attachment);
			}
		}
	}

	/**
	 * Numbers the leaves depth first, and a child with sub-bodies recurses with its own index as
	 * prefix. For example [text, multipart[html, image]] yields "1", "2.1" and "2.2", while a
	 * single-part message gets "1".
	 */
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
			String pi = partIndex.equals("") ? "1" : partIndex;
			partSpecifiers.add(new PartInfo(sender, pi, bs));
		}
	}
}
