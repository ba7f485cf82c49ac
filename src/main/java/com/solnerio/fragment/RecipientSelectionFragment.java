/*
 * Lets the user build a message's To, Cc and Bcc recipient lists, subject and sending account, and
 * hands them back to the calling activity as a result intent. A contact list is loaded in the
 * background for the active account and shown under a header of three chip fields. Tapping a
 * contact adds or removes its address in whichever field last gained focus. Edits in any field are
 * debounced, parsed off the UI thread and merged into one selected-address list that drives row
 * highlighting and the action-bar count. The three lists, the subject and the expanded/collapsed
 * header state survive a configuration change through the saved-instance bundle.
 */
package com.solnerio.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Rfc822Tokenizer;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerio.SolnerioApplication;
import com.solnerio.adapter.RecipientAdapter;
import com.solnerio.adapter.RecipientSelectionAdapter;
import com.solnerio.helper.AccountHelper;
import com.solnerio.theme.Theme;
import com.solnerio.theme.ThemeManager;
import com.solnerio.model.Account;
import com.solnerio.model.Member;
import com.solnerio.task.LoadContactListAsyncTask;
import com.solnerio.util.ImageUtil;
import com.solnerio.util.LogUtil;
import com.solnerio.util.TextUtil;
import com.solnerio.util.SolnerioUtil;
import com.solnerio.widget.WemailRecipientEditTextView;
import com.wemail.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class RecipientSelectionFragment extends BaseFragment implements View.OnClickListener,
		View.OnFocusChangeListener, View.OnTouchListener, AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener, WemailRecipientEditTextView.RecipientListener {

	/**
	 * The recipient keys are used both in the saved-instance bundle and in the result intent built
	 * by finishSelection, so callers read the result with the same keys.
	 */
	public static final String EXTRA_STRING_ARRAY_LIST_TO_MEMBERS = "to_members";

	public static final String EXTRA_STRING_ARRAY_LIST_CC_MEMBERS = "cc_members";

	public static final String EXTRA_STRING_ARRAY_LIST_BCC_MEMBERS = "bcc_members";

	public static final String EXTRA_STRING_SUBJECT = "subject";

	public static final String EXTRA_STRING_ACCOUNT = "com.solnerio.extra.string.account";

	public static final String EXTRA_BOOLEAN_IS_SHOW_MORE = "is_show_more";

	private static final Pattern EMAIL_REGULAR_EXPRESSION_PATTERN_PARTIAL_IGNORE_CASE = Pattern
			.compile("[_a-zA-Z0-9-+]+(\\.[_a-zA-Z0-9-+]+)*@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*(\\.[a-zA-Z]{2,})");

	public static final boolean CONFIG_ENABLE_CC_AND_BCC = true;

	public static final boolean CONFIG_MULTI_CHOICE = true;

	/**
	 * Milliseconds that UpdateRecipientsAsyncTask sleeps before parsing; a newer edit inside this
	 * window cancels the pending task.
	 */
	private static final int UPDATE_RECIPIENT_DELAY_THRESHOLD = 200;

	private static final int FREQUENT_CONTACT_MAX_COUNT = 5;
	private static final int FREQUENT_CONTACT_LATEST_MESSAGE_COUNT = 50;
	private static final int FREQUENT_CONTACT_MIN_MESSAGE_PER_CONTACT = 5;

	private String subject;

	private View header;

	private TextView tvSubjectText;

	/**
	 * Resolved once in init during onCreate, so they are ready before onCreateView builds the
	 * header that uses them.
	 */
	private int TEXT_COLOR_GREY;
	private int TEXT_COLOR_GREY_DARK;
	private int TEXT_COLOR_BLUE;
	private int TEXT_COLOR_WHITE;

	/**
	 * The same list instance is handed to the adapter in bindViews and is refilled in place by the
	 * loader task.
	 */
	private ArrayList<Member> contacts = new ArrayList<Member>();

	private ArrayList<Member> frequentContacts = new ArrayList<Member>();

	/**
	 * Set only when the loader finishes; onResume checks it to decide whether a load cancelled in
	 * onPause must be restarted.
	 */
	private boolean allContactsLoaded = false;

	private String account;

	private WemailRecipientEditTextView retTo;
	private WemailRecipientEditTextView retCc;
	private WemailRecipientEditTextView retBcc;
	private WemailRecipientEditTextView currentOnFocusEditText = retTo;
	private EditText etSubject;
	private StickyListHeadersListView contactListView;
	private View loadingIndicator;
	private TextView tvToText;
	private TextView tvCcText;
	private TextView tvBccText;
	private Spinner mSpFrom;
	private TextView mTvFrom;
	private TextView subtitle;
	/**
	 * Starts true so that bindViews' call to toggleMore flips it to false and collapses the header
	 * on a fresh start.
	 */
	private boolean mIsShowMore = true;
	/**
	 * Holds the expanded state read from the saved bundle; bindViews consumes it and resets it to
	 * false.
	 */
	private boolean prevIsShowMore = false;

	/**
	 * Concatenation of toEmails, ccEmails and bccEmails, rebuilt by updateRecipients; an address
	 * present in two fields appears twice and is counted twice.
	 */
	private ArrayList<String> selectedEmails = new ArrayList<String>();
	private ArrayList<String> toEmails = new ArrayList<String>();
	private ArrayList<String> ccEmails = new ArrayList<String>();
	private ArrayList<String> bccEmails = new ArrayList<String>();

	private RecipientSelectionAdapter adapter;

	RecipienSelectiontListAysncTask loadContactListTask;
	UpdateRecipientsAsyncTask updateRecipientTask;

	/**
	 * Debounces recipient edits: the text and view id are captured on the UI thread in the
	 * constructor, then doInBackground waits and parses off the UI thread.
	 */
	private class UpdateRecipientsAsyncTask extends AsyncTask<Void, Void, Boolean> {

		private String content;
		private int etId;
		private ArrayList<String> emails = new ArrayList<String>();

		public UpdateRecipientsAsyncTask(WemailRecipientEditTextView editText) {
			this.content = editText.getText().toString();
			this.etId = editText.getId();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// When updateRecipientsAsync cancels this task with cancel(true), the sleep is
				// interrupted and the method returns false; AsyncTask then skips onPostExecute for
				// a cancelled task, so only the last edit in a burst is applied.
				Thread.sleep(UPDATE_RECIPIENT_DELAY_THRESHOLD);
				// Fills the task's own emails list; a false result leaves the fragment's lists
				// unchanged.
				return SolnerioUtil.parseEmailAddressFromTextBoxes(content, emails);
			} catch (InterruptedException e) {
				LogUtil.printStackTrace(e);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				updateRecipients(etId, emails);
			}
		}
	}

	public RecipientSelectionFragment() {
	}

	public static RecipientSelectionFragment newInstance() {
		RecipientSelectionFragment fragment = new RecipientSelectionFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init runs before the state restore, and both run before onCreateView, so initHeader can
		// refill the fields from restored lists.
		init();
		if (savedInstanceState != null) {
			onRestoreInstanceState(savedInstanceState);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	private void init() {
		account = getBaseActivity().getMyAccountOrShowLogin().getEmail();
		Resources res = getResources();
		TEXT_COLOR_WHITE = res.getColor(R.color.white);
		TEXT_COLOR_GREY = res.getColor(R.color.compose_bubble_line_separator_color);
		TEXT_COLOR_GREY_DARK = res.getColor(R.color.compose_bubble_more_less_text_color);
		TEXT_COLOR_BLUE = res.getColor(R.color.unseen_indicator_bg);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.recipient_selection_fragment, container, false);
		bindViews(view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		setupActionBar();
		updateActionBar();
		// Reloads only when onPause cancelled the previous load before it completed; a finished
		// load is not repeated.
		if (loadContactListTask != null && loadContactListTask.isCancelled() && !allContactsLoaded) {
			initContactList();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (loadContactListTask != null) {
			// Cancelling hides the loading indicator through the loader's onCancelled and leaves
			// allContactsLoaded false, which onResume relies on.
			loadContactListTask.cancel(true);
		}
		if (updateRecipientTask != null) {
			boolean pending = updateRecipientTask.getStatus() != AsyncTask.Status.FINISHED
					&& !updateRecipientTask.isCancelled();
			updateRecipientTask.cancel(true);
			if (pending) {
				// Applies the edit that was still waiting, so the lists are current while paused.
				ArrayList<String> emails = new ArrayList<String>();
				if (SolnerioUtil.parseEmailAddressFromTextBoxes(updateRecipientTask.content, emails)) {
					updateRecipients(updateRecipientTask.etId, emails);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void setupActionBar() {
		ActionBar actionBar = getBaseActivity().getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_title);
		actionBar.getCustomView().setClickable(false);
		actionBar.setDisplayShowTitleEnabled(false);

		ThemeManager.applyActionBarBackground(getActivity(), actionBar);

		// Window.setStatusBarColor exists only from API level 21, so older devices keep their
		// default status bar.
		if (Build.VERSION.SDK_INT >= 21) {
			int colorId = ThemeManager.getPrimaryColorRes(getActivity());
			int color = getResources().getColor(colorId);
			getActivity().getWindow().setStatusBarColor(ImageUtil.getStatusBarColor(color));
		}

		TextView tvTitle = (TextView) actionBar.getCustomView().findViewById(R.id.acb_title);
		tvTitle.setSingleLine(true);
		TextUtil.setRobotoBold(tvTitle);
		tvTitle.setText(R.string.action_bar_title_compose_voice_mail);

		subtitle = (TextView) actionBar.getCustomView().findViewById(R.id.subtitle);
		subtitle.setSingleLine(true);
		TextUtil.setRobotoLight(subtitle);
		// Hidden until updateActionBar finds at least one selected address.
		subtitle.setVisibility(View.GONE);

		setHasOptionsMenu(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		saveComposeState(outState);
		super.onSaveInstanceState(outState);
	}

	private void onRestoreInstanceState(Bundle savedInstanceState) {
		restoreComposeState(savedInstanceState);
	}

	protected void saveComposeState(Bundle outState) {
		// Empty lists are not written, so restoreComposeState sees null for them and keeps the
		// field's initial empty list.
		if (toEmails != null && toEmails.size() > 0) {
			outState.putStringArrayList(EXTRA_STRING_ARRAY_LIST_TO_MEMBERS, toEmails);
		}
		if (ccEmails != null && ccEmails.size() > 0) {
			outState.putStringArrayList(EXTRA_STRING_ARRAY_LIST_CC_MEMBERS, ccEmails);
		}
		if (bccEmails != null && bccEmails.size() > 0) {
			outState.putStringArrayList(EXTRA_STRING_ARRAY_LIST_BCC_MEMBERS, bccEmails);
		}
		outState.putBoolean(EXTRA_BOOLEAN_IS_SHOW_MORE, mIsShowMore);
		outState.putString(EXTRA_STRING_SUBJECT, etSubject.getText().toString());
	}

	/**
	 * Each value replaces the field only when present and non-empty, so every list stays non-null
	 * and a blank saved subject falls back to the generated default in initHeader.
	 */
	protected void restoreComposeState(Bundle savedInstanceState) {
		ArrayList<String> toEmails = savedInstanceState.getStringArrayList(EXTRA_STRING_ARRAY_LIST_TO_MEMBERS);
		if (toEmails != null && toEmails.size() != 0)
			this.toEmails = toEmails;

		ArrayList<String> ccEmails = savedInstanceState.getStringArrayList(EXTRA_STRING_ARRAY_LIST_CC_MEMBERS);
		if (ccEmails != null && ccEmails.size() != 0)
			this.ccEmails = ccEmails;

		ArrayList<String> bccEmails = savedInstanceState.getStringArrayList(EXTRA_STRING_ARRAY_LIST_BCC_MEMBERS);
		if (bccEmails != null && bccEmails.size() != 0)
			this.bccEmails = bccEmails;

		String subject = savedInstanceState.getString(EXTRA_STRING_SUBJECT);
		if (!TextUtils.isEmpty(subject))
			this.subject = subject;

		// Feeds bindViews, which leaves the header expanded instead of collapsing it when this is
		// true.
		prevIsShowMore = savedInstanceState.getBoolean(EXTRA_BOOLEAN_IS_SHOW_MORE, false);
	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public void showActivityTitle() {

	}

	@Override
	public boolean isInActionMode() {
		return false;
	}

	@Override
	public ActionMode getActionMode() {
		return null;
	}

	private MenuItem doneMenuItem;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.recipient_selection_actions, menu);
		doneMenuItem = menu.findItem(R.id.action_done);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// finish recipient selection;
			getActivity().finish();
			break;
		case R.id.action_done:
			// finish recipient selection and return
			finishSelection();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Loads contacts for the given accounts with frequent and device contacts both enabled, then
	 * copies the results into the fragment's shared lists on the UI thread.
	 */
	public class RecipienSelectiontListAysncTask extends LoadContactListAsyncTask {

		protected static final int FREQUENT_CONTACT_MAX_COUNT = 5;
		protected static final int FREQUENT_CONTACT_LATEST_MESSAGE_COUNT = 50;
		protected static final int FREQUENT_CONTACT_MIN_MESSAGE_PER_CONTACT = 5;

		public RecipienSelectiontListAysncTask(Context context, String[] accounts) {
			super(context, accounts);
			setAvatarConfigs(RecipientSelectionAdapter.AVATAR_WIDTH, RecipientSelectionAdapter.AVATAR_FONT_SIZE);
		}

		@Override
		protected boolean needToUpdateFrequentContacts() {
			return true;
		}

		@Override
		protected boolean needToUpdateDeviceContacts() {
			return true;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (loadingIndicator != null) {
				loadingIndicator.setVisibility(View.GONE);
			}
		}

		@Override
		protected void onPostExecute(final Void v) {
			// Cleared and refilled rather than reassigned because the adapter was built with this
			// same list instance.
			contacts.clear();
			contacts.addAll(this.contactList);
			// the task's own frequent contacts map shadows the fragment's list here
			if (frequentContacts != null && frequentContacts.size() > 0) {
				RecipientSelectionFragment.this.frequentContacts.clear();
				RecipientSelectionFragment.this.frequentContacts.addAll(this.frequentContacts.values());
			}
			// Marks the load done so onResume will not start another one.
			allContactsLoaded = true;
			loadingIndicator.setVisibility(View.GONE);
			if (adapter != null) {
				// Sorting happens before the frequent contacts are passed in and before the change
				// notification, so the list redraws once with the final order.
				adapter.sortList();
				adapter.setFrequentContacts(RecipientSelectionFragment.this.frequentContacts);
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void bindViews(View view) {
		header = view.findViewById(R.id.header);
		initHeader();

		// On a fresh start prevIsShowMore is false, so toggleMore runs and collapses the header;
		// after a restore that saved the expanded state the toggle is skipped and the header stays
		// expanded.
		if (mIsShowMore) {
			if (prevIsShowMore) {
				prevIsShowMore = false;
			} else {
				toggleMore();
			}
		}

		// initHeader must run before these lookups and before toggleMore, since toggleMore reads
		// retCc and retBcc to decide which groups stay visible.
		mTvFrom = (TextView) header.findViewById(R.id.from_text);
		mSpFrom = (Spinner) header.findViewById(R.id.from_spinner);
		initAccounts();

		loadingIndicator = view.findViewById(R.id.loading_indicator);

		contactListView = (StickyListHeadersListView) view.findViewById(R.id.contact_list);

		// The adapter receives the fragment's contacts and selectedEmails instances, which later
		// code refills in place.
		adapter = new RecipientSelectionAdapter(getActivity(), contacts, selectedEmails);
		initContactList();

		contactListView.setOnScrollListener(this);
		contactListView.setOnItemClickListener(this);
		contactListView.setAdapter(adapter);
	}

	private void initContactList() {
		if (loadingIndicator != null) {
			loadingIndicator.setVisibility(View.VISIBLE);
		}
		// Only the fragment's own account, taken from the activity in init, is used for loading
		// contacts.
		String[] accounts = new String[] { account };
		loadContactListTask = new RecipienSelectiontListAysncTask(getActivity(), accounts);
		loadContactListTask.execute();
	}

	private void initHeader() {

		retTo = (WemailRecipientEditTextView) header.findViewById(R.id.contact_to);
		retCc = (WemailRecipientEditTextView) header.findViewById(R.id.contact_cc);
		retBcc = (WemailRecipientEditTextView) header.findViewById(R.id.contact_bcc);
		etSubject = (EditText) header.findViewById(R.id.subject);
		// Starts with To as the target for contact taps, matching the requestFocus on To below.
		currentOnFocusEditText = retTo;

		etSubject.addTextChangedListener(new TextWatcher() {

			// Tracks whether the last edit grew the text by exactly one character; for example
			// typing at position 5 gives beforeTextChanged(start 5, count 0) and
			// onTextChanged(count 1), so 1 - 0 = 1 and the inserted character sits at index 5 + 0
			// = 5.
			boolean singleKeyStroke = false;
			int changeStart = 0;
			int preCount = 0;

			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {
				if ((count - preCount) == 1) {
					singleKeyStroke = true;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {
				singleKeyStroke = false;
				changeStart = start;
				preCount = count;
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (singleKeyStroke) {
					int index = changeStart + preCount;
					// drop a newline typed into the subject field
					if (s.length() > index && s.charAt(index) == '\n') {
						etSubject.setText(s.delete(index, index + 1));
					}
				}
			}
		});

		// One tokenizer and one suggestion adapter are shared by all three recipient fields.
		Rfc822Tokenizer recipientTokenizer = new Rfc822Tokenizer();
		RecipientAdapter adapter = new RecipientAdapter(getActivity());

		retTo.setTokenizer(recipientTokenizer);
		retCc.setTokenizer(recipientTokenizer);
		retBcc.setTokenizer(recipientTokenizer);

		retTo.setAdapter(adapter);
		retCc.setAdapter(adapter);
		retBcc.setAdapter(adapter);

		header.findViewById(R.id.more_btn_wrapper).setOnClickListener(this);
		header.findViewById(R.id.contact_more_btn).setOnClickListener(this);

		tvToText = (TextView) header.findViewById(R.id.to_text);
		tvCcText = (TextView) header.findViewById(R.id.cc_text);
		tvBccText = (TextView) header.findViewById(R.id.bcc_text);
		tvSubjectText = (TextView) header.findViewById(R.id.subject_text);

		TextUtil.setRobotoMedium(tvToText);
		TextUtil.setRobotoMedium(tvCcText);
		TextUtil.setRobotoMedium(tvBccText);

		// The focus listener is attached only on first touch, so this initial focus never reaches
		// onFocusChange and the label colours are set directly here.
		retTo.requestFocus();
		if (retTo.hasFocus()) {
			tvToText.setTextColor(TEXT_COLOR_BLUE);
			tvSubjectText.setHintTextColor(TEXT_COLOR_GREY);
		}

		if (retCc.hasFocus()) {
			tvCcText.setTextColor(TEXT_COLOR_BLUE);
			tvSubjectText.setHintTextColor(TEXT_COLOR_GREY);
		}

		if (retBcc.hasFocus()) {
			tvBccText.setTextColor(TEXT_COLOR_BLUE);
			tvSubjectText.setHintTextColor(TEXT_COLOR_GREY);
		}

		retTo.setOnTouchListener(this);
		retCc.setOnTouchListener(this);
		retBcc.setOnTouchListener(this);

		retTo.setListener(this);
		retCc.setListener(this);
		retBcc.setListener(this);

		// Refills each field from restored addresses by clearing it and appending every address in
		// order.
		if (retTo != null && toEmails != null && toEmails.size() > 0) {
			retTo.setText("");
			for (String string : toEmails) {
				retTo.append(string);
			}
		}

		if (retCc != null && ccEmails != null && ccEmails.size() > 0) {
			retCc.setText("");
			for (String string : ccEmails) {
				retCc.append(string);
			}
		}

		if (retBcc != null && bccEmails != null && bccEmails.size() > 0) {
			retBcc.setText("");
			for (String string : bccEmails) {
				retBcc.append(string);
			}
		}

		if (!TextUtils.isEmpty(subject)) {
			etSubject.setText(subject);
		} else {
			// With no saved subject, a default is built from a string resource, " - " and the
			// current time in the "yyyy-MM-dd HH:mm" pattern, and stored in subject as well.
			subject = getActivity().getString(R.string.voice_message_default_subject) + " - "
					+ new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
			etSubject.setText(subject);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.more_btn_wrapper:
		case R.id.contact_more_btn:
			toggleMore();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Attaches the focus listener lazily on a recipient field's first touch; returning false
		// lets the touch continue to the field's normal handling.
		switch (v.getId()) {
		case R.id.contact_to:
		case R.id.contact_cc:
		case R.id.contact_bcc:
			v.setOnFocusChangeListener(this);
			break;
		case R.id.subject:
			break;
		}
		return false;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
		case R.id.contact_to:
			if (hasFocus) {
				currentOnFocusEditText = retTo;
				tvToText.setTextColor(TEXT_COLOR_BLUE);
			} else {
				tvToText.setTextColor(TEXT_COLOR_GREY_DARK);
			}
			break;
		case R.id.contact_cc:
			// Gaining focus on Cc or Bcc also greys the To label, because To keeps its initial
			// blue label and, if To was never touched, it has no focus listener to grey it on
			// losing focus.
			if (hasFocus) {
				currentOnFocusEditText = retCc;
				tvCcText.setTextColor(TEXT_COLOR_BLUE);
				tvToText.setTextColor(TEXT_COLOR_GREY_DARK);
			} else {
				tvCcText.setTextColor(TEXT_COLOR_GREY_DARK);
			}
			break;
		case R.id.contact_bcc:
			if (hasFocus) {
				currentOnFocusEditText = retBcc;
				tvBccText.setTextColor(TEXT_COLOR_BLUE);
				tvToText.setTextColor(TEXT_COLOR_GREY_DARK);
			} else {
				tvBccText.setTextColor(TEXT_COLOR_GREY_DARK);
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter item is assumed to be a Member; its address is reduced to the first match of
		// the address pattern, and a toast is shown with no change when nothing matches.
		Object tag = adapter.getItem(position);
		String email = ((Member) tag).getEmail();
		final Matcher matcher = EMAIL_REGULAR_EXPRESSION_PATTERN_PARTIAL_IGNORE_CASE.matcher(email);
		if (matcher.find()) {
			email = matcher.group();
		} else {
			Toast.makeText(getActivity(), R.string.invalid_email_address, Toast.LENGTH_SHORT).show();
			return;
		}

		Object holderTag = view.getTag();
		// Flips the row's cover image at once so the tap shows without waiting for the debounced
		// recipient update to refresh the list.
		if (holderTag != null && holderTag instanceof RecipientSelectionAdapter.ViewHolder) {
			if (((RecipientSelectionAdapter.ViewHolder) holderTag).coverImageView.getVisibility() == View.VISIBLE) {
				((RecipientSelectionAdapter.ViewHolder) holderTag).coverImageView.setVisibility(View.GONE);
			} else {
				((RecipientSelectionAdapter.ViewHolder) holderTag).coverImageView.setVisibility(View.VISIBLE);
			}
		}
		WemailRecipientEditTextView et = getCurrentOnFocusEditText();
		// A tap toggles: if the focused field's text already contains the address its chip is
		// removed, otherwise the address is appended; either change comes back through
		// onRecipientsUpdated.
		if (containsAddress(et.getText().toString(), email)) {
			et.removeEmailChip(email);
		} else {
			et.append(email);
		}
	}

	private static boolean containsAddress(String text, String email) {
		return Pattern.compile("(?<![_a-zA-Z0-9+.-])" + Pattern.quote(email) + "(?![_a-zA-Z0-9+-]|\\.[a-zA-Z0-9])")
				.matcher(text).find();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Hides the soft keyboard once scrolling settles, using the window token of the field that
		// currently receives contact taps.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentOnFocusEditText().getWindowToken(), 0);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	private void initAccounts() {
		final Theme theme = ThemeManager.getDefaultTheme();
		final Account[] accounts = AccountHelper.getAccounts(getActivity());
		// Spinner of all accounts from AccountHelper; dropdown rows get a themed background, an
		// avatar and the account's toString text.
		ArrayAdapter<Account> adapter = new ArrayAdapter<Account>(getActivity(),
				theme.getSpinnerItemComposeBubbleLayout(), accounts) {
			@Override
			public View getDropDownView(final int position, View convertView, final ViewGroup parent) {
				View v = convertView;
				// The row background is set only when a row is inflated; text colour, avatar and
				// label are set on every call because a recycled row still shows its previous
				// account.
				if (v == null) {
					final LayoutInflater inflater = LayoutInflater.from(getActivity());
					v = inflater.inflate(R.layout.spinner_dropdown_item_compose_bubble, parent, false);
					v.findViewById(R.id.account_row).setBackgroundResource(theme.getFromSpinnerRowBackground());
				}
				final TextView tv = (TextView) v.findViewById(android.R.id.text1);

				tv.setTextColor(theme.getHeaderTextColor());
				tv.setBackgroundResource(theme.getFromSpinnerRowBackground());

				ImageView ivAvatar = (ImageView) v.findViewById(R.id.avatar);
				Account account = getItem(position);

				ivAvatar.setImageDrawable(SolnerioUtil.getActionBarAvatarDrawable(getContext(),
						new Member(account.getDisplayName(), account.getEmail())));

				tv.setText(getItem(position).toString());
				return v;
			}
		};

		mSpFrom.setAdapter(adapter);

		Account currentAccount = SolnerioApplication.getInstance().getActiveAccount();

		// Selects the spinner entry equal to the active account; if none matches, the spinner
		// keeps its default selection.
		for (int i = 0; i < accounts.length; i++) {
			if (accounts[i].equals(currentAccount)) {
				mSpFrom.setSelection(i);
				break;
			}
		}
	}

	public WemailRecipientEditTextView getCurrentOnFocusEditText() {
		// Falls back to To when no field has been recorded.
		return (currentOnFocusEditText != null) ? currentOnFocusEditText : retTo;
	}

	@Override
	public void onRecipientsUpdated(WemailRecipientEditTextView recipientEditTextView, String newContent) {
		switch (recipientEditTextView.getId()) {
		case R.id.contact_to:
		case R.id.contact_cc:
		case R.id.contact_bcc:
			// Each call restarts the debounce, so rapid changes in any of the three fields leave
			// only the newest pending task.
			updateRecipientsAsync(recipientEditTextView);
			break;
		}
	}

	private void updateRecipientsAsync(WemailRecipientEditTextView recipientEditTextView) {
		if (updateRecipientTask != null) {
			updateRecipientTask.cancel(true);
		}
		updateRecipientTask = new UpdateRecipientsAsyncTask(recipientEditTextView);
		updateRecipientTask.execute();
	}

	/**
	 * Replaces only the list of the field that changed, then rebuilds selectedEmails from all
	 * three in To, Cc, Bcc order.
	 */
	private void updateRecipients(int resId, ArrayList<String> emails) {
		switch (resId) {
		case R.id.contact_to:
			toEmails = emails;
			break;
		case R.id.contact_cc:
			ccEmails = emails;
			break;
		case R.id.contact_bcc:
			bccEmails = emails;
			break;
		}

		// Refilled in place because the adapter holds this same instance and reads it to mark
		// selected rows.
		selectedEmails.clear();
		selectedEmails.addAll(toEmails);
		selectedEmails.addAll(ccEmails);
		selectedEmails.addAll(bccEmails);

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		updateActionBar();
	}

	private void updateActionBar() {
		// The guard prevents getActivity() and resources from being used after the fragment is
		// detached; subtitle and doneMenuItem can also still be null before the action bar and
		// menu are set up.
		if (isAdded()) {
			if (selectedEmails.size() > 0) {
				if (subtitle != null) {
					subtitle.setVisibility(View.VISIBLE);
					subtitle.setText(String.format(getActivity().getString(R.string.selection_count),
							selectedEmails.size()));
				}

				if (doneMenuItem != null) {
					doneMenuItem.setVisible(true);
				}
			} else {
				if (subtitle != null) {
					subtitle.setVisibility(View.GONE);
				}

				if (doneMenuItem != null) {
					doneMenuItem.setVisible(false);
				}
			}
		}
	}

	private void finishSelection() {
		// Every list is sent even when empty; each is non-null because every assignment in this
		// fragment uses a non-null list.
		Intent intent = new Intent();
		intent.putExtra(EXTRA_STRING_SUBJECT, etSubject.getText().toString());
		// The selected spinner item is cast to Account, so the spinner must hold accounts and have
		// a selection here.
		intent.putExtra(EXTRA_STRING_ACCOUNT, ((Account) mSpFrom.getSelectedItem()).getEmail());
		intent.putStringArrayListExtra(EXTRA_STRING_ARRAY_LIST_TO_MEMBERS, toEmails);
		intent.putStringArrayListExtra(EXTRA_STRING_ARRAY_LIST_CC_MEMBERS, ccEmails);
		intent.putStringArrayListExtra(EXTRA_STRING_ARRAY_LIST_BCC_MEMBERS, bccEmails);

		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
	}

	private void hideCcBcc() {
		header.findViewById(R.id.cc_group).setVisibility(View.GONE);
		header.findViewById(R.id.cc_separator).setVisibility(View.GONE);
		header.findViewById(R.id.bcc_group).setVisibility(View.GONE);
		header.findViewById(R.id.bcc_separator).setVisibility(View.GONE);
	}

	/**
	 * In the collapsed state Cc and Bcc stay visible when they already contain text, so entered
	 * addresses are never hidden; the To separator is hidden only when Cc is empty, and the
	 * subject is always hidden. Expanding shows every group and separator.
	 */
	private void toggleMore() {
		mIsShowMore = !mIsShowMore;
		if (!mIsShowMore) {
			if (isContactFieldEmpty(retCc)) {
				header.findViewById(R.id.to_separator).setVisibility(View.GONE);
				header.findViewById(R.id.cc_group).setVisibility(View.GONE);
				header.findViewById(R.id.cc_separator).setVisibility(View.GONE);
			} else {
				header.findViewById(R.id.cc_group).setVisibility(View.VISIBLE);
				header.findViewById(R.id.cc_separator).setVisibility(View.VISIBLE);
			}

			if (isContactFieldEmpty(retBcc)) {
				header.findViewById(R.id.bcc_group).setVisibility(View.GONE);
				header.findViewById(R.id.bcc_separator).setVisibility(View.GONE);
			} else {
				header.findViewById(R.id.bcc_group).setVisibility(View.VISIBLE);
				header.findViewById(R.id.bcc_separator).setVisibility(View.VISIBLE);
			}

			header.findViewById(R.id.subject_group).setVisibility(View.GONE);

		} else {
			header.findViewById(R.id.to_separator).setVisibility(View.VISIBLE);
			header.findViewById(R.id.cc_group).setVisibility(View.VISIBLE);
			header.findViewById(R.id.cc_separator).setVisibility(View.VISIBLE);
			header.findViewById(R.id.bcc_group).setVisibility(View.VISIBLE);
			header.findViewById(R.id.bcc_separator).setVisibility(View.VISIBLE);
			header.findViewById(R.id.subject_group).setVisibility(View.VISIBLE);
		}
	}

	private boolean isContactFieldEmpty(WemailRecipientEditTextView editText) {
		// A field counts as empty when its text is null or the empty string; text made only of
		// spaces counts as not empty.
		return editText.getText() == null || editText.getText().toString().equals("");
	}

}
