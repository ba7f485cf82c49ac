/*
 * Loads messages by id from the database on a background AsyncTask and hands the list to a
 * listener on the UI thread. Each load overload ends up in load(long[], boolean); isSynced true,
 * the default, reads stored messages, and false reads pending-to-send ones. The listener gets
 * onPreMessageLoad before the work starts and then onMessageLoad with the results in the same
 * order as the ids.
 */
package com.solnerio.helper;

import android.content.Context;
import android.os.AsyncTask;

import com.solnerio.database.DataSource;
import com.solnerio.model.Account;
import com.solnerio.model.SolnerioMessage;

import java.util.ArrayList;
import java.util.List;

public class MessageLoader {
	private final static String TAG = MessageLoader.class.getName();

	private Context mContext;
	private Account mAccount;
	/**
	 * May be null; each callback checks it before calling.
	 */
	private MessageLoaderListener mListener;

	public MessageLoader(Context context, Account account, MessageLoaderListener listener) {
		super();
		this.mContext = context;
		this.mAccount = account;
		
		this.mListener = listener;
	}

	public void load(long mid) {
		this.load(new long[] { mid }, true);
	}

	public void load(long[] mids) {
		this.load(mids, true);
	}

	public void load(long mid, boolean isSynced) {
		this.load(new long[] { mid }, isSynced);
	}

	public void load(long[] mids, final boolean isSynced) {
		AsyncTask<Long, Void, List<SolnerioMessage>> messageLoadTask = new AsyncTask<Long, Void, List<SolnerioMessage>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (mListener != null)
					mListener.onPreMessageLoad();
			}

			@Override
			protected List<SolnerioMessage> doInBackground(Long... params) {
				List<SolnerioMessage> messages = new ArrayList<SolnerioMessage>();
				// A new DataSource is built for each task from the stored context.
				DataSource ds = new DataSource(mContext);
				long[] mids = org.apache.commons.lang3.ArrayUtils.toPrimitive(params);
				for (int i = 0; i < mids.length; i++) {
					// Adds one entry per id, in order, and adds whatever the lookup returns.
					messages.add(isSynced ? ds.getMessageByMessageId(mids[i]) : ds.getPendingToSendMessage(mids[i]));
				}
				return messages;
			}

			@Override
			protected void onPostExecute(List<SolnerioMessage> messages) {
				if (mListener != null)
					mListener.onMessageLoad(messages);
			}
		};
		// The ids are boxed because AsyncTask takes object parameters, and doInBackground unboxes
		// them again.
		messageLoadTask.execute(org.apache.commons.lang3.ArrayUtils.toObject(mids));
	}

	public interface MessageLoaderListener {
		public void onPreMessageLoad();

		public void onMessageLoad(List<SolnerioMessage> messages);
	}

}
