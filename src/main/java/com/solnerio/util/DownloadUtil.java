/*
 * Downloads a message's attachments over IMAP in a background task behind a cancellable progress
 * dialog, then helps the user open or save the resulting file. startDownloadDialog turns each
 * Attachment into a DownloadInfo. When a message still awaits its server uid, the uid and folder
 * come from the pending-uid table. A local AsyncTask then downloads the entries in order, records
 * failures, deletes partial files, builds image previews and hands a single finished file to the
 * caller's listener. openFile asks whether to open or save when matching storage share targets
 * exist, and otherwise goes straight to openFileChooseAction, which tries a typed view intent
 * before falling back to a chooser.
 */
package com.solnerio.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.solnerio.CrashReport;
import com.solnerio.SolnerioApplication;
import com.solnerio.database.DataSource;
import com.solnerio.helper.ImagePreviewHelper;
import com.solnerio.listener.OnAttachmentDownloadListener;
import com.solnerio.mail.IMAPClient;
import com.solnerio.model.Account;
import com.solnerio.model.Attachment;
import com.solnerio.model.DownloadInfo;
import com.solnerio.model.PendingNewUidMessage;
import com.wemail.R;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class DownloadUtil {
	/**
	 * Receives the downloaded file, but only when exactly one attachment was requested and its
	 * file still exists after the task ends.
	 */
	public interface OnFileDownloadListener{
		void onDownloadFinish(File file);
	}

	/**
	 * Callers must pass at least one attachment, because the dialog message is built from the
	 * first entry. The method returns once the task is queued, and every outcome arrives later
	 * through toasts, previews and the listener.
	 */
	public static void startDownloadDialog(final Activity activity, final Account account,
			Attachment[] attachments, final OnFileDownloadListener listener, final ProgressDialog downloadProgressDialog){
		/**
		 * Downloads the attachments one by one while updating the progress dialog
		 */
		class DownloadFileTask extends AsyncTask<DownloadInfo, Integer, Long>{
			/**
			 * Kept so onPostExecute and onCancelled walk the same entries. It stays null until
			 * doInBackground starts, which onCancelled relies on.
			 */
			DownloadInfo[] downloadInfos;
			/**
			 * Filled by the IMAP callbacks and the catch block on the background thread, then read
			 * on the UI thread after the task ends.
			 */
			final List<DownloadInfo> failedInfos = new ArrayList<DownloadInfo>();

			@Override
			protected Long doInBackground(final DownloadInfo... attachmentDetails) {
				// A one-element array, so the anonymous listener can update the running byte
				// count.
				final long[] total = {0};
				downloadInfos = attachmentDetails;
				for(final DownloadInfo avatarItem : attachmentDetails){
					// This check only stops later attachments from starting; the one already
					// downloading is not checked here.
					if (isCancelled()){
						break;
					}
					try {
						IMAPClient.getInstance(account.getEmail())
								.downloadAttachment(account, avatarItem.folder, avatarItem.uid,
												  avatarItem.partId, avatarItem.encoding, avatarItem.filename, avatarItem.targeFile, new OnAttachmentDownloadListener() {
									@Override
									public void onDownloadComplete(long uid, String folder, int size) {
										// Overwrites the streamed sum with the reported size once
										// a download completes. No bytes means the server sent no
										// body, which counts as failed.
										total[0] = size;
										if (size <= 0)
											failedInfos.add(avatarItem);
									}

									@Override
									public void onFailed(Exception e) {
										// Records this attachment as failed so onPostExecute
										// reports it and deletes its file.
										total[0] = 0;
										failedInfos.add(avatarItem);
										// Removes any partial file right away, so a failed
										// attachment leaves nothing behind even before
										// onPostExecute runs.
										File file = new File(avatarItem.targeFile);
										if(file != null && file.exists())
											FileUtil.safeDelete(file);
										e.printStackTrace();
									}

									@Override
									public void onDownloading(int overallProgress, int streamSize) {
										publishProgress(overallProgress);
										// Adds each streamed chunk's size; onDownloadComplete
										// later replaces this sum with the final size.
										total[0] += streamSize;
									}
								});
					} catch (Exception e) {
						CrashReport.logHandledException(e);
						// Any thrown error marks this attachment as failed; earlier ones keep
						// their outcome.
						total[0] = 0;
						failedInfos.add(avatarItem);
					}
				}

				// Reflects the last attachment processed; per-attachment failures are kept in
				// failedInfos.
				return total[0];
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Runs on the UI thread before doInBackground, so the dialog is visible while the
				// first attachment starts.
				downloadProgressDialog.show();
				downloadProgressDialog.setIndeterminate(true);
				downloadProgressDialog.setProgress(0);
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				int progress = values[0];
				downloadProgressDialog.setIndeterminate(true);
				downloadProgressDialog.setProgress(progress);
			}

			@Override
			protected void onCancelled(Long result) {
				// After cancel, onCancelled runs instead of onPostExecute, so it reuses that
				// cleanup. The null check skips it when the task was cancelled before
				// doInBackground stored the entries, because onPostExecute would otherwise iterate
				// a null array.
				if (downloadInfos != null)
					onPostExecute(result);
			}

			@Override
			protected void onPostExecute(Long result) {
				downloadProgressDialog.dismiss();

				// Example with three attachments where the second failed and the task was not
				// cancelled: the first and third get previews if they are decodable images, and
				// the second gets an error toast and its file is deleted.
				for(DownloadInfo downloadInfo:downloadInfos) {
					File file = new File(downloadInfo.targeFile);
					// Cancellation wins over success: a cancelled run toasts and deletes
					// every target file.
					if (!failedInfos.contains(downloadInfo) && !isCancelled()) {
						if (file.exists() && SolnerioUtil.isAndroidSupportedImageDecodeFormat(downloadInfo.mimeType, file.getName())) {
							ImagePreviewHelper.generatePreviewImage(account.getEmail(), downloadInfo.folder, downloadInfo.uid, downloadInfo.filename, file.getAbsolutePath());
						}
					} else {
						if (isCancelled()) {
							Toast.makeText(activity, activity.getString(R.string.download_cancel_message, downloadInfo.filename), Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(activity, activity.getString(R.string.download_error_message,downloadInfo.filename), Toast.LENGTH_LONG).show();
						}
						if (file != null && file.exists())
							FileUtil.safeDelete(file);
					}
				}

				// Runs after the cleanup above, so a failed or cancelled single download has
				// already lost its file and the listener is skipped.
				if(listener != null && downloadInfos.length == 1){
					File file = new File(downloadInfos[0].targeFile);
					if(file != null && file.exists()){
						listener.onDownloadFinish(file);
					}
				}
			}
		}

		// Created before the dialog button is set up, so the cancel handler can capture it.
		final DownloadFileTask downloadFileTask = new DownloadFileTask();

		final int attachment_size = attachments.length;
		final DataSource ds = new DataSource(SolnerioApplication.getInstance());

		final DownloadInfo[] downloadInfos = new DownloadInfo[attachment_size];
		for(int i=0; i<attachment_size; i++){
			long uid;
			String folder;
			// A message still waiting for its server uid is fetched with the temporary uid and
			// folder stored for it. This expects the lookup to return at least one row.
			if(attachments[i].getMessage().isPendingNewUid()){
				long msgId = attachments[i].getMessage().getId();
				PendingNewUidMessage[] pendingMsgs = ds.getPendingNewUidMsgsByMsgIds(account.getEmail(), new long[]{msgId});
				uid = pendingMsgs[0].getTempUid();
				folder = pendingMsgs[0].getFolder();
				DebugLogger.e("attachment outdated m:"+msgId+"|u:"+uid+"|f:"+folder);
			} else {
				uid = attachments[i].getUid();
				folder = attachments[i].getMessage().getRemoteFolder();
			}

			DownloadInfo downloadInfo = new DownloadInfo();
			downloadInfo.senderEmail = attachments[i].getSenderEmail();
			downloadInfo.filename = attachments[i].getName();
			downloadInfo.folder = folder;
			downloadInfo.uid = uid;
			// The download is written to this path, and the same path is later previewed, handed
			// to the listener or deleted.
			downloadInfo.targeFile = attachments[i].getLocalFilePath();
			downloadInfo.mimeType = attachments[i].getMimeType();
			downloadInfo.partId = attachments[i].getPartId();
			downloadInfo.encoding = attachments[i].getEncoding();
			downloadInfos[i] = downloadInfo;
		}

		downloadProgressDialog.setMessage(String.format(activity.getString(R.string.download_dialog_title),downloadInfos[0].filename));
		downloadProgressDialog.setIndeterminate(true);
		// Null formats hide the numeric and percent labels, leaving only the bar.
		downloadProgressDialog.setProgressNumberFormat(null);
		downloadProgressDialog.setProgressPercentFormat(null);
	    downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    // Back press cannot dismiss the dialog, so the negative button is the only way to stop the
	    // task.
	    downloadProgressDialog.setCancelable(false);
		downloadProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// cancel(true) also interrupts the worker thread. The task then ends through
				// onCancelled, which toasts and deletes every target file.
				if(downloadFileTask != null)
					downloadFileTask.cancel(true);
			}

		});

		// The array becomes the varargs of doInBackground.
		downloadFileTask.execute(downloadInfos);
	}

	public static void openFileChooseAction(Context context, File file){
		String contentType = null;
		try {
			// The type comes from the file name's extension alone; a null result means the
			// extension is not recognised.
			contentType = URLConnection.guessContentTypeFromName(file.getName());
		} catch(Exception ex){
			CrashReport.logHandledException(ex);
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (contentType != null) {
			intent.setDataAndType(Uri.fromFile(file), contentType);
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException anfe) {
				// setData clears the type set above, so the chooser lists apps for the bare file
				// URI.
				intent.setData(Uri.fromFile(file));
				context.startActivity(Intent.createChooser(intent, context.getString(R.string.choose_application)));
			}
		} else {
			intent.setData(Uri.fromFile(file));
			context.startActivity(Intent.createChooser(intent, context.getString(R.string.choose_application)));
		}
	}

	/**
	 * Combine Chooser intent with Supported app(Dropbox, Google Drive) intent
	 */
	public static Intent createFileShareActionIntent(Context context, File file){
		// This untyped intent is only used to ask which activities accept any file.
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("*/*");
		shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));

		List<Intent> targetedShareIntents = new ArrayList<Intent>();

		List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(shareIntent, 0);
		// From share intent
		for (ResolveInfo resolveInfo : resInfo) {
			String packageName = resolveInfo.activityInfo.packageName;
			DebugLogger.d("packageName = "+packageName);
			DebugLogger.d("lable = "+resolveInfo.activityInfo.nonLocalizedLabel);
			DebugLogger.d("name = "+resolveInfo.activityInfo.name);
			// Only the listed storage packages are kept. For the docs package only the named
			// upload activity qualifies, so its other share activities are skipped.
			if(packageName.equals("com.dropbox.android") ||packageName.equals("com.box.android")
					|| packageName.equals("com.microsoft.skydrive")
					// Google Drive
					|| packageName.equals("com.google.android.apps.docs") && resolveInfo.activityInfo.name.equals("com.google.android.apps.docs.shareitem.UploadSharedItemActivity")){
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("*/*");
				intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));
				// An explicit component, so picking this entry launches exactly that activity.
				intent.setClassName(packageName, resolveInfo.activityInfo.name);
				targetedShareIntents.add(intent);
			}
		}


		Intent chooserIntent = null;
		// Returning null tells openFile to skip the open-or-save prompt.
		if(targetedShareIntents.size()==0)
			chooserIntent = null;
		else{
			// The first match becomes the chooser's main target and the rest are added as initial
			// intents; with three matches, one is the main intent and two are extras.
			chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), context.getResources().getString(R.string.save_to));
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
		}
		return chooserIntent;
	}

	public static void openFile(final Activity activity, final File file){
		try{
			URLConnection.guessContentTypeFromName(file.getName());
		} catch(Exception ex){
			CrashReport.logHandledException(ex);
		}

		final Intent shareIntent = createFileShareActionIntent(activity, file);
		// With no storage app to save to, the file is opened directly without asking.
		if(shareIntent != null){
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(R.string.alert_message_open_or_save)
					.setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							openFileChooseAction(activity,file);
						}
					})
					.setNegativeButton(R.string.save_to, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Starts the prebuilt chooser of storage apps.
							activity.startActivity(shareIntent);
							dialog.dismiss();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		} else{
			openFileChooseAction(activity, file);
		}
	}

	/**
	 * Same flow as the Activity variant, except that the activity is fetched from the fragment at
	 * each use and the save chooser starts through the fragment.
	 */
	public static void openFile(final Fragment fragment, final File file){
		try {
			URLConnection.guessContentTypeFromName(file.getName());
		} catch(Exception ex){
			CrashReport.logHandledException(ex);
		}

		final Intent shareIntent = createFileShareActionIntent(fragment.getActivity(), file);
		if(shareIntent != null){
			AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
			builder.setMessage(R.string.alert_message_open_or_save)
					.setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							openFileChooseAction(fragment.getActivity(), file);
						}
					})
					.setNegativeButton(R.string.save_to, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							fragment.startActivity(shareIntent);
							dialog.dismiss();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		} else{
			openFileChooseAction(fragment.getActivity(), file);
		}
	}

}
