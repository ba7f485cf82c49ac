/*
 * Callbacks for fetching older mail in bulk: each batch of message info arrives with totalFetched
 * and returns an int, while the error and empty callbacks carry totalCount.
 */
package com.solnerio.service.listener;

import com.solnerio.model.MailMessageInfo;

import java.util.ArrayList;

public abstract class OnFetchOldMailFinishListener {

	public abstract int onMessageBulkFetched(String accountEmail, String folderName, int totalFetched,
			ArrayList<MailMessageInfo> msgInfoList);

	public abstract void onError(String account, String sourceFolder, Exception ex, int totalCount);

	public abstract void onNoMailFetched(String account, String folderName, int totalCount);
}
