package com.solnerio.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.solnerio.activity.messagelist.MessageListButtonPanel;
import com.solnerio.activity.messagelist.MessageListCache;
import com.solnerio.activity.messagelist.MessageListReplyModule;
import com.solnerio.activity.messagelist.MessageListUI;
import com.solnerio.activity.messagelist.renderer.MixViewRenderer;
import com.solnerio.activity.messagelist.renderer.VoiceViewRenderer;
import com.solnerio.adapter.ComposeAttachmentAdapter;
import com.solnerio.analytics.GATrackerManager;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.database.DataSource;
import com.solnerio.mail2.ArchiveThreadHelper;
import com.solnerio.mail2.ImportantFlagHelper;
import com.solnerio.mail2.MessageSeenHelper;
import com.solnerio.mail2.MessageSender;
import com.solnerio.mail2.ThreadActions;
import com.solnerio.helper.FolderListHelper;
import com.solnerio.model.Account;
import com.solnerio.model.Attachment;
import com.solnerio.model.Group;
import com.solnerio.model.Member;
import com.solnerio.model.MessageThread;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.DownloadUtil;
import com.solnerio.util.LogUtil;
import com.solnerio.util.SolnerioUtil;
import com.solnerio.widget.WemailMessageListScrollView;
import com.wemail.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

