package com.solnerio.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rockerhieu.emojicon.b_2;
import com.rockerhieu.emojicon.h;
import com.solnerio.SolnerioApplication;
import com.solnerio.activity.messagelist.FetchContentHelper;
import com.solnerio.activity.messagelist.MessageListAttachmentModule;
import com.solnerio.activity.messagelist.MessageListButtonPanel;
import com.solnerio.activity.messagelist.MessageListConst;
import com.solnerio.activity.messagelist.MessageListReplyModule;
import com.solnerio.adapter.ComposeAttachmentAdapter;
import com.solnerio.adapter.ReplyActionSpinnerAdapter;
import com.solnerio.analytics.GATrackerManager;
import com.solnerio.database.DataSource;
import com.solnerio.mail2.MessageSender;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.helper.HtmlContentHelper;
import com.solnerio.model.Account;
import com.solnerio.model.Attachment;
import com.solnerio.model.AttachmentInfo;
import com.solnerio.model.Member;
import com.solnerio.model.MessageThread;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.TextUtil;
import com.solnerio.util.SolnerioUtil;
import com.solnerio.widget.WemailMessageListScrollView;
import com.wemail.R;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint("NewApi")
public class ConvThreadActivity extends BaseActivity implements SensorEventListener, View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener, b_2.a_2, h.b_2, ComposeAttachmentAdapter.ComposeAttachmentListener, MessageSender.SendingListener, WemailMessageListScrollView.ScrollViewListener {
	private MessageListButtonPanel mBottomButtonPanel;
	public enum Action {
		REPLY, REPLY_ALL, FORWARD, DRAFT
	};
	private MessageListAttachmentModule mAttachmentModule;
	private ImageView bottomPaddingSpace;
	private MessageListReplyModule mReplyModule;

	private boolean isComposingVoiceMail = false;
	DataSource mDataSource;
	Account mAccount;
	Member mMemberMe;
	private MessageThread mParentThread;
	protected String subject;
	private List<Long> newlyReceivedMessages = new ArrayList<Long>();
	private FetchContentHelper mFetchHelper;
	private ArrayList<Long> fetchingIds = null;

	private ArrayList<File> mInlineFiles = new ArrayList<File>();

	CountDownTimer fetchContentTimeoutTimer = null;
	protected long mThreadId;
	private SolnerioMessage mLastClickMessage = null;
	private Action mCurrentAction;

	private void sendVoice() {
		DebugLogger.d("send voice mail!!!");
		SolnerioMessage message = getLastMessage();
		fillAllReplyRecipientsFromMessage(message, mMemberMe);
		String subject;
		if (message != null) {
			// Adds "RE:" unless the last message's subject already has a reply prefix, so the
			// prefix is never doubled.
			if (!TextUtil.startsWithReplyPrefix(message.getSubject())) {
				subject = getSubject("RE:", message.getSubject());
			} else {
				subject = getSubject(null, message.getSubject());
			}
		} else {
			// With no messages in the thread, the stored subject is used only if this check
			// passes; otherwise the subject is empty.
			if (isVoiceMailNotComposed()) {
				subject = getSubject(null, this.subject);
			} else {
				subject = "";
			}
		}

		String content = getString(R.string.voice_message_default_content);
		String htmlContent = getString(R.string.voice_message_default_html_content);
		// The plain-text body gets the display form of the signature, while the HTML body gets the
		// HTML form. Both are skipped when the display form is empty.
		CharSequence signature = AppConfigHelper.getSignatureToDisplay(this, mMemberMe.email);
		if (!TextUtils.isEmpty(signature)) {
			content += "\n\n" + signature + "\n";
			htmlContent += "<br><br>" + AppConfigHelper.getSignature(this, mMemberMe.email) + "<br>";
		}
		String mHtmlQuoteText = getHtmlQuoteText();

		htmlContent += mHtmlQuoteText;

		// Each inline file becomes an attachment flagged true with a content type guessed from its
		// file name. The size is taken from the file at the moment of sending.
		ArrayList<Attachment> mInlineAttachments = new ArrayList<Attachment>();
		for (File f : mInlineFiles) {
			AttachmentInfo attachmentInfo = new AttachmentInfo(mAccount.getEmail(), null, -1L, "-1", "", f.getName(), f.length(), URLConnection.guessContentTypeFromName(f.getName()), true);
			Attachment att = new Attachment(null, attachmentInfo, f.getAbsolutePath());
			mInlineAttachments.add(att);
		}
		// The last argument differs by branch. Only the first call passes this activity as the
		// sending listener, and only the last passes the parent thread id.
		if (message == null) {
			if (isVoiceMailNotComposed()) {
				MessageSender.sendMessage(this, mAccount.getEmail(), mDataSource, mReplyModule.getFromAddress(), mReplyModule.getToData(), mReplyModule.getCcData(), mReplyModule.getBccData(), message, subject, content, htmlContent, mAttachmentModule.getAttachments(),
						mInlineAttachments, new Date(), 3, -1L, this);
			} else {
				MessageSender.sendMessage(this, mAccount.getEmail(), mDataSource, mReplyModule.getFromAddress(), mReplyModule.getToData(), mReplyModule.getCcData(), mReplyModule.getBccData(), getString(R.string.voice_message_default_content), content, htmlContent,
						mAttachmentModule.getAttachments(), mInlineAttachments, new Date(), 3, null);
			}
		} else {
			MessageSender.sendMessage(this, mAccount.getEmail(), mDataSource, mReplyModule.getFromAddress(), mReplyModule.getToData(), mReplyModule.getCcData(), mReplyModule.getBccData(), message, subject, content, htmlContent, mAttachmentModule.getAttachments(),
					mInlineAttachments, new Date(), 3, mParentThread.getId(), null);
		}
	}

