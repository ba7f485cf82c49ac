/*
 * Turns Parse push notifications into work for one local account. The channel name, with "email"
 * removed, is used as the account GUID. The JSON "action" then either starts a mail check or
 * stores an instant text or voice message in the local database. An instant message is stored only
 * when no local row has the same MIME message ID, and only when it starts a new conversation or,
 * for provider 0, replies to a message whose thread is known locally. Voice messages are first
 * downloaded on an AsyncTask, and the database insert runs in the download callback.
 */
package com.solnerio.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.parse.ParsePushBroadcastReceiver;
import com.solnerio.CrashReport;
import com.solnerio.LogReport;
import com.solnerio.SolnerioApplication;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.customize.gmail.GmailExtraInfo;
import com.solnerio.database.DataSource;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.LocalPushHelper;
import com.solnerio.helper.MailServiceHelper;
import com.solnerio.helper.MessageHelper;
import com.solnerio.listener.OnMessageAddedListener;
import com.solnerio.mail2.AddMessageHelper;
import com.solnerio.model.Account;
import com.solnerio.model.AttachmentInfo;
import com.solnerio.model.InstantMessageData;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.FileUtil;
import com.solnerio.util.JsonUtil;
import com.solnerio.util.LogUtil;
import com.solnerio.util.MailFolderHelper;
import com.solnerio.util.SolnerioUtil;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives Parse push notifications.
 */
