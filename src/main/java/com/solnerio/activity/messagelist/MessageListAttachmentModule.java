/*
 * Keeps the attachments being composed as two parallel lists, Attachment objects and their File
 * objects, with a grid adapter that displays the File list. initAdapter must run before bindView
 * and before any method that notifies the adapter. Forwarded attachments are tagged with marker
 * types so they can be removed as a group. Adding a file by path checks the running total size
 * against a limit.
 */
package com.solnerio.activity.messagelist;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.GridView;
import android.widget.Toast;

import com.solnerio.adapter.ComposeAttachmentAdapter;
import com.solnerio.model.Attachment;
import com.solnerio.model.AttachmentInfo;
import com.solnerio.model.ForwardingMessageFile;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.util.TextUtil;
import com.wemail.R;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import com.solnerio.constant.AppConst;

public class MessageListAttachmentModule {

	private static final String TAG = "MessageListAttachmentModule";

	private ArrayList<Attachment> mAttachments = new ArrayList<Attachment>();

	/**
	 * The list the adapter shows; every add method appends here and to mAttachments together.
	 */
	private ArrayList<File> mAttachmentFiles = new ArrayList<File>();

	private ComposeAttachmentAdapter mAttachmentAdapter;

	private GridView gvComposeAttachmentContainer;

	private MessageListDataProvider mDataProvider;

	public MessageListAttachmentModule(MessageListDataProvider dataProvider) {
		mDataProvider = dataProvider;
	}

	public void initAdapter(Context context, ComposeAttachmentAdapter.ComposeAttachmentListener listener) {
		mAttachmentAdapter = new ComposeAttachmentAdapter(context,
				mAttachmentFiles, listener);
	}

	public void bindView(GridView gvCompseAttachmentContainer) {
		gvComposeAttachmentContainer = gvCompseAttachmentContainer;
		gvComposeAttachmentContainer.setAdapter(mAttachmentAdapter);
		gvComposeAttachmentContainer
				.setSelector(new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * Returns the live list, so changes made by the caller show in the adapter after a refresh.
	 */
	public ArrayList<File> getFiles() {
		return mAttachmentFiles;
	}

	public File getFile(int position) {
		return mAttachmentFiles.get(position);
	}

	public ArrayList<Attachment> getAttachments() {
		return mAttachments;
	}

	/**
	 * Marker subtype that lets clearForwardingMessageAttachments find forwarded entries by type.
	 */
	public class ForwardingMessageAttachment extends Attachment {

		public ForwardingMessageAttachment(SolnerioMessage message,
				AttachmentInfo attInfo) {
			super(message, attInfo);
		}

	}

	public void addForwardAttachment(Attachment att, long messageId) {

		File file = new ForwardingMessageFile(att.getLocalFilePath());
		// Size is recorded as 0 and the content type is guessed from the file name; the attachment
		// has no message.
		AttachmentInfo attInfo = new AttachmentInfo(att.getAccount(),
				att.getFolder(), messageId, att.getPartId(), att.getEncoding(),
				att.getName(), 0,
				URLConnection.guessContentTypeFromName(att.getName()), false);
		Log.e(TAG, "att.getFolder() " + att.getFolder());
		Attachment attachment = new ForwardingMessageAttachment(null, attInfo);

		mAttachments.add(attachment);
		mAttachmentFiles.add(file);
		mAttachmentAdapter.notifyDataSetChanged();
	}

	public void clearForwardingMessageAttachments() {
		boolean refreshAdapter = false;
		// Walking from the end keeps the indices of unvisited items valid while removing.
		for (int i = mAttachments.size() - 1; i >= 0; i--) {
			if (mAttachments.get(i) instanceof ForwardingMessageAttachment) {
				mAttachments.remove(i);
			}
		}
		for (int i = mAttachmentFiles.size() - 1; i >= 0; i--) {
			if (mAttachmentFiles.get(i) instanceof ForwardingMessageFile) {
				mAttachmentFiles.remove(i);
				// Only file removals trigger a refresh, since the adapter shows the file list.
				refreshAdapter = true;
			}
		}

		if (refreshAdapter) {
			mAttachmentAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Adds a local file unless it would push the total past AppConst.ATTACHMENT_SIZE_LIMIT; in
	 * that case a long toast shows the limit and nothing is added. For example, with 8 MB already
	 * attached and a 5 MB file, 13 MB is compared to the limit. Pass refresh false to add several
	 * files, then call updateAttachmentView once.
	 */
	public void addAttachment(String filePath, boolean refresh) {
		File file = new File(filePath);
		AttachmentInfo attInfo = new AttachmentInfo(mDataProvider.getAccount()
				.getEmail(), null, -1L, "-1", "", file.getName(),
				file.length(), URLConnection.guessContentTypeFromName(file
						.getName()), false);
		// total attachment size is limited to 20 MB
		if (getAttachmentsTotalSize() + file.length() > AppConst.ATTACHMENT_SIZE_LIMIT) {
			String notAttachedMsg = String.format(mDataProvider.getString(R.string.file_not_attached_size_limit_reached),
					TextUtil.readableFileSize(AppConst.ATTACHMENT_SIZE_LIMIT));
			Toast.makeText(mDataProvider.getActivity(), notAttachedMsg, Toast.LENGTH_LONG).show();
			return;
		}
		
		Attachment attachment = new Attachment(null, attInfo,
				file.getAbsolutePath());

		mAttachments.add(attachment);

		mAttachmentFiles.add(file);
		if (refresh) {
			mAttachmentAdapter.notifyDataSetChanged();
		}
	}	

	public void addAttachments(Attachment[] newAttachments) {
		for (Attachment attachment : newAttachments) {
			File file = new File(attachment.getLocalFilePath());
			mAttachmentFiles.add(file);
		}
		mAttachments.addAll(Arrays.asList(newAttachments));
		mAttachmentAdapter.notifyDataSetChanged();
	}

	/**
	 * Does not refresh the adapter; call updateAttachmentView afterwards.
	 */
	public void addAttachment(Attachment newAttachment) {
		File file = new File(newAttachment.getLocalFilePath());
		mAttachments.add(newAttachment);
		mAttachmentFiles.add(file);
	}

	public void updateAttachmentView() {
		mAttachmentAdapter.notifyDataSetChanged();
	}

	/**
	 * Sums the current on-disk lengths of the listed files; a missing file counts as 0.
	 */
	public long getAttachmentsTotalSize() {
		long allAttachmentsSize = 0;
		for (File file : mAttachmentFiles) {
			allAttachmentsSize += file.length();
		}
		return allAttachmentsSize;
	}

	/**
	 * Returns the first attachment whose non-empty local path equals localPath, or null.
	 */
	public Attachment matchAttachment(String localPath) {
		for (Attachment attachment : mAttachments) {
			if (!TextUtils.isEmpty(attachment.getLocalFilePath())
					&& attachment.getLocalFilePath().equals(localPath)) {
				return attachment;
			}
		}
		return null;
	}

	public boolean hasAttachments() {
		return mAttachments.size() > 0;
	}

	/**
	 * Removes only from the Attachment list and does not refresh the adapter.
	 */
	public void removeAttachment(Attachment selectedAttachment) {
		mAttachments.remove(selectedAttachment);
	}

	public void removeAllAttachments() {
		mAttachmentFiles.clear();
		mAttachments.clear();
		mAttachmentAdapter.notifyDataSetChanged();
	}

}
