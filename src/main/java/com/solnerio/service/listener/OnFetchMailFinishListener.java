/*
 * Reports how a mail fetch ended for one account and source folder: messages with their UIDs and
 * folder ids, an error, or nothing fetched.
 */
package com.solnerio.service.listener;

import javax.mail.FolderClosedException;
import javax.mail.Message;
import com.solnerio.model.Account;

public abstract class OnFetchMailFinishListener {

	/**
	 * FolderClosedException is checked, so every caller must catch or declare it.
	 */
	public abstract void onMailFetched(Account account, String sourceFolder, Message[] messages, long[] uids,
			Object[] folderIds) throws FolderClosedException;

	public abstract void onError(Account account, String sourceFolder, Exception ex);

	public abstract void onNoMailFetched(Account account, String folderName);
}
