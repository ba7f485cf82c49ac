/*
 * Shows one stored mail message as HTML in a WebView and offers reply, reply-all and forward on
 * it. On every resume the MessageLoader fetches the message by the id in the launch intent. A
 * message that is fully fetched is rendered at once. Otherwise a content fetch is requested, and a
 * broadcast receiver, registered in onCreate and removed in onDestroy, reloads the message when
 * that fetch reports back. Reply actions either open the inherited inline compose view or, when
 * the intent's SP flag is false, are handed back to the caller as an activity result.
 */
package com.solnerio.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.OutputDocument;
import net.htmlparser.jericho.Source;

import com.android.ex.chips.RecipientEditTextView;
import com.solnerio.SolnerioApplication;
import com.solnerio.database.DataSource;
import com.solnerio.helper.HtmlContentHelper;
import com.solnerio.helper.MailServiceHelper;
import com.solnerio.helper.MessageComposeHelper;
import com.solnerio.helper.MessageLoader;
import com.solnerio.helper.MessageLoader.MessageLoaderListener;
import com.solnerio.model.Account;
import com.solnerio.model.Member;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.task.LoadActionBarLogoTask;
import com.solnerio.theme.ThemeManager;
import com.solnerio.util.LogUtil;
import com.solnerio.util.TextUtil;
import com.wemail.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MessageViewerActivity extends BaseComposeActivity implements OnClickListener {

	public static final String EXTRA_LONG_MESSAGE_ID = "com.solnerio.extra.long.messageId";

	public static final String EXTRA_SERIALIZABLE_SENDER = "com.solnerio.extra.serializable.sender";

	public static final String EXTRA_BOOL_IS_ONLINE_MESSAGE = "com.solnerio.extra.bool.isOnlineMessage";

	public static final String EXTRA_BOOL_IS_SP = "com.solnerio.extra.bool.isSp";

	public static final String EXTRA_STRING_HTML = "com.solnerio.extra.string.html";

	public static final String EXTRA_BOOL_IS_MESSAGE_IN_SYNC = "com.solnerio.extra.bool.isInSync";

	/**
	 * Key of the result extra that carries one of the REPLY_ACTION_* codes back to the launching
	 * activity when this screen does not compose inline.
	 */
	public static final String EXTRA_INT_REPLY_ACTION = "com.solnerio.extra.string.reply.action";

	public static final int REPLY_ACTION_REPLY = 0;

	public static final int REPLY_ACTION_REPLY_ALL = 1;

	public static final int REPLY_ACTION_FORWARD = 2;

	private static final String TAG = "WebViewActivity";

	private WebView mWebView;

	private Member mSender;

	private SolnerioMessage mMessage;

	private DataSource mDataSource;

	private Account mAccount;

	private LinearLayout mButtonActionBar;

	private ImageButton mForwardButton;

	private ImageButton mReplyButton;

	private ImageButton mReplyAllButton;

	/**
	 * Static because it is read from resources in onCreate before initActionBar applies it, and
	 * onComposeFinish reapplies it later.
	 */
	private static int SP_ACTION_BAR_COLOR;

	private RecipientEditTextView retTo;

	private EditText etContent;

	private Menu optionMenu;

	/**
	 * Shows the spinner before loading, then handles the result, which is expected to hold at
	 * least one message since only index 0 is read. A completely fetched message is rendered
	 * directly. Otherwise only a content fetch is started, and rendering waits for the
	 * fetched-content broadcast to trigger a reload.
	 */
	MessageLoader loader = new MessageLoader(this, mAccount, new MessageLoaderListener() {
		@Override
		public void onPreMessageLoad() {
			showLoading();
		}

		@Override
		public void onMessageLoad(List<SolnerioMessage> messages) {
			mMessage = messages.get(0);
			if (mMessage.isCompleteFetch()) {
				loadHtmlToWebView(mMessage);
			} else {
				MailServiceHelper.fetchMailContent(MessageViewerActivity.this, mDataSource, mAccount.getEmail(),
						mMessage.getId(), 0);
			}
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Resources res = getResources();
		mDataSource = new DataSource(this);
		// Must be read before initActionBar runs below, because that method paints the action bar
		// with this color.
		SP_ACTION_BAR_COLOR = res.getColor(R.color.action_bar_color_sp);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_activity);

		mSender = (Member) getIntent().getSerializableExtra(EXTRA_SERIALIZABLE_SENDER);
		mAccount = SolnerioApplication.getInstance().getActiveAccount();

		initActionBar();
		initLayout();
		initWebViewSetting();
		initCompose();

		bindReceivers();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindReceivers();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The message is reloaded on every resume, not only on creation. A missing id becomes -1,
		// and a missing sync flag defaults to true.
		final long messageId = getIntent().getLongExtra(EXTRA_LONG_MESSAGE_ID, -1);
		final boolean isInSyncMessage = getIntent().getBooleanExtra(EXTRA_BOOL_IS_MESSAGE_IN_SYNC, true);
		loader.load(messageId, isInSyncMessage);
	}

	private void bindReceivers() {
		onMailContentFetchedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onMailContentFetched(intent);
			}
		};
		// Listens for the fetched-content broadcast. onDestroy unregisters the receiver, so this
		// pairing must stay one-to-one.
		registerReceiver(onMailContentFetchedReceiver, new IntentFilter(
				"com.wemail.on_mail_content_fetched"));
	}

	private void unbindReceivers() {
		unregisterReceiver(onMailContentFetchedReceiver);
	}

	BroadcastReceiver onMailContentFetchedReceiver;

	private void showLoading() {
		findViewById(R.id.loadingMessageSpinner).setVisibility(View.VISIBLE);
	}

	private void hideLoading() {
		findViewById(R.id.loadingMessageSpinner).setVisibility(View.GONE);
	}

	/**
	 * Reloads the shown message once its content has been fetched.
	 * 
	 * @param intent
	 */
	private void onMailContentFetched(Intent intent) {
		// Broadcasts for other messages are ignored. A broadcast that arrives before any message
		// has loaded is also ignored, because mMessage is still null. The reload counts the
		// message as in sync when either its sync flag or its pending-new-uid flag is set.
		long messageId = intent.getLongExtra("message_id", -1);
		if (mMessage != null && mMessage.getId() == messageId) {
			loader.load(mMessage.getId(), mMessage.isInSync() || mMessage.isPendingNewUid());
		}
	}

	/*
	 * Fetch
	 */
	private void loadHtmlToWebView(SolnerioMessage message) {
		String template = HtmlContentHelper.replaceAllImageCidToAbsolutePath(message.getAccount(),
				message.getRemoteFolder(), message.getUid(), message.getHtmlContent());
		template = HtmlContentHelper.preprocessHTML(this, template);
		mWebView.loadDataWithBaseURL("http://", template, "text/html", "utf-8", null);
		// Keeps the reply button bar drawn above the freshly loaded WebView. The context menu is
		// registered only once content exists.
		mButtonActionBar.bringToFront();
		registerForContextMenu(mWebView);
		hideLoading();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		HitTestResult result = mWebView.getHitTestResult();

		if (result != null) {
			Log.e(TAG, "" + result.getType());
			// No menu is built for editable fields or unknown hit types. For link hits (ANCHOR or
			// SRC_ANCHOR) the link target becomes the menu header.
			if (result.getType() != HitTestResult.EDIT_TEXT_TYPE && result.getType() != HitTestResult.UNKNOWN_TYPE) {
				MenuInflater menuInflater = getMenuInflater();
				menuInflater.inflate(R.menu.webview_activity, menu);
				if (result.getType() == HitTestResult.SRC_ANCHOR_TYPE || result.getType() == HitTestResult.ANCHOR_TYPE) {
					menu.setHeaderTitle(result.getExtra());
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);

		// Reads the hit result again, so both actions work on whatever getHitTestResult returns
		// now, normally the element that was long-pressed. The method returns true whichever item
		// was chosen.
		HitTestResult result = mWebView.getHitTestResult();
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

		switch (item.getItemId()) {
		case R.id.copy_address:
			ClipData clip = ClipData.newPlainText("text", result.getExtra());
			clipboard.setPrimaryClip(clip);
			break;
		case R.id.open:
			// ACTION_VIEW on the link. When no app can handle it, the failure is only logged and
			// the user sees nothing.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(result.getExtra()));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				LogUtil.d(TAG, "No activity to handle " + result.getExtra());
			}
			break;
		default:
			break;
		}
		return true;
	}

	/*
	 * Compose
	 */
	@Override
	protected void updateComposeLayout() {

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_activity_actions, menu);
		optionMenu = menu;
		if (optionMenu != null) {
			Intent intent = getIntent();
			if (intent != null) {
				// For online messages every action item is hidden, so no reply, reply-all or
				// forward is offered from the menu.
				final boolean isOnlineMessage = getIntent().getBooleanExtra(EXTRA_BOOL_IS_ONLINE_MESSAGE, false);
				if (isOnlineMessage) {
					final int menuSize = optionMenu.size();
					for (int i = 0; i < menuSize; i++) {
						optionMenu.getItem(i).setVisible(false);
					}
				}
			}

		}
		return super.onCreateOptionsMenu(menu);

	}

	private void initLayout() {
		findViewById(R.id.root_view).setBackgroundColor(ThemeManager.getCurrentTheme(this).getBackgroundColor());
		mButtonActionBar = (LinearLayout) findViewById(R.id.action_menu);
		mWebView = (WebView) findViewById(R.id.webview);
		mReplyButton = (ImageButton) findViewById(R.id.reply_btn);
		mReplyAllButton = (ImageButton) findViewById(R.id.reply_all_btn);
		mForwardButton = (ImageButton) findViewById(R.id.forward_btn);

		// All three action buttons start hidden. Only reply and reply-all get this activity as
		// their click listener here.
		mReplyButton.setVisibility(View.GONE);
		mReplyAllButton.setVisibility(View.GONE);
		mForwardButton.setVisibility(View.GONE);

		mReplyButton.setOnClickListener(this);
		mReplyAllButton.setOnClickListener(this);
	}

	/*
	 * Wraps the quoted part of the mail in an elided-text div.
	 */
	public static final String ELIEDED_TEXT_DIV_START = "<div class=\"elided-text\">";
	public static final String ELIEDED_TEXT_DIV_END = "</div>";

	/**
	 * Picks the quoted block to collapse, either the first element with class gmail_quote or the
	 * element with id OLK_SRC_BODY_SECTION. When both exist, the one at the smaller depth wins,
	 * and gmail wins a tie. For example, gmail_quote at depth 3 beats an Outlook section at depth
	 * 5. That element is wrapped in the elided-text div. Input with neither element comes back
	 * unchanged.
	 */
	private String preprocessQuoteHTML(String template) {
		Source document = new Source(template);
		document.fullSequentialParse();

		Element gmail_quote = document.getFirstElementByClass("gmail_quote");
		Element outlookElement = document.getElementById("OLK_SRC_BODY_SECTION");
		if (gmail_quote != null || outlookElement != null) {
			Element quoteElement;
			if (gmail_quote != null) {
				if (outlookElement == null) {
					quoteElement = gmail_quote;
				} else {
					if (gmail_quote.getDepth() <= outlookElement.getDepth()) {
						quoteElement = gmail_quote;
					} else {
						quoteElement = outlookElement;
					}
				}
			} else {
				quoteElement = outlookElement;
			}

			OutputDocument doc = new OutputDocument(document);
			// open the elided div at the quote element
			doc.insert(quoteElement.getBegin(), ELIEDED_TEXT_DIV_START);
			// close the elided div after the quote element
			doc.insert(quoteElement.getEnd(), ELIEDED_TEXT_DIV_END);
			return doc.toString();
		} else {
			return template;
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebViewSetting() {
		WebSettings settings = mWebView.getSettings();
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		// Enables JavaScript so the page can call the MailJsBridge exposed to scripts under the
		// name "mail".
		settings.setJavaScriptEnabled(true);
		MailJsBridge bridge = new MailJsBridge();
		mWebView.addJavascriptInterface(bridge, "mail");
		setupOverviewMode();
		mWebView.setClickable(false);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);

		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean isOverride = true;
				// A mailto link opens the compose view addressed to that link's recipient, with no
				// display name, and the WebView does not navigate. Any other URL gets the default
				// WebViewClient decision.
				if (url.startsWith("mailto")) {
					MailTo mailTo = MailTo.parse(url);
					Member m = new Member(null, mailTo.getTo());
					showCompose(mAccount.getEmail(), m, true);
				} else {
					isOverride = super.shouldOverrideUrlLoading(view, url);
				}
				return isOverride;
			}

		});

		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
	}

	/**
	 * Script callback for geometry changes. It only logs the overlay strings and ignores the scale
	 * and scroll values.
	 */
	class MailJsBridge {

		@JavascriptInterface
		public void onWebContentGeometryChange(String[] overlayTopStrs, String[] overlayBottomStrs, float currentScale,
				int scrollYPixal) {
			LogUtil.d(TAG, "onWebContentGeometryChange()" + "\noverlayTopStrs = "
					+ Arrays.toString(overlayTopStrs) + "\noverlayBottomStrs = " + Arrays.toString(overlayBottomStrs));
		}
	}

	private void setupOverviewMode() {
		WebSettings settings = mWebView.getSettings();
		settings.setUseWideViewPort(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		// Pinch zoom keeps working while the on-screen zoom buttons stay hidden. These settings
		// repeat the zoom flags already set in initWebViewSetting.
		settings.setDisplayZoomControls(false);
	}

	/*
	 * Basic
	 */
	public static final String SHOW_QUOTE_TEXT = "<div id=\":14e\" class=\"ajR\" role=\"button\" tabindex=\"0\" aria-label=\"Hide expanded content\" data-tooltip=\"Hide expanded content\">"
			+ "<img class=\"ajT\" src=\"file:///android_asset/web_img/more_toggle.png\"></div>";

	/**
	 * Builds the toolbar with a custom title view, showing the sender name as the title and the
	 * sender address as the subtitle. onComposeFinish calls it again to restore the bar after
	 * composing, so it must stay safe to run more than once.
	 */
	private void initActionBar() {
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_title);
		actionBar.getCustomView().setClickable(false);
		TextView title = (TextView) findViewById(R.id.acb_title);
		title.setSingleLine(true);
		TextUtil.setRobotoBold(title);
		TextView subTitle = (TextView) findViewById(R.id.subtitle);
		subTitle.setSingleLine(true);
		TextUtil.setRobotoLight(subTitle);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.preview));
		actionBar.setBackgroundDrawable(new ColorDrawable(SP_ACTION_BAR_COLOR));
		showAllMenuItem();
		if (mSender != null) {
			loadActionBarIconWithAvatar(getSupportActionBar(), mSender);
			title.setText(mSender.getName());
			subTitle.setText(mSender.getEmail());
		} else {
			Log.e(TAG, "mSender  NULL");
		}

	}

	private void loadActionBarIconWithAvatar(ActionBar mActionBar, Member sender) {
		// Loads the sender's avatar asynchronously into the support action bar.
		LoadActionBarLogoTask task = new LoadActionBarLogoTask(getActivityContext(), getSupportActionBar());
		task.execute(sender);
	}

	private Context getActivityContext() {
		return this;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Replaces the default exit animation with a slide toward the bottom. The toolbar's home
		// button also goes through here.
		overridePendingTransition(R.anim.null_anim, R.anim.slide_out_to_bottom);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		case R.id.action_reply:
			onBottomBarClick(REPLY_ACTION_REPLY);
			break;
		case R.id.action_reply_all:
			onBottomBarClick(REPLY_ACTION_REPLY_ALL);
			break;
		case R.id.action_forward:
			onBottomBarClick(REPLY_ACTION_FORWARD);
			break;
		default:
			break;
		}
		// Reply, reply-all and forward start the action and then still pass through to super. Only
		// home returns true at once.
		return super.onOptionsItemSelected(item);

	}

	public String getMessageDomId() {
		return "messageDomId";
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reply_btn:
			onBottomBarClick(REPLY_ACTION_REPLY);
			break;
		case R.id.reply_all_btn:
			onBottomBarClick(REPLY_ACTION_REPLY_ALL);
			break;
		case R.id.forward_btn:
			onBottomBarClick(REPLY_ACTION_FORWARD);
			break;
		default:
			break;
		}
	}

	private void onBottomBarClick(int actionCode) {
		// With the SP flag set, the reply is composed inline in this activity, and the method does
		// nothing until a message has loaded. Without the flag, the action code is returned as
		// RESULT_OK data and the activity finishes, so the caller performs the action.
		if (getIntent().getBooleanExtra(EXTRA_BOOL_IS_SP, false)) {
			if (mMessage == null) {
				return;
			}
			Button btnSend = (Button) sendMenuView.findViewById(R.id.compose_text);
			View composeView = findViewById(R.id.compose_layout);
			etContent = (EditText) composeView.findViewById(R.id.content);
			String subject = null;
			ArrayList<Member> toList = null;
			ArrayList<Member> ccList = null;
			String contentHeader = null;
			String contentBody = null;

			// Reply addresses only the original sender. Reply-all also copies every Cc member, and
			// a null Cc list gives an empty Cc. Forward sets no recipients and passes the original
			// as a content header rather than a body.
			if (actionCode == REPLY_ACTION_REPLY || actionCode == REPLY_ACTION_REPLY_ALL) {
				btnSend.setText(R.string.reply);
				toList = new ArrayList<Member>();
				toList.add(mMessage.getFrom());
				if (actionCode == REPLY_ACTION_REPLY_ALL) {
					ccList = new ArrayList<Member>();
					btnSend.setText(R.string.reply_all);
					if (mMessage.getCc() != null) {
						for (Member m : mMessage.getCc()) {
							ccList.add(m);
						}
					}
				}
				subject = MessageComposeHelper.getReplySubject(this, mMessage.getSubject());
				contentBody = MessageComposeHelper.getReplyMessage(this, mMessage);

			} else if (actionCode == REPLY_ACTION_FORWARD) {
				btnSend.setText(R.string.forward);
				contentHeader = MessageComposeHelper.getForwardMessage(this, mMessage);
				subject = MessageComposeHelper.getForwardSubject(this, mMessage.getSubject());
			}

			showCompose(mAccount.getEmail(), toList, ccList, null, subject, null, null, contentBody, contentHeader,
					mMessage, true);
			hideBottomActionBar();
			// For reply and reply-all, the cursor is placed at the very start of the content
			// field. Forward leaves focus unchanged.
			if (actionCode != REPLY_ACTION_FORWARD) {
				etContent.requestFocus();
				etContent.setSelection(0);
			}
		} else {
			Intent data = new Intent();
			data.putExtra(EXTRA_INT_REPLY_ACTION, actionCode);
			setResult(RESULT_OK, data);
			finish();
		}

	}

	private void hideBottomActionBar() {
		mButtonActionBar.setVisibility(View.GONE);
	}

	private void showBottomActionBar() {
		mButtonActionBar.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onComposeFinish() {
		initActionBar();
		showBottomActionBar();
	}

	@Override
	protected void onSend() {
	}

}