	private void onVoiceMailComposed() {
		isComposingVoiceMail = false;
		if (!mReplyModule.isShowingReply()) {
			showAllMenuItem();
		}
	}

	List<SolnerioMessage> messages;
	/**
	 * Returns null when the list is empty. The upper-bound check always holds once maxIndex >= 0.
	 */
	private SolnerioMessage getLastMessage() {
		int maxIndex = messages.size() - 1;
		SolnerioMessage msg = null;
		if (maxIndex >= 0 && maxIndex < messages.size()) {
			msg = messages.get(maxIndex);
		}
		return msg;
	}

	private void toggleMore() {
		if (mReplyModule.isShowingMore()) {
			mReplyModule.showLessInReply();
		} else {
			mReplyModule.showMoreInReply();
		}
	}

	private void hideReplyView() {
		removeGlobalOnLayoutListenerForReplyView();
		mAttachmentModule.removeAllAttachments();
		mReplyModule.hideLayout();
		bottomPaddingSpace.setVisibility(View.VISIBLE);
	}

	private void showReplyView(SolnerioMessage lastMessage) {
		// A lone voice attachment left over from an earlier recording is dropped before the reply
		// view opens.
		if (mAttachmentModule.getFiles().size() == 1) {
			File file = mAttachmentModule.getFile(0);
			if (file != null) {
				if (SolnerioUtil.isWeMailVoice(file.getName())) {
					mAttachmentModule.removeAllAttachments();
				}
			}
		}
		mBottomButtonPanel.showReplyBtn(false);
		// Forwarding copies the last message's attachments into the attachment module. A plain
		// reply only focuses the edit text.
		if (mCurrentAction == Action.FORWARD) {
			if (lastMessage != null) {
				prefetchAttachmentToForward(lastMessage);
			}
			scrollToBottomWhenShowingReplyView();
			mReplyModule.showReplyViewActionForward();

		} else {
			mReplyModule.showReplyViewActionReply();
			onEditTextFocused(true);
			scrollToBottomWhenShowingReplyView();
		}
		mReplyModule.setContentSelectionEnd(mAccount.getEmail());

		if (lastMessage != null) {
			addInlineAttachment(lastMessage);
		}
	}

	private void updateReplyView(SolnerioMessage lastMessage) {
		if (mCurrentAction == Action.FORWARD) {
			if (lastMessage != null) {
				prefetchAttachmentToForward(lastMessage);
			}
		} else {
			// Switching away from forward drops the attachments that were copied for forwarding.
			mAttachmentModule.clearForwardingMessageAttachments();
		}
		mReplyModule.updateFocus(mCurrentAction);
	}

	private void showComposeVoiceLayout() {
		hideLoadingMessageInterface();
		showVoiceRecordLayout();
	}

	private void prefetchAttachmentToForward(SolnerioMessage lastMessage) {
		Attachment[] attes = lastMessage.getAttachments();
		if (attes != null && attes.length > 0) {
			for (Attachment a : attes) {
				mAttachmentModule.addForwardAttachment(a, lastMessage.getId());
			}
		}
	}

