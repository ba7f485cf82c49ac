/*
 * Base for renderers that create and fill list rows for one kind of message. Subclasses implement
 * inflate to create a row and getView to bind a message to it. They read the activity, cache,
 * current member and account through the data provider given at construction.
 */
package com.solnerio.activity.messagelist.renderer;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.solnerio.activity.messagelist.MessageListCache;
import com.solnerio.activity.messagelist.MessageListDataProvider;
import com.solnerio.model.Account;
import com.solnerio.model.Member;
import com.solnerio.model.SolnerioMessage;

public abstract class BaseMessageViewRenderer {

	private MessageListDataProvider mDataProvider;
	private Handler mHandler;

	public BaseMessageViewRenderer(MessageListDataProvider dataProvider) {
		mDataProvider = dataProvider;
		// The no-argument Handler binds to the looper of the constructing thread, so posted work
		// runs on that thread.
		mHandler = new Handler();
	}

	public abstract View inflate(Context context);

	public abstract View getView(View convertView, SolnerioMessage message, int position);

	protected Activity getActivity() {
		return mDataProvider.getActivity();
	}

	protected MessageListCache getCache() {
		return mDataProvider.getCache();
	}

	protected Member getMemberMe() {
		return mDataProvider.getMemberMe();
	}

	protected Account getAccount() {
		return mDataProvider.getAccount();
	}

	protected Handler getHandler() {
		return mHandler;
	}
}
