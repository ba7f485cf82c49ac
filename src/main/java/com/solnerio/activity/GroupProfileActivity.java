/*
 * Shows a profile screen for the other members of one mail thread, together with that thread's
 * attachments. onCreate loads the thread's members from DataSource and drops the active account's
 * own member. bindViews then builds one avatar view per remaining member. Tapping an avatar shows
 * that member's name and email and makes those two text views open a compose view addressed to
 * them. Attachments come from a CursorLoader whose selection and arguments are built by
 * getSelection and getWhereArgs, and the results are swapped into the adapter inherited from
 * BaseMediaActivity. memberWithoutMeList must be filled before bindViews runs, because bindViews
 * reads it directly.
 */
package com.solnerio.activity;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnerio.SolnerioApplication;
import com.solnerio.contentprovider.EmailContentProvider;
import com.solnerio.database.DataSource;
import com.solnerio.model.Account;
import com.solnerio.model.Member;
import com.solnerio.theme.Theme;
import com.solnerio.theme.ThemeManager;
import com.solnerio.util.ImageUtil;
import com.solnerio.util.LogUtil;
import com.solnerio.util.TextUtil;
import com.solnerio.util.SolnerioUtil;
import com.wemail.R;

import java.util.ArrayList;
import java.util.Set;
import com.solnerio.constant.AppConst;

public class GroupProfileActivity extends BaseMediaActivity {

	// ---------------------------------------------------------------
	// MEMBERS
	// ---------------------------------------------------------------
	private static final String TAG = "GroupProfileActivity";
	DataSource ds;
	Account account;
	Member me;
	ArrayList<Member> memberWithoutMeList;
	LinearLayout avatarContainer;
	private int AVATAR_WIDTH;
	private int AVATAR_HEIGHT;
	private int AVATAR_FONT_SIZE;
	String threadMatcher;
	long thread_id;
	long group_id;
	TextView tvName, tvEmail;

	// ---------------------------------------------------------------
	// LIFECYCLE
	// ---------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_profile_activity);
		ds = new DataSource(this);
		account = SolnerioApplication.getInstance().getActiveAccount();
		me = new Member(account.getDisplayName(), account.getEmail());
		Resources res = getResources();
		AVATAR_WIDTH = res
				.getDimensionPixelSize(R.dimen.profile_avatar_width);
		AVATAR_HEIGHT = res
				.getDimensionPixelSize(R.dimen.profile_avatar_height);
		// The font size is 64.8% of the avatar width, truncated; for example, a width of 100 px
		// gives (int) 64.8 = 64.
		AVATAR_FONT_SIZE = (int) (AVATAR_WIDTH * AppConst.AVATAR_WIDTH_TO_FONT_SIZE_RATIO);

		Intent intent = getIntent();
		if (intent != null && intent.getExtras() != null) {
			threadMatcher = intent
					.getStringExtra("com.solnerio.extra.string.matcher");
			// thread_id and group_id default to -1 when their extras are absent.
			thread_id = intent.getLongExtra("com.solnerio.extra.long.thread_id",
					-1);
			group_id = intent
					.getLongExtra("com.solnerio.extra.long.group_id", -1);

			Set<Member> memberSet = ds.getThreadMembers(thread_id);
			// This removal only drops the thread member that equals this freshly built Member
			// under Member.equals.
			memberSet.remove(me); // remove me from the list of people to speak to.
			memberWithoutMeList = new ArrayList<Member>(memberSet);
		}

		bindViews();
		initActionBar();
		initAttachments();
		initCompose();
		
		// Compose state is restored after initCompose, so the compose views it fills already
		// exist.
		if(savedInstanceState != null) {
			restoreComposeState(savedInstanceState);
		}
		// Loader id 0 uses this activity as its callbacks, which leads to onCreateLoader building
		// the attachment query.
		getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveComposeState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			// Home behaves like the back button, and the item is still passed to super afterwards.
			super.onBackPressed();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	// ---------------------------------------------------------------
	// PRIVATE METHODS
	// ---------------------------------------------------------------

	private void bindViews() {
		Theme theme = ThemeManager.getCurrentTheme(GroupProfileActivity.this);
		View bgElement = findViewById(R.id.root_view);
		bgElement.setBackgroundColor(theme.getBackgroundColor());
		final View infoGroup = findViewById(R.id.info_group);
		int top = infoGroup.getPaddingTop();
		int bottom = infoGroup.getPaddingBottom();
		infoGroup.setBackgroundResource(theme.getProfileTopBackground());
		// The saved top and bottom padding are reapplied because setting a background resource can
		// replace the view's padding; the horizontal padding is forced to zero.
		infoGroup.setPadding(0, top, 0, bottom);

		tvName = (TextView) findViewById(R.id.name);
		tvEmail = (TextView) findViewById(R.id.email);
		tvName.setTextColor(theme.getHeaderTextColor());

		avatarContainer = (LinearLayout) findViewById(R.id.avatar_container);
		View avatarRadioButton;
		Member member;
		LogUtil.e(TAG, "memberWithoutMeList.size()"
				+ memberWithoutMeList.size());
		for (int i = 0; i < memberWithoutMeList.size(); i++) {
			member = memberWithoutMeList.get(i);
			avatarRadioButton = getInflater().inflate(
					R.layout.avatar_radio_button, avatarContainer, false);
			// The position i is captured so that the click listener reads memberWithoutMeList at
			// the same index; the child order matches the list order.
			setupAvatarRadioView(avatarRadioButton, member, i);
			avatarContainer.addView(avatarRadioButton);
		}
		// All indicators start hidden, then a simulated click on the first avatar fills the header
		// with the first member, when at least one avatar has been added.
		clearAllIndicator();
		if (avatarContainer.getChildCount() > 0) {
			setSelected(0);
		}

		TextUtil.setRobotoRegular((TextView) findViewById(R.id.no_attachments_text));
	}