	// Collects the files of the message's inline (cid) images
	private void addInlineAttachment(SolnerioMessage message) {
		ArrayList<String> paths = HtmlContentHelper.getAllCidPath(message.getAccount(), message.getRemoteFolder(), message.getFrom().getEmail(), message.getUid(), message.getHtmlContent());
		// The list is replaced, not appended to, so it always holds only the cid files of the last
		// message passed in.
		mInlineFiles.clear();
		for (String s : paths) {
			Log.e("ConvThreadActivity", "path " + s);
			File f = new File(s);
			mInlineFiles.add(f);
		}
	}

	private void resumeFromSendAction() {
		getSupportActionBar().getCustomView().setVisibility(View.GONE);
		DebugLogger.d("resumeFromSendAction!!!!!!!");
		showNormalActionBar();
		mBottomButtonPanel.showPanel(false);
	}

	private Menu optionMenu;

	/**
	 * After showing everything, items that don't apply to the local folder are hidden again.
	 */
	public void showAllMenuItem() {
		if (optionMenu != null) {
			int size = optionMenu.size();
			for (int i = 0; i < size; i++) {
				optionMenu.getItem(i).setVisible(true);
			}
			hideMenuDependOnLocalFolder();
		}
	}

	public void hideAllMenuItem() {
		if (optionMenu != null) {
			int size = optionMenu.size();
			for (int i = 0; i < size; i++) {
				optionMenu.getItem(i).setVisible(false);
			}
		}
	}

	private void hideMenuItem(int id) {
		if (optionMenu != null) {
			int size = optionMenu.size();
			for (int i = 0; i < size; i++) {
				if (optionMenu.getItem(i).getItemId() == id) {
					optionMenu.getItem(i).setVisible(false);
				}
			}
		}
	}

	private void showMenuItem(int id) {
		if (optionMenu != null) {
			int size = optionMenu.size();
			for (int i = 0; i < size; i++) {
				if (optionMenu.getItem(i).getItemId() == id) {
					optionMenu.getItem(i).setVisible(true);
				}
			}
		}
	}

	protected void showHtmlViewer(SolnerioMessage lastMessage) {
		mLastClickMessage = lastMessage;
		goToHtmlViewer(lastMessage, 102, false);
	}

	private View sendMenuView;
	private Spinner spinner;

	private void showSendActionBar(Action currentAction) {
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		getSupportActionBar().setCustomView(sendMenuView);
		getSupportActionBar().getCustomView().setVisibility(View.VISIBLE);

		// All menu items are hidden while the send action bar is showing. showAllMenuItem brings
		// them back.
		hideAllMenuItem();
		// A null action is treated as a reply.
		if (currentAction == null) {
			currentAction = Action.REPLY;
		}
		switch (currentAction) {
		case REPLY:
		case DRAFT:
			spinner.setSelection(0);
			break;
		case REPLY_ALL:
			spinner.setSelection(1);
			break;
		case FORWARD:
			// The forward entry sits at spinner index 2 in group conversations and at index 1
			// otherwise, matching the spinner's item layout.
			if (isGroupConversation()) {
				spinner.setSelection(2);
			} else {
				spinner.setSelection(1);
			}
			break;
		default:
			break;
		}
		ReplyActionSpinnerAdapter.getString(getContext(), currentAction);
		mBottomButtonPanel.hidePanel(false);
	}

	@Override
	public boolean onPreNotificationShow(String action, long accountId, long threadId, long message_id) {
		// Returns true only for events about the thread shown here.
		return threadId == mThreadId;
	}

