package com.solnerio.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rockerhieu.emojicon.b_2;
import com.rockerhieu.emojicon.h;
import com.solnerio.activity.messagelist.MessageListAttachmentModule;
import com.solnerio.activity.messagelist.MessageListConst;
import com.solnerio.activity.messagelist.MessageListReplyModule;
import com.solnerio.activity.messagelist.MessageListUI;
import com.solnerio.adapter.ComposeAttachmentAdapter;
import com.solnerio.analytics.GATrackerManager;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.database.DataSource;
import com.solnerio.mail2.MessageSender;
import com.solnerio.helper.MessageHelper;
import com.solnerio.theme.ThemeManager;
import com.solnerio.model.Account;
import com.solnerio.model.Group;
import com.solnerio.model.Member;
import com.solnerio.model.MessageThread;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.FileUtil;
import com.solnerio.util.TextUtil;
import com.solnerio.widget.BubbleWebView;
import com.solnerio.widget.MessageListTextView;
import com.solnerio.widget.WemailMessageListScrollView;
import com.wemail.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressLint("NewApi")
public class ConvThreadActivity extends BaseActivity implements
		SensorEventListener,
		android.view.View.OnClickListener, View.OnFocusChangeListener,
		View.OnTouchListener, b_2.a_2, h.b_2,
		ComposeAttachmentAdapter.ComposeAttachmentListener, MessageSender.Listener,
		WemailMessageListScrollView.ScrollViewListener {

	public enum Action {
		REPLY, REPLY_ALL, FORWARD,
		DRAFT
	}

	Account mAccount;
	private MessageThread mParentThread;
	private Group mParentGroup;
	protected String subject;
	protected long mThreadId;
	private List<Long> newlyReceivedMessages = new ArrayList<Long>();

	private MessageListUI mListUI;

	private boolean mEnableLongClickToShowMessageAction = true;

	private MessageListReplyModule mReplyModule;
	private ImageView bottomPaddingSpace;
	List<SolnerioMessage> messages;
	private ProgressBar loadMoreIndicator;
	private boolean initUpdate = false;
	private FrameLayout footerContainer;
	private SolnerioMessage mLastClickMessage = null;
	private MessageListAttachmentModule mAttachmentModule;
	private boolean contentUpdated = false;
	protected String mLocalFolder = null;
	DataSource mDataSource;
	Handler mHandler;
	Member mMemberMe;
	private UpdateMessageTask lastTask;
	private boolean lastTaskCanceled = false;
	private int lastTopPosition = -1;
	CountDownTimer updateListTimeoutTimer = null;
	private WemailMessageListScrollView messageScroller;
	private ImageButton starView;

	/**
	 * Finds the message id of the first visible row below lastTopPosition, skipping hidden rows
	 * and rows whose tag is not a Long. Returns -1 when no such row exists, including when
	 * lastTopPosition is already at or past the last child.
	 */
	private long getMessageIdAtTop() {
		int positionAtTop = lastTopPosition + 1;
		int childCount = mListUI.getChildCount();
		while (positionAtTop < childCount) {
			View v = mListUI.getRow(positionAtTop);
			if (v.getVisibility() == View.VISIBLE) {
				Object tag = v.getTag();
				if (tag instanceof Long) {
					return (Long) tag;
				}
			}
			positionAtTop++;
		}
		return -1;
	}

	private void initMessageList(final boolean replyActionCompleted) {
		messages = new ArrayList<SolnerioMessage>();
		LayoutInflater inflater = getLayoutInflater();
		View header = inflater.inflate(R.layout.subject_row, null);

		TextView subjectView = ((TextView) header.findViewById(R.id.subject_text));
		subjectView.setTextColor(ThemeManager.getInstance(this).getTextColor());
		if (TextUtils.isEmpty(this.subject)) {
			subjectView.setText(getString(R.string.no_subject));
			TextUtil.setRobotoMedium(subjectView);
		} else
			subjectView.setText(subject);
		// This is applied on both branches, so it overrides the medium font set for the no-subject
		// text.
		TextUtil.setRobotoBold(subjectView);

		starView = (ImageButton) header.findViewById(R.id.icon_star);
		if (mParentThread != null) {
			starView.setSelected(mParentThread.isImportant());
		}
		starView.setOnClickListener(this);
		header.findViewById(R.id.icon_star_wrapper).setOnClickListener(this);
		header.findViewById(R.id.icon_star_wrapper).setVisibility(View.GONE);
		loadMoreIndicator = (ProgressBar) header
				.findViewById(R.id.indicator_load_more);
		
		// The header is added to a separate container, not to the rows of mListUI, so scroll
		// offsets add its height separately.
		addHeaderView(header);

		footerContainer = new FrameLayout(this);
		bottomPaddingSpace.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, MessageListConst.FOOTER_PADDING));

		addFooterView(footerContainer);
		// The reply layout sits in the footer under the padding space and starts hidden; showReply
		// makes it visible.
		mReplyModule.hideLayout();
		footerContainer.addView(bottomPaddingSpace);
		footerContainer.addView(mReplyModule.getLayout());
		initUpdate = true;

		// The first load is delayed 200 ms so that it runs after the header and footer views have
		// been attached. The initialize flag is passed so the scroll behaves as it should on first
		// open.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateMessageList(true, replyActionCompleted, true, false);
			}
		}, 200);
	}

	private void addHeaderView(View v) {
		ViewGroup headerWrapper = (ViewGroup) this
				.findViewById(R.id.message_header);
		headerWrapper.addView(v);
	}

	private void addFooterView(View v) {
		ViewGroup footerWrapper = (ViewGroup) this
				.findViewById(R.id.message_footer);
		footerWrapper.addView(v);
	}

	/**
	 * scrolls so that the row at 'position' starts at the top of the
	 * viewport, taking the header view's height into account
	 * 
	 * @param position
	 */
	private void scrollToMessage(final int position) {
		// Row heights are only valid after layout, so the offset is computed in a one-shot global
		// layout listener. The listener removes itself so it fires once. The scroll is then posted
		// so it runs after the layout pass has finished.
		ViewTreeObserver vt = messageScroller.getViewTreeObserver();
		vt.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int accu = 0;
				int headerViewHeight = findViewById(R.id.message_header)
						.getHeight();
				// The target is the sum of the heights of the rows before position plus the header
				// height. A position of 0 scrolls to just below the header.
				for (int i = 0; i < position; i++) {
					View row = mListUI.getRow(i);
					accu += row.getHeight();
				}
				final int scrollTo = headerViewHeight + accu;
				messageScroller.post(new Runnable() {
					@Override
					public void run() {
						messageScroller.scrollTo(0, scrollTo);
					}
				});
				ViewTreeObserver vt = messageScroller.getViewTreeObserver();
				vt.removeGlobalOnLayoutListener(this);
			}
		});
	}

	private void scrollToBottomWhenShowingReplyView() {
		ViewTreeObserver vt = getWindow().getDecorView()
				.findViewById(android.R.id.content).getViewTreeObserver();
		// The same listener instance must be passed to removeGlobalOnLayoutListenerForReplyView;
		// registering it twice without removing it would fire it twice per layout.
		vt.addOnGlobalLayoutListener(activityRootViewOnGlobalLayoutListener);
	}

	private void removeGlobalOnLayoutListenerForReplyView() {
		ViewTreeObserver vt = getWindow().getDecorView()
				.findViewById(android.R.id.content).getViewTreeObserver();
		vt.removeGlobalOnLayoutListener(activityRootViewOnGlobalLayoutListener);
	}

	private void scrollToBottomDelayed(long delay) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Scrolling to the full child height overshoots; ScrollView clamps the position,
				// so this lands at the bottom.
				final int scrollTo = messageScroller.getChildAt(0).getHeight();
				messageScroller.smoothScrollTo(0, scrollTo);
			}
		}, delay);
	}

	private int scrollViewVerticalOffset;

	private void scrollToBottom() {

		ViewTreeObserver vt = messageScroller.getViewTreeObserver();
		vt.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				messageScroller.post(new Runnable() {
					@Override
					public void run() {
						scrollViewVerticalOffset = messageScroller
								.getChildAt(0).getHeight();
						messageScroller.scrollTo(0, scrollViewVerticalOffset);
					}
				});
				ViewTreeObserver vt = messageScroller.getViewTreeObserver();
				vt.removeGlobalOnLayoutListener(this);
			}
		});
	}
	
	private void scrollToOriginalPositionWithFixedBottomOffset(
			final int bottomOffset) {
		ViewTreeObserver vt = messageScroller.getViewTreeObserver();
		vt.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				messageScroller.post(new Runnable() {
					@Override
					public void run() {
						// Keeps the distance from the bottom fixed. If content grows by N pixels,
						// the top offset grows by N, so the same content stays in view.
						scrollViewVerticalOffset = messageScroller
								.getChildAt(0).getHeight() - bottomOffset;
						messageScroller.scrollTo(0, scrollViewVerticalOffset);
						DebugLogger.d("scrollToOriginalPositionWithFixedBottomOffset!!!!!!!");
					}
				});
				ViewTreeObserver vt = messageScroller.getViewTreeObserver();
				vt.removeGlobalOnLayoutListener(this);
			}
		});
	}

	private void scrollToOriginalPositionWithFixedTopOffset(final int offset) {
		ViewTreeObserver vt = messageScroller.getViewTreeObserver();
		vt.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				messageScroller.post(new Runnable() {
					@Override
					public void run() {
						scrollViewVerticalOffset = offset;
						messageScroller.scrollTo(0, scrollViewVerticalOffset);
					}
				});
				ViewTreeObserver vt = messageScroller.getViewTreeObserver();
				vt.removeGlobalOnLayoutListener(this);
			}
		});
	}

	private void scrollToMessage(final long msgId, final int offsetY,
			final int delayMillis) {
		ViewTreeObserver vt = messageScroller.getViewTreeObserver();
		vt.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int accu = 0;
				int headerViewHeight = findViewById(R.id.message_header)
						.getHeight();
				int childCount = mListUI.getChildCount();
				// If no row carries msgId, the loop runs to the end and the scroll target becomes
				// the total height of all rows plus the header, in other words the bottom.
				for (int i = 0; i < childCount; i++) {
					View row = mListUI.getRow(i);
					Object tag = row.getTag();
					if (tag != null) {
						if (tag instanceof Long) {
							long currId = (Long) tag;
							if (currId == msgId) {
								break;
							}
						}
					}
					accu += row.getHeight();
				}
				int scrollTo = accu + headerViewHeight;
				// Subtracting offsetY leaves that many pixels of context above the target row; the
				// result is clamped to 0 so the scroll never goes above the top.
				scrollTo = scrollTo > offsetY ? scrollTo - offsetY : 0;
				final int finalScrollTo = scrollTo;

				Runnable scrollJob = new Runnable() {
					@Override
					public void run() {
						// A non-zero delay also switches to an animated scroll; a zero delay jumps
						// straight to the target.
						if (delayMillis != 0) {
							messageScroller.smoothScrollTo(0, finalScrollTo);
						} else {
							messageScroller.scrollTo(0, finalScrollTo);
						}
					}
				};

				if (delayMillis != 0) {
					messageScroller.postDelayed(scrollJob, delayMillis);
				} else {
					messageScroller.post(scrollJob);
				}

				ViewTreeObserver vt = messageScroller.getViewTreeObserver();
				vt.removeGlobalOnLayoutListener(this);
			}
		});
	}

	/**
	 * quickly scroll to the first new message
	 */
	private void scrollToFirstNewMessage() {
		int accu = 0;
		int headerViewHeight = findViewById(R.id.message_header).getHeight();
		int childCount = mListUI.getChildCount();
		boolean messageFound = false;
		for (int i = 0; i < childCount; i++) {
			View row = mListUI.getRow(i);
			int h = row.getHeight();
			long currId = -1;
			if (row.getTag() != null && row.getTag() instanceof Long) {
				currId = ((Long) row.getTag()).longValue();
			}
			// Rows with no Long tag get currId -1, which matches only if -1 was itself recorded as
			// a new message.
			if (newlyReceivedMessages.contains(currId)) {
				// newlyReceivedMessages is a List<Long> and currId is a long, so this resolves to
				// remove(Object) on the boxed id, not remove(int index).
				newlyReceivedMessages.remove(currId);
				updateMessageReceivedIndicator();
				messageFound = true;
				int scrollTo = accu + headerViewHeight;
				// Aligns the scroll so that 90% of the new row sits above the viewport's bottom
				// edge. For example, with accu 500, header 100, row height 200 and viewport 400,
				// the target is 600 + 180 - 400 = 380.
				scrollTo += (int) (h * 0.9) - messageScroller.getHeight();
				scrollTo = scrollTo > 0 ? scrollTo : 0;
				messageScroller.scrollTo(0, scrollTo);
				break;
			} else {
				accu += h;
			}
		}
		// When no row matched and at most one id is still pending, the remaining ids are dropped
		// and the view falls back to the bottom. The 400 ms delay gives the list time to lay out
		// first.
		if (!messageFound && newlyReceivedMessages.size() <= 1) {
			messageScroller.postDelayed(new Runnable() {
				@Override
				public void run() {
					newlyReceivedMessages.clear();
					scrollToBottom();
					updateMessageReceivedIndicator();
				}
			}, 400);
		}
	}

	private void enableLongClickToShowMessageAction() {
		mEnableLongClickToShowMessageAction = true;
	}

	private void disableLongClickToShowMessageAction() {
		mEnableLongClickToShowMessageAction = false;
	}

	protected ArrayList<String> getMessageActions(SolnerioMessage msg) {
		ArrayList<String> actionList = new ArrayList<String>();
		actionList.add(getString(R.string.reply));
		if (isGroupConversation())
			actionList.add(getString(R.string.reply_all));
		actionList.add(getString(R.string.forward));
		return actionList;
	}

	private void showMessageAction(final View v, final SolnerioMessage msg,
			boolean enableSelectText) {
		final ArrayList<String> items = getMessageActions(msg);

		final BubbleWebView webView;
		if (v instanceof BubbleWebView) {
			webView = (BubbleWebView) v;
		} else {
			webView = null;
		}
		if (v instanceof MessageListTextView) {
			// make text view in msg list item popable again
			((MessageListTextView) v).setPopUpEnabled(true);
		}

		boolean isActionMode = false;
		if (webView != null) {
			isActionMode = webView.mIsInActionMode;
		}
		// "Select text" is offered when the caller asks for it or when the web view is already in
		// text-selection action mode.
		if (enableSelectText || isActionMode) {
			items.add(getString(R.string.select_text));
		}
		String extra = null;
		WebView.HitTestResult result = null;
		if (webView != null) {
			result = webView.getHitTestResult();
			// "Copy link address" is offered only when the hit test at the long-press point found
			// something with a known type. Its extra, which can be null, is what gets copied.
			if (result != null && result.getType() != WebView.HitTestResult.UNKNOWN_TYPE) {
				extra = result.getExtra();
				items.add(getString(R.string.copy_link_address));
			}
		}
		final boolean finalIsActionMode = isActionMode;
		final String clipboard = extra;

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder
				.setTitle(R.string.select_action)
				.setItems(items.toArray(new String[items.size()]),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String selectedItem = items.get(which);
								if (selectedItem.equals(getString(
										R.string.reply))) {
									// The back key is sent first so the web view leaves its
									// selection action mode before the reply UI opens.
									if (v instanceof BubbleWebView
											&& finalIsActionMode) {
										dispatchBackKey();
									}
									showReply(msg, Action.REPLY);
									GATrackerManager
											.sendButtonClickEvent(
													ConvThreadActivity.this,
													"ConversationView",
													"bubble_long_click_reply");
								} else if (selectedItem.equals(getString(
										R.string.reply_all))) {
									if (v instanceof BubbleWebView
											&& finalIsActionMode) {
										dispatchBackKey();
									}
									showReply(msg, Action.REPLY_ALL);
									GATrackerManager
											.sendButtonClickEvent(
													ConvThreadActivity.this,
													"ConversationView",
													"bubble_long_click_reply_all");
								} else if (selectedItem.equals(getString(
										R.string.forward))) {
									if (v instanceof BubbleWebView
											&& finalIsActionMode) {
										dispatchBackKey();
									}
									showReply(msg, Action.FORWARD);
									GATrackerManager
											.sendButtonClickEvent(
													ConvThreadActivity.this,
													"ConversationView",
													"bubble_long_click_forward");
								} else if (selectedItem.equals(getString(
										R.string.delete))) {
									SolnerioMessage msgBeDeleted[] = { msg };
									// The size is captured before deleting. If this was the
									// thread's only message, the screen is closed afterwards
									// because nothing is left to show.
									boolean deleteThirdActivity = messages
											.size() == 1;
									MessageHelper
											.deleteMessages(
													ConvThreadActivity.this,
													mDataSource,
													mMemberMe.getEmail(),
													mParentGroup.getId(),
													mThreadId,
													MailFolderConst
															.getProviderSyncFoldersMapping(
																	mAccount.getProvider(),
																	mLocalFolder)
															.get(0),
													Arrays.asList(msgBeDeleted));
									if (deleteThirdActivity)
										finish();
									GATrackerManager
											.sendButtonClickEvent(
													ConvThreadActivity.this,
													"ConversationView",
													"bubble_long_click_delete");
								} else if (selectedItem.equals(getString(
										R.string.select_text))) {
									if (v instanceof MessageListTextView) {
										((MessageListTextView) v)
										.setPopUpEnabled(false);
									}
									GATrackerManager
											.sendButtonClickEvent(
													ConvThreadActivity.this,
													"ConversationView",
													"bubble_long_click_select_text");
								} else if (selectedItem.equals(getString(
										R.string.copy_link_address))) {
									if (clipboard != null) {
										ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
										clipboardManager
												.setPrimaryClip(ClipData
														.newPlainText("text",
																clipboard));
										GATrackerManager
												.sendButtonClickEvent(
														ConvThreadActivity.this,
														"ConversationView",
														"bubble_long_click_copy_link");
									}
								}
							}
						});
		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}

	/**
	 * simulates a press of the back key (down, then up)
	 */
	private void dispatchBackKey() {
		KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		dispatchKeyEvent(keyEvent);
		keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		dispatchKeyEvent(keyEvent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 102) {
			if (resultCode == Activity.RESULT_OK) {

				// The action codes 0, 1 and 2 map to REPLY, REPLY_ALL and FORWARD. A missing extra
				// gives -1 and is ignored. Any other non-negative code falls back to REPLY.
				int actionCode = data.getIntExtra(
						"com.solnerio.extra.string.reply.action", -1);
				if (actionCode >= 0) {
					Action actionBeRequested = Action.REPLY;
					switch (actionCode) {
					case 0:
						actionBeRequested = Action.REPLY;
						break;
					case 1:
						actionBeRequested = Action.REPLY_ALL;
						break;
					case 2:
						actionBeRequested = Action.FORWARD;
						break;
					}
					// This replies to the message whose action screen was opened last, which is
					// recorded in mLastClickMessage.
					showReply(mLastClickMessage, actionBeRequested);
				}
			}
		} else if (requestCode == 101) {
			if (resultCode == Activity.RESULT_OK) {
				String realPath = FileUtil.getPath(this, data.getData(),
						mAccount.getEmail());
				if (realPath != null) {
					mAttachmentModule.addAttachment(realPath, true);
				}
			}
		}
		else if (requestCode == 107) {
			if (resultCode == Activity.RESULT_OK) {
				long messageId = data.getLongExtra(
						"com.solnerio.extra.long.messageId", -1);
				if (messageId != -1) {
					DebugLogger
							.d("render the corresponding msg view!!! - msgId: "
									+ messageId);
					// Only marks the content as changed; the list is refreshed later, not here.
					contentUpdated = true;
				}
			}
		}
	}

	@Override
	protected void onCaptureFinish(String imagePath) {
		super.onCaptureFinish(imagePath);
		if (imagePath != null) {
			mAttachmentModule.addAttachment(imagePath, true);
		}
	}

	/**
	 * Returns false when the message list is null or empty, and true as soon as any message is
	 * important.
	 */
	private boolean containsFlaggedMessags() {
		if (messages == null || messages.size() == 0) {
			return false;
		}
		for (SolnerioMessage msg : messages) {
			if (msg.isImportant()) {
				return true;
			}
		}
		return false;
	}

	protected List<SolnerioMessage> loadMessages() {
		List<SolnerioMessage> messagesDynamic = new ArrayList<SolnerioMessage>();
		// provider 0 uses the Gmail remote folder mapping
		if (mAccount.getProvider() == 0) {
			String gmailFolder = MailFolderConst
					.getGmailRemoteFolderAttributeMapping(mLocalFolder);
			mDataSource.loadMessages(mAccount.getEmail(), gmailFolder,
					messagesDynamic, mThreadId, true);
		} else {
			mDataSource.loadMessages(mAccount.getEmail(), messagesDynamic,
					mThreadId, true);
		}
		return messagesDynamic;
	}

	private void updateMessageList() {
		updateMessageList(false, false, true, false);
	}

	private void updateMessageList(boolean initialize,
			boolean replyActionCompleted, boolean needScrollUpdate,
			boolean forceSeenCheck) {
		// No refresh happens while a voice mail is not yet composed, so pending UI state is not
		// overwritten.
		if (isVoiceMailNotComposed()) {
			return;
		}
		// A pending timeout from an earlier update is cancelled first so it cannot fire against
		// this new request.
		if (updateListTimeoutTimer != null) {
			updateListTimeoutTimer.cancel();
		}
		UpdateMessageTask task = new UpdateMessageTask(initialize,
				replyActionCompleted, needScrollUpdate, forceSeenCheck);
		// Only one update task runs at a time: a running one is cancelled and lastTaskCanceled
		// records that. The new task always starts and becomes lastTask.
		if (lastTask != null && lastTask.getStatus() == AsyncTask.Status.RUNNING) {
			lastTask.cancel(true);
			lastTaskCanceled = true;
			Log.e("ConvThreadActivity", " the update task already running");
		} else {
			lastTaskCanceled = false;
		}
		task.execute();
		lastTask = task;
	}
}
