/*
 * Callbacks for an IMAP idle session: new mail is available, or the folder is ready.
 */
package com.solnerio.service.listener;

import com.sun.mail.imap.IMAPFolder;

public abstract class IdleEventListener {

	public abstract void onNewMessageAvailable();

	public abstract void onFolderReady(IMAPFolder folder);

}