	protected void onMailServiceError(Intent intent) {
		String message = intent.getStringExtra("message");
		// The service error text is toasted only in developer mode.
		if (SolnerioApplication.DEVELOPER_MODE && message != null) {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

	private void onMailDeleted(Intent intent) {
		long deleted_thread_id = intent.getLongExtra("thread_id", -1);
		// A missing thread id comes back as -1, so the guard ignores any broadcast without a valid
		// positive id.
		if (deleted_thread_id > 0 && deleted_thread_id == mThreadId) {
			long deleted_message_id = intent.getLongExtra("message_id", -1);

			if (fetchingIds != null && fetchingIds.contains(deleted_message_id)) {
				// The cast to Long makes this remove the element equal to the id. A bare long
				// would call remove(int index) instead.
				fetchingIds.remove((Long) deleted_message_id);
			}
			if (mFetchHelper != null) {
				mFetchHelper.onEmailDeleted(deleted_message_id);
			}
			SolnerioMessage deletedMessage = null;
			for (SolnerioMessage m : messages) {
				if (m.getId() == deleted_message_id) {
					deletedMessage = m;
					break;
				}
			}
			if (deletedMessage != null) {
				messages.remove(deletedMessage);
			}

			updateMessageList(false, false, false, false);
		}
	}

	private void onMailReceived(Intent intent) {
		long received_thread_id = intent.getLongExtra("thread_id", -1);
		if (mThreadId > 0 && received_thread_id == mThreadId) {
			long received_message_id = intent.getLongExtra("message_id", -1);
			boolean isNew = intent.getBooleanExtra("is_new", false);
			boolean isMine = intent.getBooleanExtra("is_mine", false);
			boolean isUpdate = true;
			// Only a new message sent by someone else is tracked as newly received. A new message
			// of our own skips the refresh, while an update to an existing message always
			// refreshes.
			if (isNew) {
				if (isMine) {
					isUpdate = false;
				} else {
					isUpdate = true;
					newlyReceivedMessages.add(received_message_id);
				}
			}
			if (isUpdate) {
				updateMessageList(false, false, false, false);
			}
		}
	}

	private void onThreadFlagsFetched(Intent intent) {
		long received_thread_id = intent.getLongExtra("thread_id", -1);
		if (mThreadId > 0 && received_thread_id == mThreadId) {
			boolean flagInitialized = intent.getBooleanExtra("initialize_flagged_flag_only", false);
			boolean flagsUpdated = intent.getBooleanExtra("flags_updated", false);
			// The list is refreshed only when both extras are set, so a plain flag update leaves
			// the UI as it is.
			if (flagsUpdated && flagInitialized) {
				DebugLogger.d("update UI for flagged flag initialized!!!");
				updateMessageList(false, false, false, false);
			}
		}
	}

	private void onMailContentFetched(Intent intent) {
		long threadId = intent.getLongExtra("thread_id", -1L);
		long messageId = intent.getLongExtra("message_id", -1L);
		if (mThreadId > 0 && threadId == mThreadId) {
			if (fetchingIds != null) {
				if (fetchingIds.contains(messageId)) {
					// The cast to Long selects remove(Object) rather than remove(int index).
					fetchingIds.remove((Long) messageId);
				}
				if (fetchContentTimeoutTimer != null) {
					fetchContentTimeoutTimer.cancel();
					// Each content fetch that arrives restarts the timeout window. The timer stays
					// stopped once no fetch is pending.
					if (fetchingIds.size() > 0) {
						fetchContentTimeoutTimer.start();
					}
				}
			}
			if (mFetchHelper != null) {
				mFetchHelper.onFetchEmailContentFinish(messageId);
			}
		}
	}

	private void onMailSent(Intent intent) {
		long send_thread_id = intent.getLongExtra("thread_id", -1);
		if (mThreadId > 0 && send_thread_id == mThreadId) {
		}
	}

	private void onSendMailFail(Intent intent) {
		long failed_thread_id = intent.getLongExtra("thread_id", -1);
		DebugLogger.e("thread_id : " + failed_thread_id + " , current thread id:" + mThreadId);
		if (mThreadId > 0 && failed_thread_id == mThreadId) {
			updateMessageList();
		}
	}

	private boolean recording_voice = false;
	View btnVoiceRecord;
	float previouspointy = 0;
	float previouspointx = 0;
	private boolean outOfRecordingArea = false;
	ValueAnimator recordingIndicatorAnimation;

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		int id = v.getId();
		final Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		if (id == R.id.subject || id == R.id.content || id == R.id.to_text || id == R.id.cc_text || id == R.id.bcc_text || id == R.id.to || id == R.id.cc || id == R.id.bcc) {
			v.setOnFocusChangeListener(this);
		}

		switch (v.getId()) {
		case R.id.voice_record_button:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				((ScrollView) recordingPanelContainer).requestDisallowInterceptTouchEvent(true);
				vibe.vibrate(30);
				outOfRecordingArea = false;
				findViewById(R.id.voice_record_button).setBackgroundResource(R.drawable.voice_record_button_blue);
				findViewById(R.id.voice_recording_indicator).setVisibility(View.VISIBLE);
				recordingIndicatorAnimation.start();
				startRecording();
				GATrackerManager.sendButtonClickEvent(this, "ConversationView", "voice_start_record");
				break;

			case MotionEvent.ACTION_MOVE: {
				previouspointy = event.getY();
				previouspointx = event.getX();
				// Outside the button when the touch leaves its local bounds: y above 0 or below
				// the height, x left of 0 or right of the width. Status is redrawn only when the
				// inside/outside state flips, not on every move event.
				if (previouspointy > btnVoiceRecord.getHeight() || previouspointx > btnVoiceRecord.getWidth() || previouspointy < 0 || previouspointx < 0) {
					if (!outOfRecordingArea) {
						outOfRecordingArea = true;
						updateRecordingStatus();
					}
				} else {
					if (outOfRecordingArea) {
						outOfRecordingArea = false;
						updateRecordingStatus();
					}
				}
				break;

			}
			case MotionEvent.ACTION_UP:
				previouspointy = event.getY();
				previouspointx = event.getX();
				if (recording_voice) {
					// Lifting the finger outside the button cancels the recording and lifting
					// inside finishes it. Nothing happens unless a recording is under way.
					if (previouspointy > btnVoiceRecord.getHeight() || previouspointx > btnVoiceRecord.getWidth() || previouspointy < 0 || previouspointx < 0) {
						cancelVoiceRecording(false, true);
						GATrackerManager.sendButtonClickEvent(this, "ConversationView", "voice_cancel_record");
					} else {
						vibe.vibrate(30);
						finishVoiceRecording();
					}
				}
				break;
			default:
				break;
			}
			break;
		}
		// Returns false, so the event is never consumed here and the views still get their normal
		// touch handling.
		return false;
	}

