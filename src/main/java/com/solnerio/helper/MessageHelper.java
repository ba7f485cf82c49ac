/*
 * Static helpers that keep the local DataSource and the mail service in step when message content
 * arrives, attachments are added, labels change or messages are deleted. Most write paths update
 * message rows first, then recompute the affected thread and group summaries through
 * GroupingHelper, and only after that queue the server delete or move through MailServiceHelper.
 * Thread loading maps an app folder name to the provider's folder and picks an unfiltered,
 * label-excluding or label-requiring query, with a limit when one is given. A listener factory
 * turns added-message events into broadcasts, widget refreshes and new-message notifications.
 */
package com.solnerio.helper;

import android.content.Context;
import android.text.TextUtils;

import com.solnerio.LogReport;
import com.solnerio.appwidget.WidgetRefreshHelper;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.customize.gmail.GmailExtraInfo;
import com.solnerio.database.DataSource;
import com.solnerio.fragment.groupcard.util.GroupCardUtil;
import com.solnerio.listener.OnMessageAddedListener;
import com.solnerio.mail2.MessageContentHelper;
import com.solnerio.mail2.MessageTypeResolver;
import com.solnerio.model.Account;
import com.solnerio.model.Attachment;
import com.solnerio.model.AttachmentInfo;
import com.solnerio.model.MessageThread;
import com.solnerio.model.PartResult;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.service.controller.ResultIntentHelper;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.LogUtil;
import com.solnerio.util.MailFolderHelper;
import com.solnerio.util.TextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MessageHelper {
	private static final String TAG = "MessageHelper";

	/**
	 * Stores fetched body text for a message. Plain text is extracted from the HTML part, falling
	 * back to result.content when extraction yields nothing; HTML is built from that plain text
	 * when the HTML part is empty. This way both columns are filled whenever either part exists.
	 * Attachment names are passed with the subject and body to refineMessageType, and the database
	 * write comes before any attachment or thread work.
	 */
	public static void updateMessageContent(Context context, DataSource ds,
			SolnerioMessage message, PartResult result) {

		String content = result.content;
		String htmlContent = result.htmlContent;
		String plainText = MessageContentHelper.extractPlainText(context,
				result.htmlContent);
		if (TextUtils.isEmpty(plainText))
			plainText = result.content;

		if (TextUtils.isEmpty(htmlContent)) {
			htmlContent = TextUtil.getFormatedHtmlFromPlainText(plainText);
		}

		Attachment[] attachments = message.getAttachments();

		// Stays null when the message has no attachment array, and refineMessageType receives it
		// that way; an empty array gives an empty list instead.
		List<String> filenames = null;
		if (attachments != null) {
			filenames = new ArrayList<String>();
			for (Attachment attachment : attachments) {
				filenames.add(attachment.getName());
			}
		}

		int messageType = MessageTypeResolver.refineMessageType(
				message.getType(), message.getSubject(), plainText,
				htmlContent, filenames);

		ds.updateMessageContent(message.getId(),
				message.getThreadId(), plainText, htmlContent, messageType);
		// Fetched attachments are added only after the content row is written, and parts the
		// message already has are skipped.
		if (result.attachments != null) {
			addNewAttachment(ds, message, result.attachments);
		}

		// Only messages in sync state refresh their thread summary here.
		if (message.isInSync()) {
			GroupingHelper.updateThreadAddMessage(ds, message.getAccount(),
					message.getThreadId(), message);
		}

	}

	/**
	 * Adds each fetched attachment whose partId is not already among the message's attachments, so
	 * repeating a fetch of the same parts inserts nothing. existedParts is not extended inside the
	 * loop, so two entries with the same partId in attachmentInfos are both added.
	 */
	private static void addNewAttachment(DataSource ds,
			SolnerioMessage targetMessage, List<AttachmentInfo> attachmentInfos) {
		Set<String> existedParts = new HashSet<String>();
		Attachment attachments[] = targetMessage.getAttachments();
		if (attachments != null) {

			for (Attachment attachment : attachments) {
				existedParts.add(attachment.getPartId());
			}

		}

		for (AttachmentInfo attachment : attachmentInfos) {
			if (!existedParts.contains(attachment.partId))
				ds.addAttachmentAndUpdateThreadIndicator(attachment,
						targetMessage.getId(), targetMessage.getThreadId());

		}
	}

	public static void deletePendingToSendMessage(DataSource ds,
			SolnerioMessage message) {
		long tid = message.getThreadId();
		// The group id is read before the delete, and the thread and then that group are
		// recomputed afterwards.
		long gid = ds.findGroupIdByThreadId(tid);
		ds.deletePendingToSendMessage(message.getId());
		GroupingHelper.updateThread(ds, message.getAccount(), tid);
		GroupingHelper.updateGroup(ds, message.getAccount(), gid);
	}

	public static void updateMessage(String account, DataSource ds,
			SolnerioMessage message, GmailExtraInfo newGmailExtraInfo) {
		// Keys the update by the message's current Gmail message id, so getGmailExtraInfo must be
		// non-null here.
		ds.updateMessageGmailInfo(account, message.getGmailExtraInfo().gmessage_id, newGmailExtraInfo);
	}

	// no-op
	public static void markSlowGroupsForDeleteDisplay(Context context,
			String accountEmail, DataSource ds, long[] uids, boolean excludeTrash) {
	}

	public static void loadThreads(Context context, DataSource ds,
			String folder, String account, long gid,
			List<MessageThread> results) {

		// A limit of -1 selects the unlimited query variants.
		loadThreads(context, ds, folder, account, gid, results, -1);
	}

	public static void loadLatestThreads(Context context, DataSource ds,
			String folder, String account, long gid,
			List<MessageThread> results, int limit) {
		// A negative limit behaves like loadThreads without a limit.
		loadThreads(context, ds, folder, account, gid, results, limit);
	}

	private static void loadThreads(Context context, DataSource ds,
			String folder, String account, long gid,
			List<MessageThread> results, int limit) {
		// Any non-negative limit, including 0, switches to the limited query variants.
		boolean lazyLoading = limit >= 0;
		int provider = AccountHelper.getAccountProvider(context, account);
		String translatedFolder = MailFolderHelper
				.getProviderDefaultFolderMapping(context, provider, account,
						folder);
		if (folder.equals(MailFolderConst.WEMAIL_ALL_MAIL)) {
			switch (provider) {
			// All-mail view: only provider 0 is served, loading the threads of group gid with no
			// label filter. Other providers log an error and leave results untouched.
			case 0:

				if (lazyLoading)
					ds.loadThreads(account, results, gid, limit);
				else
					ds.loadThreads(account, results, gid);
				break;
			default:
				LogUtil.e(TAG, "loadThreads in ALL MAIL not supported for p:"+provider);
				break;
			}
		} else if (folder.equals(MailFolderConst.WEMAIL_ARCHIVE)) {
			switch (provider) {
			case 0:
			{
				// Archive lists threads that do not carry the label this folder maps to for the
				// provider.
				String[] excludedLabels = new String[] { translatedFolder };
				if (lazyLoading)
					ds.loadThreadsWithoutLabelWithLimit(account, results, gid,
							excludedLabels, limit);
				else
					ds.loadThreadsWithoutLabel(account, results, gid,
							excludedLabels);
			}
				break;
			default:
				LogUtil.e(TAG, "loadThreads in ARCHIVE not supported for p:"+provider);
				break;
			}
		} else {
			// Any other folder requires its mapped label, whatever the provider.
			String[] requiredLabels = new String[] { translatedFolder };
			if (lazyLoading)
				ds.loadThreadsWithLabelWithLimit(account, results, gid,
						requiredLabels, limit);
			else
				ds.loadThreadsWithLabel(account, results, gid,
						requiredLabels);
		}
	}

	/**
	 * Builds the new label array from the message's Gmail labels. They are copied only when
	 * getLabels(), the Gmail info and its labels are all non-null; otherwise the list starts
	 * empty, so adding yields just the one label. Adding skips a label already present, and
	 * removing drops only its first occurrence.
	 */
	public static void markMessageLabel(Context context, DataSource ds,
			String account, SolnerioMessage message, String label, boolean add) {
		ArrayList<String> labelSet = new ArrayList<String>();
		if (message.getLabels() != null && message.getGmailExtraInfo() != null && message.getGmailExtraInfo().labels != null) {
			labelSet.addAll(Arrays.asList(message.getGmailExtraInfo().labels));
		}
		if (add) {
			if (!labelSet.contains(label)) {
				labelSet.add(label);
			}
		} else {
			labelSet.remove(label);
		}

		ds.updateMessageLabel(account, message,
				labelSet.toArray(new String[0]));

	}

	/**
	 * Permanently deletes messages that are already in trash. Local rows go first, then each
	 * distinct thread is recomputed and its group id collected, then each distinct group is
	 * recomputed. Finally one server delete is queued for all uids against the provider's trash
	 * folder. For example, messages in threads 5, 5 and 7 give tids [5, 7] and at most two group
	 * updates.
	 */
	public static void deleteMessagesFromTrash(Context context, DataSource ds,
			String account, List<SolnerioMessage> dbMessages) {
		int provider = AccountHelper.getAccountProvider(context, account);
		ArrayList<Long> uids = new ArrayList<Long>();
		ArrayList<Long> tids = new ArrayList<Long>();
		ArrayList<Long> gids = new ArrayList<Long>();

		// update message db and handle thread and group db

		for (SolnerioMessage message : dbMessages) {

			uids.add(message.getUid());

			ds.deleteMessage(account, message);

			if (!tids.contains(message.getThreadId()))
				tids.add(message.getThreadId());
		}

		for (Long tid : tids) {
			GroupingHelper.updateThread(ds, account, tid);
			long gid = ds.findGroupIdByThreadId(tid);
			if (!gids.contains(gid))
				gids.add(gid);
		}

		for (Long gid : gids) {
			GroupingHelper.updateGroup(ds, account, gid);
		}

		// delete messages on server
		String trashFolder = MailFolderHelper
				.getProviderDefaultFolderMapping(context, provider, account,
						MailFolderConst.WEMAIL_TRASH);
		MailServiceHelper.deleteMail(context, ds, account,
				org.apache.commons.lang3.ArrayUtils
						.toPrimitive(uids.toArray(new Long[uids.size()])),
				trashFolder);

	}

	/**
	 * Moves the given messages of one thread to trash. Pending, sending, failed and instant
	 * messages are skipped and keep their rows. The rest are deleted locally with one deleted
	 * broadcast each, then the thread is labelled with trash and the group is recomputed. Last,
	 * one server move from folder to trash is queued for the collected uids.
	 */
	public static void deleteMessages(Context context, DataSource ds,
			String account, long gid, long tid, String folder,
			List<SolnerioMessage> dbMessages) {

		int provider = AccountHelper.getAccountProvider(context, account);
		String trashFolder = MailFolderHelper
				.getProviderDefaultFolderMapping(context, provider, account,
						MailFolderConst.WEMAIL_TRASH);

		ArrayList<Long> uids = new ArrayList<Long>();
		ArrayList<Long> mids = new ArrayList<Long>();
		ArrayList<Long> midsToUpdate = new ArrayList<Long>();
		ArrayList<Long> tids = new ArrayList<Long>();

		// update message db and handle thread and group db

		for (SolnerioMessage message : dbMessages) {
			if (message.isPendingToSend() || message.isSending()||message.isFailToSend() || message.isInstantMessage()) {
				DebugLogger.e("deleteMessage |IGNORE u:"
						+ message.getUid() + "|m:" + message.getId()+ "from f:"
						+ message.getRemoteFolder()+"|to f:"+trashFolder);
				continue;
			}

			DebugLogger.d("deleteMessage u:"
					+ message.getUid() + "|m:" + message.getId());

			uids.add(message.getUid());
			mids.add(message.getId());

			ds.deleteMessage(account, message);
			new ResultIntentHelper(context).sendMailDeletedIntent(
					gid, tid,
					message.getId());

		}

		// Only the passed tid is relabelled, whichever threads the messages actually belong to.
		tids.add(tid);

		DebugLogger.d("deleteMessage|m:"
				+ midsToUpdate.toString() + "|updating msgs f:" + trashFolder
				+ "l:" + trashFolder);
		LogReport.i(
				"deleteMessage",
				"|m:" + midsToUpdate.toString()
						+ "|updating msgs f:" + trashFolder + "l:"
						+ trashFolder);
		ds.updateFolderAndLabelByMessageIds(
				account,
				new ArrayList<Long>(midsToUpdate),
				trashFolder,
				new String[]{trashFolder});

		DebugLogger.d("deleteMessage|t:" + tids.toString()
				+ "|updating thread l:" + trashFolder);
		LogReport.i("deleteMessage", "|t:" + tids.toString()
				+ "|updating thread l:" + trashFolder);
		// The trash folder is passed as the sole label in the array.
		ds.updateThreadLabelByThreadIds(account, new ArrayList<Long>(tids),
				new String[]{trashFolder});

		GroupingHelper.updateGroup(ds, account,gid);

		DebugLogger.v("deleteMessage addTask u:"
				+ uids.toString() + "|m:" + uids.toString() + "|f:"
				+ folder);
		// uids holds only the messages not skipped above, so if every message was skipped the move
		// is queued with an empty array. The request code comes from the account, the provider and
		// the trash folder constant.
		MailServiceHelper.moveMail(context, ds,
				account,
				 org.apache.commons.lang3.ArrayUtils.toPrimitive(uids
						.toArray(new Long[uids.size()])),
				folder, trashFolder,GroupCardUtil.getRequestCode(account, provider, MailFolderConst.WEMAIL_TRASH));

	}


	

	/**
	 * Classifies a file by its extension, ignoring case: it returns 2 for an image extension, 1
	 * for a document extension and 3 otherwise. For example, "Report.PDF" gives "pdf", which is in
	 * the document list, so the result is 1.
	 */
	public static int guessAttachmentDocType(AttachmentInfo attachment) {
		String type = org.apache.commons.io.FilenameUtils.getExtension(attachment.filename);

		if (Arrays.asList(FILE_TYPE_IMAGE.split("\\|")).contains(type.toLowerCase())) {
			return 2;

		} else if (Arrays.asList(FILE_TYPE_DOCUMENT.split("\\|")).contains(type.toLowerCase())) {
			return 1;

		} else {
			return 3;
		}
	}

	/**
	 * Pipe-separated lists that are split on "|" at each guessAttachmentDocType call.
	 */
	public static final String FILE_TYPE_IMAGE = "jpg|jpeg|png|gif|bmp|gif|tiff";

	public static final String FILE_TYPE_DOCUMENT = "doc|docx|ppt|pptx|xls|xlsx|pdf|keynote|number|page|odf|ods|odt|otp|ots|ott|txt";

	public static OnMessageAddedListener newOnMessageAddedListener(
			final Context context, final DataSource ds) {
		// The returned listener keeps context and ds for as long as it is held.
		return new OnMessageAddedListener() {

			@Override
			public void onMessageAdded(String account, String folder, long gid,
					long tid, long mid, long uid, int messageType, boolean hasUserAction, boolean isNew, boolean isNotifyAccount) {

				// Every added message is broadcast first; the widget refresh follows only for new
				// messages.
				new ResultIntentHelper(context).sendMailReceivedIntent(
						account, gid, tid,
						mid, messageType, hasUserAction, isNew, isNotifyAccount);
				LogReport.i(TAG,"account:"+account+ "|OnMessageAddedListener|onMessageAdded|gid:" + gid
						+ "|tid:" + tid + "|mid:" + mid);
				if (isNew) {
					WidgetRefreshHelper.refreshForAccount(context, account);
				}
				// The message is reread by mid to check its sender, uid and remote folder.
				SolnerioMessage message = ds.getMessageByMessageId(mid);
				if (!message.isFromMe(account)) {

					// show new message notification
					if (isNew && (message.getUid() == uid||message.getUid()<0)) {
						// A notification needs a new message that was not sent by this account,
						// whose stored uid matches the event uid or is negative, and an account
						// that can be found.
						Account accountEntity = AccountHelper.getAccount(
								context, account);
						if (accountEntity != null) {
							int provider = accountEntity.getProvider();
							 String remoteFolder= message.getRemoteFolder();
							 //inbox and google account allmail will be notified, otherwise ignored
							if (  ((provider == 0&& message.getRemoteFolder().equals("\\AllMail") )&&(!AppConfigHelper.isFilterSP(context,account) ||( messageType!=2&& messageType!=3)))
									
									||remoteFolder.equalsIgnoreCase(MailFolderConst.getInboxFolderName(provider))) {
								// Reached for provider 0 messages in "\\AllMail" when the SP
								// filter is off or messageType is neither 2 nor 3. It is also
								// reached for any provider when the remote folder equals that
								// provider's inbox name, ignoring case.
								LogReport.i(TAG,"account:"+account+ "|NotificationHelper.show|gid:" + gid
										+ "|tid:" + tid + "|mid:" + mid);
								NotificationHelper.showNewMessageNotification(
										context, account, gid, tid, mid);
							}
						}

					}
				}
			}

			@Override
			public void onFailed(Exception e) {
				// Failures are only logged; nothing is broadcast or retried.
				DebugLogger.e("OnMessageAddedListener.onFailed "
						+ e.toString());

			}
		};
	}

}