public class WemailParsePushBroadcastReceiver extends
		ParsePushBroadcastReceiver {

	public static final String TAG = "WemailParsePushBroadcastReceiver";

	/**
	 * Compared against the JSON "action" value in handleAction to trigger a mail check.
	 */
	public final static String PUSH_ACTION_CHECK_MAIL = "com.solnerio.receiver.pushreceiver.CHECK_MAIL";
	/**
	 * Removed from the channel to get the account GUID; String.replace removes every occurrence,
	 * so "emailab12" gives "ab12".
	 */
	public static final String CHANNEL_PREFIX = "email";

	@Override
	protected void onPushReceive(Context context, Intent intent) {
		DebugLogger.d("push received");
		// process the push notification here
		try {
			String action = intent.getAction();
			String channel = intent.getExtras().getString(
					"com.parse.Channel");
			// A payload that is not JSON, or lacks an "action" key, throws JSONException, which is
			// caught below, and the push is dropped.
			JSONObject json = new JSONObject(intent.getExtras().getString(
					"com.parse.Data"));

			DebugLogger.wtf("got action " + action + " on channel " + channel
					+ " with:");
			// A push without a channel cannot be tied to an account, so it is ignored.
			if (channel == null) {
				return;
			}

			// action from json will look like:
			// {"action":"com.solnerio.receiver.pushreceiver.CHECK_MAIL"}
			String subaction = json.getString("action");
			// remove chanel prefix
			handleAction(context,channel.replace(CHANNEL_PREFIX, ""), subaction, json);
		} catch (JSONException e) {
			CrashReport.logHandledException(e);
			DebugLogger.e("JSONException: " + e.getMessage());
		}
	}

	/**
	 * Pushes for an unknown GUID return here, before the push is recorded or logged.
	 */
	private void handleAction(Context context, String guid, String action, JSONObject json) {

		DebugLogger.d("guid = " + guid);

		Account account = AccountHelper.getAccountByGuid(context, guid);
		if (account == null) {
			return;
		}

		String email = account.getEmail();
		// record the push received
		LocalPushHelper.recordPush(email);
		
		LogReport.i(TAG, "received push action|account:" + email + "|action:" + action);
		
		// Trigger mail check
		if (action.equals(PUSH_ACTION_CHECK_MAIL)) {

			// Uses the application instance rather than the receiver's context, along with the
			// receiver's shared DataSource.
			MailServiceHelper.checkNewMail(SolnerioApplication.getInstance(),
					mDataSource, email, false);

		} else if (action.equals("com.solnerio.receiver.pushreceiver.INSTANT_TEXT")) {

			// Save the message immediately
			if (account.getProvider() != 2) {
				// Provider 2 accounts never store instant messages; for others, the "message_data"
				// string is itself JSON and is decoded into InstantMessageData.
				try {
					InstantMessageData messageData = JsonUtil
							.parseFromJson(json.getString("message_data"),
									InstantMessageData.class);
					// Duplicate pushes for a MIME message ID that is already stored insert
					// nothing.
					if (!isMailExist(email, messageData.mimeMessageId)) {
						// if the message is not exist in local device database
						// then insert it
						addTextMessage(context, account, messageData);
					}
				} catch (JSONException e) {
					LogUtil.printStackTrace(e);
				}
			}

		} else if (action.equals("com.solnerio.receiver.pushreceiver.INSTANT_VOICE")) {
			// Same provider and duplicate checks as the text path, but the insert waits for the
			// voice file download.
			if (account.getProvider() != 2) {
				try {
					InstantMessageData messageData = JsonUtil
							.parseFromJson(json.getString("message_data"),
									InstantMessageData.class);
					if (!isMailExist(email, messageData.mimeMessageId)) {
						// if the message is not exist in local device database
						// then insert it
						addVoiceMessage(context, account, messageData);
					}
				} catch (JSONException e) {
					LogUtil.printStackTrace(e);
				}
			}
		} else if (action.equals("com.solnerio.receiver.pushreceiver.INSTANT_STATUS")) {

		}
	}

	/**
	 * A lookup result of zero or more means a row exists; a negative result means none.
	 */
	private boolean isMailExist(String account, String headerMessageId) {
		long oldMessageId = mDataSource.getMessageIdByHeaderMessageId(account,
				headerMessageId);

		return !(oldMessageId < 0);
	}

	/**
	 * Inserts synchronously with a random UID that is zero or negative; for example, Math.random()
	 * of 0.5 gives about -4.6e18.
	 */
	private void addTextMessage(final Context context,
			final Account account, InstantMessageData data) {
		// Create message in local device database

		long messageUid = (long) (-Math.abs(Math.random()
				* Long.MAX_VALUE));

		final String remoteFolder = getRemoteFolder(account);

		long gthreadId = -1L;
		GmailExtraInfo gmailExtraInfo = null;
		// Gmail account
		if (account.getProvider() == 0) {
			// Finds the local thread of the replied-to message by its header ID and maps it to a
			// Gmail thread ID; an unknown parent leaves gthreadId at -1.
			long threadId = mDataSource.getThreadIdFromMessageByHeaderMessageId(
					account.getEmail(), data.mimeInReplyTo);
			gthreadId = (threadId < 0 ? -1L : mDataSource
					.getGmailThreadIdByThreadId(threadId));

			gmailExtraInfo = new GmailExtraInfo(messageUid, -1L,
					gthreadId, new String[] { "\\Inbox" }, false,
					false);
		}

		// Stores the message when the parent thread was found, or else only when In-Reply-To is
		// empty, which for provider 0 gets a fresh negative thread ID. Replies with an unknown
		// parent, and every reply on other providers, are skipped.
		boolean found = gthreadId != -1;

		if (!found) {
			found = TextUtils.isEmpty(data.mimeInReplyTo);

			if (gmailExtraInfo != null) {
				gmailExtraInfo.gthread_id = (-Math.abs(new Random()
						.nextLong()));
			}
		}

		if (found) {
			// Stores the message with no attachments; data.timestamp is read as epoch milliseconds
			// by Date.
			AddMessageHelper.insertMessage(context, mDataSource, account.getEmail(),
					remoteFolder, messageUid, data.from, data.to, data.cc,
					data.bcc, new Date(data.timestamp), data.subject,
					data.content, null, null, 0, false,
					-1L, data.mimeMessageId, data.mimeInReplyTo,
					gmailExtraInfo, 6, 2, false,
					mOnMessageAddedListener, -1, true);
		}
		
	}

	/**
	 * Follows the same placement rules as addTextMessage, but only the Gmail lookup happens now;
	 * the fallback and the insert run in onSuccess, with the voice file attached. extraInfo is a
	 * final Object so the callback can capture it.
	 */
	private void addVoiceMessage(final Context context,
			final Account account, final InstantMessageData data) {

		// Create message in local device database
		final long messageUid = (long) (-Math.abs(Math.random()
				* Long.MAX_VALUE));
		String url = data.voiceUrl;

		final String remoteFolder = getRemoteFolder(account);

		long gthreadId = -1L;
		final Object extraInfo;
		// Gmail account
		if (account.getProvider() == 0) {
			long id = mDataSource.getThreadIdFromMessageByHeaderMessageId(
					account.getEmail(), data.mimeInReplyTo);
			gthreadId = (id < 0 ? -1L : mDataSource
					.getGmailThreadIdByThreadId(id));

			extraInfo = new GmailExtraInfo(messageUid, -1L,
					gthreadId, new String[] { "\\Inbox" }, false,
					false);
		} else {
			extraInfo = null;
		}

		final boolean found = (gthreadId != -1);

		// download voice file from url in data
		// download completed, insert it into db

		String voiceFolder = SolnerioUtil.getVoiceFilePath(account.getEmail());
		String outputFileName = voiceFolder + "/" + data.voiceFileName;

		// Rejects voice file names that resolve outside the account's voice folder, such as ones
		// containing "../"; in that case nothing is downloaded or stored.
		if (!isInsideFolder(new File(voiceFolder), new File(outputFileName))) {
			CrashReport.logError("Invalid voice file name");
			return;
		}

		FileUtil.makeDirIfNotExist(outputFileName);
		final String outputPath = outputFileName;
		// The callback is invoked from onPostExecute, after the background download returns.
		DownloadInfo info = new DownloadInfo(url, outputFileName,
				new OnDownloadComplete() {
					@Override
					public void onSuccess(long fileSize) {
						List<AttachmentInfo> attachmentInfoList = new ArrayList<AttachmentInfo>();
						// Records the attachment with the byte count that the download reported.
						attachmentInfoList.add(new AttachmentInfo(
								account.getEmail(), remoteFolder, messageUid, "",
								"", data.voiceFileName, fileSize, "APPLICATION",
								false));

						boolean found2 = found;

						if (!found2) {
							found2 = TextUtils.isEmpty(data.mimeInReplyTo);

							if (extraInfo != null) {
								((GmailExtraInfo) extraInfo).gthread_id = (-Math
										.abs(new Random().nextLong()));
							}
						}

						if (found2) {
							AddMessageHelper.insertMessage(context, mDataSource,
									account.getEmail(), remoteFolder, messageUid,
									data.from, data.to, data.cc, data.bcc, new Date(
											data.timestamp), data.subject,
									data.content, null, attachmentInfoList,
									3, false,
									-1L, data.mimeMessageId,
									data.mimeInReplyTo, extraInfo, 6, 2,
									false, mOnMessageAddedListener,
									-1,
									true);
						}
						
					}

					@Override
					public void onError() {
						// Deletes whatever sits at the final path; for example, a zero-byte
						// download that was renamed into place.
						CrashReport.logError("Fail to download Voice file");
						FileUtil.safeDelete(new File(outputPath));
					}

				});

		new DownloadFileFromURL().execute(info);
		
	}

	/**
	 * Compares canonical paths, so ".." and symlinks are resolved first. The trailing separator
	 * stops a sibling such as /v/ab from matching base /v/a. Any IOException counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base
					: base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Accepts null and logs instead of throwing, so the finally block can close both streams on
	 * every path.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			LogUtil.printStackTrace(e);
		}
	}

	/**
	 * Other providers (custom IMAP) take the account's inbox folder, as their sync does.
	 */
	private String getRemoteFolder(Account account) {
		String folder = null;
		// Providers 0 to 3 get fixed names whose case differs ("Inbox" versus "INBOX"); any other
		// provider is resolved by MailFolderHelper.
		switch (account.getProvider()) {
		case 0:
			folder = "\\AllMail";
			break;
		case 1:
			folder = "Inbox";
			break;
		case 2:
			folder = "Inbox";
			break;
		case 3:
			folder = "INBOX";
			break;
		default:
			folder = MailFolderHelper.getRemoteFolderForSyncing(SolnerioApplication.getInstance(), account.getProvider(), account.getEmail(), MailFolderConst.WEMAIL_INBOX);
		}
		return folder;
	}

	/**
	 * Reports the result of one DownloadFileFromURL run back to addVoiceMessage.
	 */
	private interface OnDownloadComplete {
		void onSuccess(long fileSize);

		void onError();
	}

	/**
	 * Carries the URL, target path and callback through the AsyncTask varargs parameter.
	 */
	private static class DownloadInfo {
		OnDownloadComplete listener;
		String url;
		String outputPath;

		public DownloadInfo(String url, String outputPath,
				OnDownloadComplete listener) {
			this.listener = listener;
			this.url = url;
			this.outputPath = outputPath;
		}
	}

	// Download file
	class DownloadFileFromURL extends AsyncTask<DownloadInfo, Integer, Long> {

		/**
		 * Set in doInBackground so that onPostExecute can reach the listener; each task instance
		 * handles one download.
		 */
		DownloadInfo info;

		/**
		 * Background Async Task to download file
		 * */
		@Override
		protected Long doInBackground(DownloadInfo... info) {
			long fileSize = 0;

			this.info = info[0];
			// Writes to a sibling temp file named by appending the current millis, so "v.amr"
			// becomes, for example, "v.amr123456" and a partial download never replaces the
			// target.
			String tmpPath = this.info.outputPath + System.currentTimeMillis();
			URLConnection conection = null;
			InputStream input = null;
			OutputStream output = null;

			try {
				URL url = new URL(this.info.url);
				conection = url.openConnection();
				conection.connect();

				// download the file
				input = new BufferedInputStream(url.openStream(),
						8192);

				// Output stream
				output = new FileOutputStream(tmpPath);

				byte data[] = new byte[1024];

				int count;
				// The streams are closed here on success; the finally block closes them on every
				// path.
				while ((count = input.read(data)) != -1) {
					fileSize += count;

					// writing data to file
					output.write(data, 0, count);
				}

				// flushing output
				output.flush();

				// closing streams
				output.close();
				input.close();

				File file = new File(tmpPath);

				// When the download succeeds, the temp file replaces any existing target, which is
				// deleted first and then renamed over.
				if (file.exists())
				{
					File outputFileObj = new File(this.info.outputPath);
					if(outputFileObj.exists()){
						FileUtil.safeDelete(outputFileObj);
					}
					file.renameTo(new File(this.info.outputPath));
				}
			} catch (Exception e) {
				// Any failure removes the temp file and returns -1.
				File file = new File(tmpPath);

				if (file.exists())
					FileUtil.safeDelete(file);

				fileSize = -1;
			} finally {
				closeQuietly(output);
				closeQuietly(input);
				// Only HTTP connections are disconnected explicitly.
				if (conection instanceof HttpURLConnection) {
					((HttpURLConnection) conection).disconnect();
				}
			}

			return fileSize;
		}

		/**
		 * Notifies the listener of the download result
		 * **/
		@Override
		protected void onPostExecute(Long fileSize) {
			// Only a positive size counts as success, so an empty download also goes to onError.
			if (fileSize > 0) {
				this.info.listener.onSuccess(fileSize);
			} else {
				this.info.listener.onError();
			}
		}

	}

	/**
	 * Created per receiver instance from the application; it is used by the duplicate check, the
	 * thread lookups and both inserts.
	 */
	DataSource mDataSource = new DataSource(SolnerioApplication.
			getInstance());
	/**
	 * Built over the same DataSource and passed to every insertMessage call.
	 */
	OnMessageAddedListener mOnMessageAddedListener = MessageHelper
			.newOnMessageAddedListener(SolnerioApplication.
					getInstance(), mDataSource);
}
