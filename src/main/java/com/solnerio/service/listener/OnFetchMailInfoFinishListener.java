/*
 * Reports a folder-info fetch: folder ids found, an error, or none.
 */
package com.solnerio.service.listener;

public abstract class OnFetchMailInfoFinishListener {

	public abstract void onInfoFetched(Object[] folderIds);

	public abstract void onError(Exception ex);

	public abstract void onNoInfoFetched();

}
