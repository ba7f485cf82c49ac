/*
 * Lists attachments of the account that is active when the screen opens, loaded by a CursorLoader
 * from EmailContentProvider and passed to the adapter held by BaseMediaActivity. The base class
 * keeps the filter type and search keyword; this subclass turns them into a selection and
 * arguments whose placeholders must match. Tapping an item opens AttachmentViewerActivity at that
 * position.
 */
package com.solnerio.activity;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.view.MenuItem;
import android.widget.TextView;

import com.solnerio.SolnerioApplication;
import com.solnerio.contentprovider.EmailContentProvider;
import com.solnerio.model.Account;
import com.solnerio.util.TextUtil;
import com.wemail.R;

/**
 * This class displays a list of the active account's attachments
 */
public class MediaActivity  extends BaseMediaActivity implements LoaderManager.LoaderCallbacks<Cursor>{
	
	/**
	 * Read once in onCreate, before initLoader, because getWhereArgs needs its email for the first
	 * query.
	 */
	Account account;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_activity);
		
		bindViews();
		account = SolnerioApplication.getInstance().getActiveAccount();
		
		initActionBar();
		initAttachments();
		initCompose();

		getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Respond to the action bar's Up/Home button
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			// If the parent is not in this task, a back stack is built for it; otherwise the
			// existing parent is resumed. Either way the slide animation follows.
			if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
				TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
			} else {
				NavUtils.navigateUpTo(this, upIntent);
			}
			overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void bindViews() {
		TextView noAttachmentsText = (TextView) findViewById(R.id.no_attachments_text);
		TextUtil.setRobotoRegular(noAttachmentsText);
	}
	
	@Override
	public void initActionBar() {
		super.initActionBar();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
	}
	
	@Override
	protected boolean isShowSender() {
		return true;
	}
	
	@Override
	protected void updateComposeLayout() {
	}

	@Override
	protected void goToAttachmentViewer(int pos) {
		Intent intent = new Intent(MediaActivity.this, AttachmentViewerActivity.class);
		intent.putExtra("com.solnerio.extra.long.position", pos);
		startActivity(intent);
	}
	
	@Override
	protected void onSend() {
	}
	

	@Override
	protected void onComposeFinish() {
	}
	
	/**
	 * filterType 0 adds no doc_type test, giving 3 placeholders; any other value adds doc_type =
	 * ?, giving 4, matching getWhereArgs. The voice-file exclusion is a literal pattern and takes
	 * no argument.
	 */
	@Override
	protected String getSelection(int filterType, boolean isNotVoiceFile) {
		String selection = null;
		if (filterType == 0) {
			selection = "table_message.account = ? AND (send_from LIKE ? OR file_name LIKE ?)";
			
		} else {
			selection = "table_message.account = ? AND doc_type = ? AND (send_from LIKE ? OR file_name LIKE ?)";
		}
		
		if (isNotVoiceFile)
			selection += " AND file_name NOT LIKE 'WeMail-VoiceFile%'";
		
		return selection;
	}
	
	@Override
	protected String[] getWhereArgs(int filterType) {
		// Wrapping the keyword makes LIKE match a substring of the sender or file name: "inv"
		// becomes "%inv%".
		String keyword = "%" + mKeyword + "%";

		String[] whereArgs = null;
		if (filterType == 0) {
			
			whereArgs = new String[] {account.getEmail(), keyword, keyword};
			
		} else {
			
			// filterType is passed as text for the doc_type placeholder.
			whereArgs = new String[] {account.getEmail(), String.valueOf(filterType), keyword, keyword};
			
		}

		return whereArgs;
	}
	

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// This screen always excludes voice files.
		String selection = getSelection(mFilterType, true);
		String[] selectionArgs = getWhereArgs(mFilterType);
		// Results come newest first by time.
		return new CursorLoader(this,
				EmailContentProvider.ATTACHMENTS_WITH_MESSAGE_URI, null, selection,
				selectionArgs, "time DESC");
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The loader owns the cursor; swapping in null on reset stops the adapter from using a
		// cursor the loader is about to close.
		mAdapter.swapCursor(cursor);
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}

}
