/*
 * Receives a batch of fetched message infos in one call, or an exception.
 */
package com.solnerio.listener;

import com.solnerio.model.MailMessageInfo;

import java.util.ArrayList;

public abstract class OnMessageFetchedListener {

    public abstract void onMessageBulkFetched(final ArrayList<MailMessageInfo> results);

    public abstract void onFailed(Exception e);
}