@SuppressLint("NewApi")
public class ConvThreadActivity extends BaseActivity implements
		SensorEventListener, View.OnClickListener, View.OnFocusChangeListener,
		View.OnTouchListener, EmojiconGridFragment.OnEmojiconClickedListener,
		EmojiconsFragment.OnEmojiconBackspaceClickedListener,
		ComposeAttachmentAdapter.ComposeAttachmentListener,
		MessageSender.SendingListener,
		WemailMessageListScrollView.ScrollViewListener {

    public static enum Action {
        REPLY, REPLY_ALL, FORWARD, DRAFT
    }

    private Action mCurrentAction;

    protected long mThreadId;

    Account mAccount;
    DataSource mDataSource;
    List<SolnerioMessage> messages;

    // local folder from where this conversation is existed from
    protected String mLocalFolder = null;
    private boolean mFromSelfNote = false;
    private ImageButton starView;

    private HashMap<String, Boolean> mExpandedMapping = new HashMap<String, Boolean>();

    private MessageListButtonPanel mBottomButtonPanel;
    private MessageListReplyModule mReplyModule;
    private WemailMessageListScrollView messageScroller;

    private MixViewRenderer mMixViewRenderer;
    private VoiceViewRenderer mVoiceViewRenderer;
    private MessageListCache mCache;
    private MessageListUI mListUI;
    private SolnerioMessage mReplyToMessage;
    private long replyToMessageId = -1;

    protected Set<Member> mAllMembers;
    protected Set<Member> mAllMembersWithoutMe;

    Member mMemberMe;

    private boolean showEmojiPanelAfterKeyboardCollapsed = false;

    private boolean isFocusedEditTextEnabledEmoji = false;

    private EmojiconsFragment emojiPanel;
	private boolean keyboardShown = false;

    private Group mParentGroup;
    private MessageThread mParentThread;

    /**
     * Keeps the first message seen for each Message-ID value and drops every later one, so list
     * order decides which copy survives. Each message must carry a Message-ID header; the header
     * is read with no null check.
     */
    private void removeDuplicateMessages(List<SolnerioMessage> messages)
    {
        HashMap<String, Boolean> mapMessageId = new HashMap<String, Boolean>();

        // Removal goes through the iterator because calling messages.remove inside the loop would
        // throw ConcurrentModificationException.
        Iterator<SolnerioMessage> it = messages.iterator();
        while (it.hasNext()) {
            SolnerioMessage message = it.next();
            if (mapMessageId.containsKey(message.getHeader("Message-ID").value))
            {
                DebugLogger.d("removeDuplicateMessages m:"+message.getId()+"|header:"+message.getHeader("Message-ID").value);
                it.remove();
            }else
            {
                mapMessageId.put(message.getHeader("Message-ID").value, true);
            }
        }
    }

    /**
     * Removes messages whose status is 9 or 10 from the list in place; every other status is kept.
     */
    private void removeDraftMessages(List<SolnerioMessage> messages)
    {
        Iterator<SolnerioMessage> it = messages.iterator();
        while (it.hasNext()) {
            SolnerioMessage message = it.next();
            if (message.getStatus() == 9
                    || message.getStatus() == 10)
            {
                it.remove();
            }
        }
    }

    /**
	 * Looks up the message with replyToMessageId in messages when
	 * mReplyToMessage is not set.
	 *
	 * IMPORTANT: call after messages is set.
	 */
	public boolean restoreReplyToMessage() {
		// Does nothing if no id was saved (-1) or the message is already set, so calling it twice
		// is harmless. Returns false when the saved id is not in messages.
		if (replyToMessageId != -1 && mReplyToMessage == null) {
			for (SolnerioMessage message : messages) {
				if (message.getId() == replyToMessageId) {
					mReplyToMessage = message;
					DebugLogger.d("restore!!! - replyToMessageId: "
							+ replyToMessageId);
					return true;
				}
			}
		}

		return false;
	}

    /**
     * Restores the attachments of the message being replied to or forwarded.
     * @param message
     */
    private void restoreReplyToMessageAttachments(SolnerioMessage message) {
        if (message == null) {
            return ;
        }

        // Only a forward takes the original's attachments along; reply and reply-all get the
        // inline attachments alone.
        if (mCurrentAction == Action.FORWARD) {
            prefetchAttachmentToForward(message);
        }

        addInlineAttachment(message);
    }

    private void showMessageLoadingInterface() {
        View loadingMessage = findViewById(R.id.loadingMessage);
        if (loadingMessage != null)
            loadingMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Messages from the account owner slide in from the right and all others from the left,
     * matching the side each one sits on.
     */
    public void notifyMessageAdded(View view, SolnerioMessage mCurrentMessage, int mCurrentPosition) {
        // Add animation for mCurrentMessage
        view.startAnimation(AnimationUtils.loadAnimation(this,
                (mCurrentMessage.isFromMe(mAccount.getEmail())) ?
                        R.anim.slide_in_from_right :
                        R.anim.slide_in_from_left));
    }

	private void hideLoadingMessageInterface() {
		View loadingMessage = findViewById(R.id.loadingMessage);
		if (loadingMessage != null)
			loadingMessage.setVisibility(View.GONE);
	}

	/**
	 * Reuses the row at position when it already has the right layout. Otherwise it swaps in a
	 * fresh voice or mix row at the same index, so the container's child order stays lined up with
	 * message positions. A child must already exist at position, since getChildAt is dereferenced
	 * without a null check.
	 */
	private View configMessageView(View view, SolnerioMessage message, int position) {
		LinearLayout baseLayout = mListUI.getContainer();

		// type 3 is a voice message
		if (message.getType() == 3) {

            // A row built for the other message type lacks voice_message_id and has to be replaced
            // before the renderer can fill it.
            View rowView = baseLayout.getChildAt(position);

            if (rowView.findViewById(R.id.voice_message_id)==null) {

                baseLayout.removeViewAt(position);
                view = getLayoutInflater().inflate(R.layout.voice_message_row, null);

                baseLayout.addView(view, position);

            }

			view = mVoiceViewRenderer.getView(view, message, position);
		} else {

            View rowView = baseLayout.getChildAt(position);

            if (rowView.findViewById(R.id.mix_message_id)==null) {

                baseLayout.removeViewAt(position);
                view = getLayoutInflater().inflate(R.layout.mix_message_row, null);

                baseLayout.addView(view, position);

            }

			view = mMixViewRenderer.getView(view, message, position);
		}

		return view;
	}

	private void onEmailAddressClicked(Member member) {
		Intent newIntent = new Intent(this, DrawerFragmentActivity.class);
		newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		newIntent.setData(Uri.parse("mailto:" + member.email));
		startActivity(newIntent);

	}

	/**
	 * Image attachments open in the image viewer at their place among the image attachments only.
	 * Other files open directly if present on disk and are downloaded first if not. An attachment
	 * with no local path always goes through the download dialog.
	 */
	private void onAttachmentClick(final SolnerioMessage message,
			final Attachment attach, final ArrayList<Attachment> allAttachments) {

		String fPath = attach.getLocalFilePath();

		File file = null;
		this.mTargetFile = null;

		if (fPath != null) {
			file = new File(fPath);
		}

		if (file != null) {

			mTargetFile = file;

			if (SolnerioUtil.isAndroidSupportedImageDecodeFormat(attach)) {

				ArrayList<Attachment> imageAttachments = new ArrayList<Attachment>();
				for (Attachment a : allAttachments) {
					if (SolnerioUtil.isAndroidSupportedImageDecodeFormat(a)) {
						imageAttachments.add(a);
					}
				}

				// The index counts images only. With attachments [pdf, jpg, png], clicking the png
				// gives 1, not 2.
				int imageIndex = imageAttachments.indexOf(attach);
				// The viewer is told the message is still syncing when it is in sync, waiting for
				// a new UID, or unassigned.
				boolean isInSync = message.isInSync()
						|| message.isPendingNewUid() || message.isUnassigned();
				goToImageViewer(message.getAccount(), message.getId(), isInSync,
						imageIndex, message.getSubject());

			} else {
				if (file.exists()) {
					DownloadUtil.openFile(ConvThreadActivity.this, file);
				} else {
					ProgressDialog dialog = new ProgressDialog(ConvThreadActivity.this);
					DownloadUtil.startDownloadDialog(ConvThreadActivity.this, mAccount
							, new Attachment[] { attach }, new DownloadUtil.OnFileDownloadListener() {
						@Override
						public void onDownloadFinish(File file) {
							// Holds the downloaded file in mTargetFile, because the path handed
							// back by the download may differ from the one the attachment had
							// stored.
							mTargetFile = file;
							DownloadUtil.openFile(ConvThreadActivity.this, file);
						}
					}, dialog);
				}
			}

		} else {
			ProgressDialog dialog = new ProgressDialog(ConvThreadActivity.this);
			DownloadUtil.startDownloadDialog(ConvThreadActivity.this, mAccount
					, new Attachment[] { attach }, new DownloadUtil.OnFileDownloadListener() {
				@Override
				public void onDownloadFinish(File file) {
					mTargetFile = file;
					DownloadUtil.openFile(ConvThreadActivity.this, file);
				}
			}, dialog);
		}
	}

	/**
	 * The stored value is put under the message's cache id. isExpanding reads it back as
	 * "expanded", so passing true means expanded, whatever the parameter is called.
	 */
	private void setExpanding(SolnerioMessage message, boolean collapsed) {
		mExpandedMapping.put(mCache.getCacheId(message), collapsed);
	}

	private boolean isExpanding(SolnerioMessage message) {
		Boolean expanding = mExpandedMapping.get(mCache.getCacheId(message));
		// A message never set counts as collapsed.
		return (expanding != null) ? expanding : false;
	}

	/**
	 * Base conversation messages are never online; subclasses override this.
	 */
	protected boolean isOnlineMessage(SolnerioMessage message) {
		return false;
	}

	protected String[] getSearchKeywords() {
		return null;
	}

	/**
	 * The thread is marked unseen off the main thread. A thread id of 0 or below means no stored
	 * thread, so nothing is marked.
	 */
	protected void asyncMarkUnseen() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if (mThreadId > 0) {
					markUnseenThread();
				}

				return null;
			}
		}.execute();
	}

	protected void asyncMarkSeen() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if (mThreadId > 0) {
					markSeenThread();
				}

				// Clears the group's new-message count only when it is above zero, which avoids a
				// database write when nothing changed.
				if(mParentGroup !=null)
				{
					if(mParentGroup.getNewCount()>0)
					{
						mDataSource.updateGroupContainNewValue(mParentGroup.getId(),0);
					}
				}

				return null;
			}

		}.execute();
	}

	private void markSeenThread() {
		MessageSeenHelper.setThreadSeen(ConvThreadActivity.this, mDataSource
				, mAccount.getEmail(), mThreadId, true);
	}

	private void markUnseenThread() {
		MessageSeenHelper.setThreadSeen(ConvThreadActivity.this, mDataSource
				, mAccount.getEmail(), mThreadId, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			GATrackerManager.sendButtonClickEvent(this,"ConversationView", "home_back");
			onBackPressed();
			return true;
		case R.id.action_delete:
			GATrackerManager.sendButtonClickEvent(this,"ConversationView", "menu_delete");

			// A self note already in trash cannot be deleted again. It only shows a toast and the
			// activity stays open. Every other case deletes (when a stored thread exists) and
			// closes.
			if (!mFromSelfNote || TextUtils.isEmpty(mLocalFolder)
					|| !mLocalFolder.equals(MailFolderConst.WEMAIL_TRASH)) {
				if (mThreadId > 0) {
					ThreadActions.deleteThread(this, mDataSource, mMemberMe.getEmail(), mThreadId);
				}
				finish();
				Toast.makeText(ConvThreadActivity.this, getString(R.string.deleted), Toast.LENGTH_LONG).show();
				defaultOverridePendingTransition();
			} else if (mFromSelfNote && !TextUtils.isEmpty(mLocalFolder)
					&& mLocalFolder.equals(MailFolderConst.WEMAIL_TRASH)) {
				// not run deleted
				Toast.makeText(
						ConvThreadActivity.this,
						getString(R.string.self_note_deleted),
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.action_media:

            // With one member in total, or one member besides me, the profile of that member
            // opens. The loop runs exactly once. Otherwise the group's media view opens if a
            // parent group and thread are known.
            if (mAllMembers.size() == 1) {
                for (Member member : mAllMembers) {
                    goToContactProfile(member);
                }
            } else if (mAllMembersWithoutMe.size() == 1) {
                for (Member member : mAllMembersWithoutMe) {
                    goToContactProfile(member);
                }
            }else if(mParentGroup != null && mParentThread != null)
            {
                goToMedia(mParentGroup.getId(),mParentThread.getMatcher(),mParentThread.getId());
            }
            GATrackerManager.sendButtonClickEvent(this,"ConversationView", "menu_media");
			break;
		case R.id.action_archive:
			GATrackerManager.sendButtonClickEvent(this,"ConversationView", "menu_archive");

			// sent self note is Archive or Trash
			if (!mFromSelfNote
					|| TextUtils.isEmpty(mLocalFolder)
					|| !(mLocalFolder.equals(MailFolderConst.WEMAIL_ARCHIVE) || mLocalFolder
							.equals(MailFolderConst.WEMAIL_TRASH))) {
				if (mThreadId > 0) {
					ArchiveThreadHelper.archiveThread(this, mDataSource, mMemberMe.getEmail(), mThreadId);
				}
				finish();
				Toast.makeText(ConvThreadActivity.this,
						getString(R.string.archived), Toast.LENGTH_LONG).show();
				// override animation
				defaultOverridePendingTransition();
			} else if (mFromSelfNote
					&& !TextUtils.isEmpty(mLocalFolder)
					&& (mLocalFolder.equals(MailFolderConst.WEMAIL_ARCHIVE) || mLocalFolder
							.equals(MailFolderConst.WEMAIL_TRASH))) {
				Toast.makeText(
						ConvThreadActivity.this,
						getString(mLocalFolder
								.equals(MailFolderConst.WEMAIL_ARCHIVE) ? R.string.self_note_archived
								: R.string.self_note_deleted),
						Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.action_move_to_folder:
			// Only non-system folders are offered. The chosen index maps straight into this list,
			// so the list must not change while the dialog is open.
			final ArrayList<String> folder = FolderListHelper.getNonSystemFolderList(mDataSource, mAccount);
			ArrayAdapter<String> folderAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, folder);

			AlertDialog.Builder menuAction = new AlertDialog.Builder(getActivity());
			menuAction.setTitle(getActivity().getString(R.string.move_to_folder));

			menuAction.setAdapter(folderAdapter,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ThreadActions.moveThread(ConvThreadActivity.this, mDataSource, mAccount.getEmail(), mThreadId, mLocalFolder, folder.get(which));
							dialog.dismiss();
							finish();
						}
					});
			menuAction.setNegativeButton(R.string.cancel, null);
			menuAction.show();
			break;
		case R.id.action_move_to_inbox:
			GATrackerManager.sendButtonClickEvent(this,"ConversationView", "menu_move_to_inbox");

			// A self note already in the inbox or the social/promotion folder is not moved, only
			// told so.
			if (!mFromSelfNote
					|| TextUtils.isEmpty(mLocalFolder)
					|| !(mLocalFolder.equals(MailFolderConst.WEMAIL_INBOX) || mLocalFolder
							.equals(MailFolderConst.WEMAIL_SOCIAL_PROMOTION))) {
				if (mThreadId > 0) {
					ThreadActions.moveThread(this, mDataSource, mMemberMe.getEmail(), mThreadId, mLocalFolder, MailFolderConst.WEMAIL_INBOX);
				}
				finish();
				Toast.makeText(ConvThreadActivity.this,
						getString(R.string.move_to_inbox), Toast.LENGTH_LONG)
						.show();
				// override animation
				defaultOverridePendingTransition();
			} else if (mFromSelfNote
					&& !TextUtils.isEmpty(mLocalFolder)
					&& (mLocalFolder.equals(MailFolderConst.WEMAIL_INBOX) || mLocalFolder
							.equals(MailFolderConst.WEMAIL_SOCIAL_PROMOTION))) {
				Toast.makeText(ConvThreadActivity.this,
						getString(R.string.self_note_inbox), Toast.LENGTH_LONG)
						.show();
			}
			break;
		case R.id.action_reply:
			showReply(getLastMessage(), Action.REPLY);
			GATrackerManager.sendButtonClickEvent(this,"ConversationView", "menu_reply");

			break;
		case R.id.action_reply_all:
			showReply(getLastMessage(), Action.REPLY_ALL);
			GATrackerManager.sendButtonClickEvent(this,"ConversationView", "menu_reply_all");
			break;
		case R.id.action_forward:
			// Forward from the menu uses the last entry in messages and throws if the list is
			// empty.
			showReply(messages.get(messages.size() - 1), Action.FORWARD);
			GATrackerManager.sendButtonClickEvent(this,"ConversationView", "menu_reply");
			break;
		case R.id.action_mark_as_unread:
			asyncMarkUnseen();
			GATrackerManager.sendButtonClickEvent(this,"ConversationView", "menu_mark_as_unread");
			// RESULT_OK lets the caller refresh its list after the thread turns unread.
			setResult(RESULT_OK);
			finish();
			Toast.makeText(ConvThreadActivity.this,
					getString(R.string.marked_as_unread), Toast.LENGTH_LONG)
					.show();

			defaultOverridePendingTransition();
		}

		// All handled cases still fall through to the superclass, so the return value comes from
		// there rather than from the switch.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A conversation counts as a group only when it has more than one member other than me. A null
	 * set counts as not a group.
	 */
	public boolean isGroupConversation() {

		if (mAllMembersWithoutMe != null) {
			return (mAllMembersWithoutMe.size() > 1);
		}
		return false;
	}

	private boolean isEmojiKeyboardShown()
	{
		return findViewById(R.id.emoji_panel_container).getVisibility() == View.VISIBLE;
	}

	@Override
	public void onBackPressed() {
		if(isVoiceMailNotComposed())
		{
			super.onBackPressed();
			defaultOverridePendingTransition();
		}
		else if (mReplyModule.isShowingReply()) {
			if(isEmojiKeyboardShown())
			{
				findViewById(R.id.emoji_panel_container).setVisibility(View.GONE);

				changeKeyboardState(true);

			}else
			{
				checkDiscardBeforeCancelSend();
			}
			// Returns here so the activity stays open while a reply is being composed.
			return;
		} else if (isShowingVoiceRecord()) {
			LogUtil.d("ConvThreadActivity", "isShowingVoiceRecord");
			cancelVoiceRecording(true, false);
		} else {
			super.onBackPressed();
			defaultOverridePendingTransition();
		}
	}

    private void defaultOverridePendingTransition() {
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

	@Override
	public void onClick(View v) {
		int viewId = v.getId();

		if (viewId == R.id.voice_btn) {
			mBottomButtonPanel.hidePanel(true);
			GATrackerManager.sendButtonClickEvent(this,"ConversationView", "voice_compose");
		} else if (viewId == R.id.reply_btn) {
			// handle reply
			showReply(getLastMessage(), Action.REPLY);
			GATrackerManager.sendButtonClickEvent(this, "ConversationView", "reply");

		} 
			else if (viewId == R.id.reply_all_btn) {

			showReply(getLastMessage(), Action.REPLY_ALL);
			GATrackerManager.sendButtonClickEvent(this, "ConversationView", "reply_all");
		} else if (viewId == R.id.forward_btn) {
			showReply(getLastMessage(), Action.FORWARD);
			GATrackerManager.sendButtonClickEvent(this, "ConversationView", "forward");
		} else if (viewId == R.id.show_quoted_text) {

			String qText = getHtmlQuoteText();
			mReplyModule.showQuotedText("", qText);

		} else if (viewId == R.id.send_btn || viewId == R.id.send_btn_wrapper) {
			// An empty reply gets a confirmation alert instead of being sent at once.
			if (mReplyModule.shouldShowContentAlert(mAccount.getEmail()))
				showEmptyContentAlert();
			else
				sendAsync();

			GATrackerManager.sendButtonClickEvent(this,"ConversationView", "send");
		} else if (viewId == R.id.cancel_send_btn) {

			// clicks on the cancel button are ignored here

		} else if (viewId == R.id.more_btn || viewId == R.id.more_btn_wrapper) {
			toggleMore();
		}
		else if (viewId == R.id.attachment_button) {
			showFileChooser();
		} else if (viewId == R.id.indicator_message_received) {

			scrollToFirstNewMessage();

			GATrackerManager.sendButtonClickEvent(this, "ConversationView", "new_message_recevied");
		}
		else if (viewId == R.id.btn_close)
        {
            cancelVoiceRecording(true, false);
        }else if(viewId == R.id.emoji_button)
        {
            // The emoji button does nothing unless the focused field accepts emoji.
            if (isFocusedEditTextEnabledEmoji) {
                if (isEmojiKeyboardShown()) {
                    if(isPortrait())
						showKeyboard(mListUI.getContainer());
					else {
						hideEmojiKeyboard();
					}
                } else {

                    changeKeyboardState(false);

					// In landscape the soft keyboard state is ignored and the emoji panel shows at
					// once.
					if(!isPortrait())
					{
						keyboardShown = false;
					}

                    // With the soft keyboard up, the emoji panel waits until the keyboard has
                    // collapsed so the two never show together.
                    if(keyboardShown)
                    {
                        hideKeyboard(mListUI.getContainer());
                        showEmojiKeyboardPending();

                    }else
					{
						showEmojiKeyboard();
					}
                }
            }

        }else if(viewId == R.id.camera_button)
        {
        	openTakePictureIntent();
        } else if(viewId == R.id.gallery_button)
        {
        	showImageChooser();
        }else if (viewId == R.id.icon_star || viewId == R.id.icon_star_wrapper)
		{
			// The star toggles locally first, and the new state is then saved as the thread's
			// important flag.
			starView.setSelected(starView.isSelected() == true ? false:true);
			ImportantFlagHelper.markImportant(this, mDataSource, mAccount.getEmail(), mThreadId, starView.isSelected());
		}
	}

	private void showEmojiKeyboardPending()
    {
        // Only sets a flag; the panel is shown once the keyboard has collapsed.
        showEmojiPanelAfterKeyboardCollapsed = true;
    }

	private void initEmojiKeyboard() {
		// The fragment is created on first use and reused after that, because showEmojiKeyboard
		// only builds it while emojiPanel is null.
		emojiPanel = EmojiconsFragment.newInstance(false);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.emoji_panel_container, emojiPanel).commit();
	}

	private void showEmojiKeyboard() {
		if (emojiPanel == null) {
			initEmojiKeyboard();
		}

		updateEmojiKeyboard(true);

        // The scroll is posted so it runs after layout has taken the new emoji panel into account.
        // Scrolling to the content height keeps the newest message in view.
        messageScroller.post(new Runnable() {
            @Override
            public void run() {
                messageScroller.scrollTo(0, messageScroller.getChildAt(0).getHeight());
            }
        });
	}

    private File mTargetFile;

}