	private void setSelected(int pos) {
		// performClick runs the avatar's listener, exactly as a user tap would.
		avatarContainer.getChildAt(pos).performClick();
	}

	private void clearAllIndicator() {
		for (int i = 0; i < avatarContainer.getChildCount(); ++i) {
			View indicator = avatarContainer.getChildAt(i)
					.findViewById(R.id.indicator);
			indicator.setVisibility(View.INVISIBLE);
		}
	}

	private void setupAvatarRadioView(final View radioView, Member member,
			final int index) {
		radioView.setClickable(true);
		radioView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The other avatars' indicators are hidden before this one's is shown, so at most
				// one indicator is visible.
				clearAllIndicator();
				tvName.setText(memberWithoutMeList.get(index).getName());
				tvEmail.setText(memberWithoutMeList.get(index).getEmail());
				ImageView indicator = (ImageView) radioView
						.findViewById(R.id.indicator);
				indicator.setVisibility(View.VISIBLE);
				// The listeners are set again on every avatar tap, replacing the earlier ones,
				// although they read the text views when clicked in any case.
				setOnClickCompose(tvName, tvEmail);
			}
		});

		ImageView ivAvatar = (ImageView) radioView.findViewById(R.id.avatar);
		Bitmap avatar = SolnerioUtil.getAvatarBitmap(this, member, AVATAR_WIDTH,
				AVATAR_HEIGHT, AVATAR_FONT_SIZE, true);
		ivAvatar.setImageBitmap(avatar);
	}

	private void setOnClickCompose(final TextView name, final TextView email) {
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Compose opens only when both the name and the email text are non-empty, using
				// whatever the header currently shows.
				if (!TextUtils.isEmpty(name.getText())
						&& !TextUtils.isEmpty(email.getText())) {
					Member member = new Member(name.getText().toString(), email
							.getText().toString());
					showCompose(account.getEmail(), member, true);
				}
			}
		};
		name.setOnClickListener(listener);
		email.setOnClickListener(listener);
	}
	
	
	@Override
	public void initActionBar() {
		super.initActionBar();
		showAllMenuItem();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		ThemeManager.applyActionBarBackground(this, getSupportActionBar());
		// On API 21 and above, the status bar color is derived by ImageUtil from the theme's
		// primary color.
		if (Build.VERSION.SDK_INT >= 21) {
			int primaryColorId = ThemeManager.getPrimaryColorRes(this);
			int color = getResources().getColor(primaryColorId);
			getWindow().setStatusBarColor(ImageUtil.getStatusBarColor(color));
		}
	}
	
	@Deprecated
	@Override
	protected void goToAttachmentViewer(int position) {
	}

	@Override
	protected boolean isShowSender() {
		// Returning true tells the base class to show the sender.
		return true;
	}

	@Override
	protected void updateComposeLayout() {
	}

	private LayoutInflater getInflater() {
		return (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	protected void onSend() {
	}
	
	@Override
	protected void onComposeFinish() {
		// The action bar is set up again once compose finishes, so the menu items and home-as-up
		// come back.
		initActionBar();
	}
	
	@Override
	protected String getSelection(int filterType, boolean isMailBox) {
		String selection;
		// With filterType 0 there is no doc_type condition; otherwise doc_type takes the second
		// placeholder. The placeholder order must match getWhereArgs.
		if(filterType == 0) {
			selection = "table_message.account = ? AND vendor_specific_thread_id = ? AND (send_from LIKE ? OR file_name LIKE ?)";
		} else {
			selection = "table_message.account = ? AND doc_type = ? AND vendor_specific_thread_id = ? AND (send_from LIKE ? OR file_name LIKE ?)";
		}
		if(isMailBox) {
			// Mailbox queries leave out attachments whose file name starts with the voice-file
			// prefix.
			selection += " AND file_name NOT LIKE 'WeMail-VoiceFile%'";
		}
		String allMailLabelCriteria = DataSource
				.getAllMailLabelCriteria(account.getProvider());
		if (!TextUtils.isEmpty(allMailLabelCriteria)) {
			// Provider-specific label criteria are appended only when DataSource returns a
			// non-empty string.
			selection += " AND " + allMailLabelCriteria;
		}
		return selection;
	}
	
	@Override
	protected String[] getWhereArgs(int filterType) {
		// The keyword is wrapped for a substring LIKE, so "pdf" becomes "%pdf%", and it is matched
		// against both send_from and file_name.
		String likeKeyword = "%" + mKeyword + "%";
		if(filterType == 0) {
			return new String[] { account.getEmail(), threadMatcher, likeKeyword, likeKeyword };
		}
		else {
			// The doc_type value bound here is mFilterType, converted to a string, while the
			// branch itself is chosen by the filterType parameter.
			return new String[] { account.getEmail(), String.valueOf(mFilterType), threadMatcher, likeKeyword, likeKeyword };
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		LogUtil.e("GroupProfileActivity", "onCreateLoader");
		// The query always passes isMailBox true, so voice files are excluded, and results are
		// sorted newest first by time.
		return new CursorLoader(this, EmailContentProvider.ATTACHMENTS_WITH_MESSAGE_URI, null, getSelection(mFilterType, true), getWhereArgs(mFilterType), "time DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		LogUtil.e("GroupProfileActivity", "onLoadFinished");
		// The loader keeps ownership of the cursor; the adapter only swaps it in.
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Swapping in null drops the adapter's reference before the loader releases the cursor.
		mAdapter.swapCursor(null);
	}
}
