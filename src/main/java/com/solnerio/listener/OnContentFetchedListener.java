/*
 * Callbacks for fetching one message's content by uid: content, an OK reply without content, or
 * failure.
 */
package com.solnerio.listener;

import com.solnerio.model.PartResult;

public abstract class OnContentFetchedListener {

    public abstract void onResponseOkButNoContent(long uid);
    public abstract void onContentFetched(long uid, PartResult contentResult);
    public abstract void onFailed(Exception e);

}