	private void showVoiceRecordLayout() {
		mAttachmentModule.removeAllAttachments();
		SolnerioMessage lastMessage = getLastMessage();
		if (lastMessage != null) {
			setHtmlQuoteText(Action.REPLY, lastMessage);
			addInlineAttachment(lastMessage);
		}

		// The height is read with getHeight, so it is the last laid-out height, not the measured
		// one.
		recordingPanel.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int height = recordingPanel.getHeight();
		DebugLogger.d("recording panel height!!!!!!! - " + height);

		// Grows the panel from 0 to height + 1 over 200 ms. The shared update listener applies
		// each animated value.
		ValueAnimator va = ValueAnimator.ofInt(0, height + 1).setDuration(200);
		va.addUpdateListener(recordingPanelHeightUpdateListener);
		va.addListener(recordingPanelExpandAnimatorListener);
		va.start();
		recordingPanel.setVisibility(View.VISIBLE);

		TextView headerText = (TextView) findViewById(R.id.voice_header_text);
		headerText.setTextColor(MessageListConst.VOICE_GREY);
		headerText.setText(getString(R.string.voice_record));
		TextUtil.setRobotoLight(headerText);
	}

	Animator.AnimatorListener recordingPanelExpandAnimatorListener;

	Animator.AnimatorListener recordingPanelCollapseAnimatorListener;

	ValueAnimator.AnimatorUpdateListener recordingPanelHeightUpdateListener;

	private void hideVoiceRecordLayout() {
		recordingPanel.setVisibility(View.VISIBLE);
		// Collapses only when the panel is not tagged "down_to_bottom"; a non-String tag also
		// skips the collapse.
		if (recordingPanel.getTag() == null || (recordingPanel.getTag() instanceof String && !recordingPanel.getTag().equals("down_to_bottom"))) {
			recordingPanel.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			int height = recordingPanel.getHeight();
			DebugLogger.d("recording panel height!!!!!!! - " + height);

			// Reverse of the expand animation, from height + 1 down to 0.
			ValueAnimator va = ValueAnimator.ofInt(height + 1, 0).setDuration(200);
			va.addUpdateListener(recordingPanelHeightUpdateListener);
			va.addListener(recordingPanelCollapseAnimatorListener);
			va.start();

		}
	}

	View recordingPanelContainer;

	View recordingPanel;

	private Context getContext() {
		return this;
	}

	private void showDiscardDraftAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.discard_draft);
		builder.setPositiveButton(R.string.discard, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteDraft();
				cancelSend();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		// Saving the draft also closes the activity, while discarding only cancels the send.
		// Cancel leaves everything as it is.
		builder.setNeutralButton(R.string.save_draft, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveDraft();
				Toast.makeText(ConvThreadActivity.this, R.string.draft_saved, Toast.LENGTH_SHORT).show();
				cancelSend();
				finish();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

}
