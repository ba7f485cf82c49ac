package com.solnerio.activity;
import android.annotation.SuppressLint;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.rockerhieu.emojicon.b_2;
import com.rockerhieu.emojicon.h;
import com.solnerio.CrashReport;
import com.solnerio.activity.messagelist.FetchContentHelper;
import com.solnerio.activity.messagelist.MessageListCache;
import com.solnerio.activity.messagelist.MessageListReplyModule;
import com.solnerio.activity.messagelist.MessageListUI;
import com.solnerio.activity.messagelist.renderer.MixViewRenderer;
import com.solnerio.activity.messagelist.renderer.VoiceViewRenderer;
import com.solnerio.adapter.ComposeAttachmentAdapter;
import com.solnerio.database.DataSource;
import com.solnerio.mail2.ImportantFlagHelper;
import com.solnerio.mail2.DraftHelper;
import com.solnerio.mail2.MessageSender;
import com.solnerio.model.Account;
import com.solnerio.model.Attachment;
import com.solnerio.model.Member;
import com.solnerio.model.MessageThread;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.LogUtil;
import com.solnerio.util.SolnerioUtil;
import com.solnerio.widget.WemailMessageListScrollView;
import com.wemail.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@SuppressLint("NewApi")
public class ConvThreadActivity extends BaseActivity implements SensorEventListener,
		View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener,
		b_2.a_2, h.b_2,
		ComposeAttachmentAdapter.ComposeAttachmentListener,
		MessageSender.SendingListener,
		WemailMessageListScrollView.ScrollViewListener {

    protected long mThreadId;

    protected String mLocalFolder = null;

    private boolean mFromSelfNote = false;

    Account mAccount;
    Member mMemberMe;
    DataSource mDataSource;
    Handler mHandler;

    // Message that the reply refers to
    private SolnerioMessage mReplyToMessage;

    private VoiceViewRenderer mVoiceViewRenderer;
    private MixViewRenderer mMixViewRenderer;

    private FetchContentHelper mFetchHelper;
    private MessageListCache mCache;
    private MessageListReplyModule mReplyModule;

    private MessageListUI mListUI;

    List<SolnerioMessage> messages;
    HashMap<Long, View> mContentViews;

    private List<Long> messagesShownRecord = new ArrayList<Long>();
    private List<Long> newlyReceivedMessages = new ArrayList<Long>();
    private ProgressBar loadMoreIndicator;
    private ImageButton starView;

    private MessageThread mParentThread;

    private boolean mIsReplyActionFromNotification = false;

    private int messageOffset;
    private boolean containsVisibleMessages = false;
    private boolean contentUpdated = false;
    private boolean lastTaskCanceled = false;
    private WemailMessageListScrollView messageScroller;
    private int scrollViewVerticalOffset;

    private List<Long> expandedByDefaultMessageIds = new ArrayList<Long>();

    private long firstUnreadMessageId = 0;

    private SolnerioMessage mDraftMessage = null;

    private Runnable mShowDraftRunnable = new Runnable() {
        @Override
        public void run() {
            showReply(null, Action.DRAFT);
        }
    };

    /**
     * Loads the thread's messages in the background, builds rows for them, then decides which rows
     * to show and where to scroll. The negative results are sentinels that onPostExecute switches
     * on; any value of zero or more is the message count.
     */
    private class UpdateMessageTask extends AsyncTask<Void, Integer, Integer> {

        private static final int RESULT_LOAD_MSG_EXCEPTION = -2;
        private static final int RESULT_FETCH_CONTENT_EXCEPTION = -3;
        private static final int RESULT_NO_UPDATE = -1;
        boolean runInitRoutine = false;
        boolean isRestore = false;
        boolean scrollToBottomAfterLoad = false;
        boolean isConfigurationChanged = false;
        boolean replyToMessageRestored = false;

        /**
         * Runs on the constructing thread, so the loading interface appears at once when no
         * message is visible yet, and the load-more indicator is hidden so the two never show
         * together.
         */
        public UpdateMessageTask(boolean runInitRoutine, boolean isRestore, boolean scrollToBottom, boolean isConfigurationChanged) {
            this.runInitRoutine = runInitRoutine;
            this.isRestore = isRestore;
            this.scrollToBottomAfterLoad = scrollToBottom;
            this.isConfigurationChanged = isConfigurationChanged;
            if (!containsVisibleMessages) {
                if (loadMoreIndicator != null && loadMoreIndicator.getVisibility() == View.VISIBLE)
                    loadMoreIndicator.setVisibility(View.GONE);
                showMessageLoadingInterface();
            }
        }

        /**
         * Compares by position, so the same messages in a different order count as updated. A
         * change in completeFetch, or in the helper's first unread id (0 when there is no helper),
         * also counts, so rows are rebuilt once content or unread state moves.
         */
        private boolean isMessageListUpdated(List<SolnerioMessage> oldCollection, List<SolnerioMessage> newCollection) {
            if (oldCollection.size() != newCollection.size())
                return true;
            int msgCount = oldCollection.size();
            for (int j = 0; j < msgCount; j++) {
                SolnerioMessage m1 = oldCollection.get(j);
                SolnerioMessage m2 = newCollection.get(j);
                if (m1.getId() != m2.getId())
                    return true;
                if (m1.isCompleteFetch() != m2.isCompleteFetch())
                    return true;
            }
            if ((mFetchHelper != null ? mFetchHelper.getFirstUnreadMessageId() : 0) != firstUnreadMessageId)
                return true;
            return false;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {

                List<SolnerioMessage> updateMessages = loadMessages();
                // Read here, before the no-update check, so that onPostExecute can still show the
                // pending draft on the early-return path.
                mDraftMessage = DraftHelper.getPendingMessage(mDataSource, mThreadId,
                        mAccount.getEmail());

                // Duplicates and drafts are removed before the comparison; otherwise a draft row
                // would always make the list look updated and force a rebuild.
                removeDuplicateMessages(updateMessages);
                removeDraftMessages(updateMessages);

                // The shortcut applies only when nothing changed and the previous task was not
                // canceled and contentUpdated is false. Once onPostExecute has set contentUpdated
                // to true, every later run rebuilds the rows.
                if ((isMessageListUpdated(messages, updateMessages) == false) && lastTaskCanceled == false && (contentUpdated == false)) {
                    DebugLogger.d("no update!!!");
                    return RESULT_NO_UPDATE;
                }
                // The shared list is replaced in place from the background thread, so any reader
                // on the UI thread sees the new contents from here on.
                messages.clear();
                messages.addAll(updateMessages);

                replyToMessageRestored = restoreReplyToMessage();
                // Sends the count so the UI thread can add placeholder rows before the content
                // work below, which may be slow.
                publishProgress(messages.size());

            } catch (Exception ex) {
                CrashReport.logHandledException(ex);
                LogUtil.printStackTrace(ex);
                DebugLogger.d("exception caught when loading msgs!!!");
                return RESULT_LOAD_MSG_EXCEPTION;
            }

            try {
                ArrayList<Long> fetchingIds = new ArrayList<Long>();
                // TreeMap keeps entries ordered by message id, so onFetchEmailContentStart is
                // called in ascending id order whatever order the list has. It maps id to post
                // time in milliseconds.
                Map<Long, Long> mapMessageIds = new TreeMap<Long, Long>();
                // Walks from newest to oldest so the cache is warmed first for the messages shown
                // at the bottom; cancellation stops only this warming loop.
                for (int i = messages.size() - 1; i >= 0; i--) {
                    SolnerioMessage message = messages.get(i);

                    if (isCancelled()) {
                        break;
                    }

                    if (!message.isCompleteFetch()) {
                        fetchingIds.add(message.getId());
                        mapMessageIds.put(message.getId(), message.getTime().getTime());
                    }
                    mCache.getAvatarBitmap(message);
                    mCache.getTrimmedText(message);
                    mCache.getSendToText(message, mMemberMe, true);
                    mCache.getSendToText(message, mMemberMe, false);
                    // type 3: voice message
                    if (message.getType() == 3) {
                        Attachment[] attachments = message.getAttachments();
                        // Voice messages are assumed to carry their audio as the first attachment;
                        // the duration is read from "<voice dir>/<name>" and cached.
                        Attachment attachment = attachments[0];
                        String attachmentPath = SolnerioUtil.getVoiceFilePath(mAccount.getEmail()) + "/" + attachment.getName();
                        mCache.getVoiceDuration(attachmentPath);
                    }
                }

                if (mapMessageIds.size() > 0) {
                    for (Map.Entry<Long, Long> entry : mapMessageIds.entrySet()) {
                        long messageId = entry.getKey();
                        long postTime = entry.getValue();
                        if(mFetchHelper != null)
                            mFetchHelper.onFetchEmailContentStart(messageId, postTime);
                    }
                    fetchMailContents(fetchingIds);
                }
            } catch (Exception ex) {
                CrashReport.logHandledException(ex);
                LogUtil.printStackTrace(ex);
                DebugLogger.d("exception caught when fetching content!!!");
                // Pauses one second before reporting the failure, so the refetch started by
                // onPostExecute does not retry immediately in a tight loop.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return RESULT_FETCH_CONTENT_EXCEPTION;
            }

            // A failure while setting flags is only logged; the messages still load and the count
            // is returned.
            try {
                ImportantFlagHelper.initializeFlaggedFlag(ConvThreadActivity.this, mDataSource, mAccount.getEmail(),
                        mLocalFolder, mThreadId, messages, 1);
            } catch (Exception ex) {
                DebugLogger.d("exception caught when fetching flags!!!");
                LogUtil.printStackTrace(ex);
            }

            // Without a parent thread, the id is taken from the newest (last) message, which may
            // replace the original mThreadId.
            if (mParentThread == null && messages.size() > 0) {
                mThreadId = messages.get(messages.size()-1).getThreadId();
                mParentThread = mDataSource.getThreadByThreadId(mThreadId);
            }
            return messages.size();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Rows are reused across runs. Only indices from the current child count up to the new
            // count get a row, and each starts hidden. For example, 4 existing rows and 6 messages
            // add rows 4 and 5.
            int noOfMessages = values[0];
            if (noOfMessages > 0) {
                int containerSize = mListUI.getChildCount();
                for (int i = containerSize; i < noOfMessages; i++) {
                    View view;
                    if (messages.get(i).getType() == 3) {
                        view = mVoiceViewRenderer.inflate(getActivity());
                    } else {
                        view = mMixViewRenderer.inflate(getActivity());
                    }
                    view.setVisibility(View.GONE);
                    mListUI.getContainer().addView(view);
                }
            }
        }

        @Override
        protected void onPostExecute(Integer newMsgCount) {

            DebugLogger.wtf("result:" + newMsgCount);

            // NO_UPDATE leaves the rows untouched. A load failure restarts the whole update unless
            // this task or the previous one was canceled. A fetch failure triggers a refetch and
            // then still renders the messages already loaded.
            switch (newMsgCount) {
                case RESULT_NO_UPDATE:
                    hideLoadingMessageInterface();
                    if (mDraftMessage != null) {
                        mHandler.postDelayed(mShowDraftRunnable, 500);
                    }
                    return;
                case RESULT_LOAD_MSG_EXCEPTION:
                    if (!isCancelled() && !lastTaskCanceled) {
                        DebugLogger.wtf("RESULT_LOAD_MSG_EXCEPTION recall updateMessageList");
                        updateMessageList(false, false, false, false);
                    } else {
                        DebugLogger.wtf("RESULT_LOAD_MSG_EXCEPTION cancel");
                    }

                    return;
                case RESULT_FETCH_CONTENT_EXCEPTION:
                    if (!isCancelled() && !lastTaskCanceled) {
                        DebugLogger.wtf("RESULT_LOAD_MSG_EXCEPTION recall refetchMailContents");
                        refetchMailContents(true);
                    } else {
                        DebugLogger.wtf("RESULT_FETCH_CONTENT_EXCEPTION cancel");
                        return;
                    }

                    break;
                default:
            }

            starView.setSelected( containsFlaggedMessags() );

            if (!mFromSelfNote && messages != null && messages.size() != 0) {
                for (SolnerioMessage m : messages) {
                    if (m.getLabels() != null) {
                        List<String> labels = Arrays.asList(m.getLabels());
                        // One message carrying the "\\Inbox" label is enough to hide the
                        // move-to-inbox action for the whole thread.
                        if (labels.contains("\\Inbox")) {
                            // hide move to inbox
                            hideMenuItem(R.id.action_move_to_inbox);
                            break;
                        }
                    }
                }
            }

            try {
                // Measured before the rows change, so that scrolling can later keep the same
                // distance from the bottom.
                int previousScrollHeightFromBottom = messageScroller.getChildAt(0).getHeight()
                        - scrollViewVerticalOffset;

                long previousMessageIdAtTop = getMessageIdAtTop();
                int totalMessage = messages.size();
                mContentViews = new HashMap<Long, View>(totalMessage);
                boolean reachUnreadMail = false;

                long firstUnreadTimestamp = 0;
                if (mFetchHelper != null)
                    firstUnreadTimestamp = mFetchHelper.getFirstUnreadMessageTimestamp();
                if (mFetchHelper != null) {
                    firstUnreadMessageId = mFetchHelper.getFirstUnreadMessageId();
                } else {
                    firstUnreadMessageId = 0;
                }
                SolnerioMessage latestMessage = messages.get(totalMessage - 1);
                // The newest message decides whether anything is visible; if it is not fully
                // fetched, no row can be visible below.
                containsVisibleMessages = latestMessage.isCompleteFetch();
                if (containsVisibleMessages) {
                    if (!mReplyModule.isShowingReply()) {
                        showBottomActionButtons();
                        updateForwardMenuItem();
                    }

                    // auto expand latest message if needed
                    if (!latestMessage.isFromMe(mAccount.getEmail())
                            && mDraftMessage == null
                            && !expandedByDefaultMessageIds.contains(latestMessage.getId())) {
                        setExpanding(latestMessage, true);
                        expandedByDefaultMessageIds.add(latestMessage.getId());
                    }
                }
                // Goes newest to oldest. The first incomplete message, or the first one whose time
                // is at or before the first unread timestamp, sets reachUnreadMail, and from then
                // on every older row stays hidden, so only a contiguous run of the newest messages
                // is shown.
                for (int i = totalMessage - 1; i >= 0; i--) {
                    SolnerioMessage m = messages.get(i);
                    View mContainerView = mListUI.getRow(i);
                    View v = configMessageView(mContainerView, m, i);
                    v.setTag(m.getId());

                    if (!m.isCompleteFetch()) {
                        v.setVisibility(View.GONE);
                        reachUnreadMail = true;
                        continue;
                    }
                    if (0L != firstUnreadTimestamp &&
                            firstUnreadTimestamp >= m.getTime().getTime()) {// Nếu
                        // là
                        // những
                        // mail
                        // read
                        // rồi
                        reachUnreadMail = true;
                        v.setVisibility(View.GONE);
                        continue;
                    }
                    if (reachUnreadMail) {
                        v.setVisibility(View.GONE);
                        continue;
                    }

                    // notifyMessageAdded runs only the first time an id is shown, never on later
                    // rebuilds.
                    if (!messagesShownRecord.contains(m.getId())) {
                        notifyMessageAdded(v, m, i);
                        messagesShownRecord.add(m.getId());
                    }
                    v.setVisibility(View.VISIBLE);
                }
                contentUpdated = true;
                DebugLogger.wtf("containsVisibleMessages:" + containsVisibleMessages + "messages size:" + messages.size());
                if (loadMoreIndicator != null) {
                    // The load-more indicator appears only when older rows were held back.
                    if (containsVisibleMessages || messages.size() == 0) {
                        hideLoadingMessageInterface();
                        loadMoreIndicator.setVisibility(reachUnreadMail ? View.VISIBLE : View.GONE);
                    } else {
                        loadMoreIndicator.setVisibility(View.GONE);
                    }
                }

                if (replyToMessageRestored) {
                    restoreReplyToMessageAttachments(mReplyToMessage);
                }

                if (reachUnreadMail) {
                    // After a second, if the header is still taller than the scroll position, the
                    // user cannot scroll far enough to ask for more, so the next batch is
                    // requested directly.
                    messageScroller.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (findViewById(R.id.message_header).getHeight() > messageScroller.getScrollY()) {
                                if (!containsVisibleMessages || (loadMoreIndicator != null && loadMoreIndicator.getVisibility() == View.VISIBLE)) {//visible
                                    // message
                                    // còn
                                    // thấp
                                    // quá
                                    DebugLogger.d("load more - cannot scroll!!!!!!!");
                                    if (mFetchHelper != null)
                                        mFetchHelper.onNextBatchRequest();
                                }
                            }
                        }
                    }, 1000);
                }

                int containerSize = mListUI.getChildCount();
                // Rows left over from a longer earlier list are hidden, not removed, so they can
                // be reused.
                for (int i = totalMessage; i < containerSize; i++) {
                    mListUI.hideRow(i);
                }

                // Scroll priority: a position from the intent first, then restoring after a
                // configuration change, then an explicit scroll to the bottom, then keeping place
                // when new messages arrived, and finally keeping the previous top message or the
                // previous distance from the bottom.
                final int scrollToPos = getScrollToPositionFromIntent();
                if (scrollToPos >= 0) {
                    scrollToMessage(scrollToPos);
                    if (mIsReplyActionFromNotification) {
                        showReply(getLastMessage(), isGroupConversation() ? Action.REPLY_ALL : Action.REPLY);
                        mIsReplyActionFromNotification = false;
                    }
                } else {
                    // on configuration changed
                    if (isConfigurationChanged) {
                        DebugLogger.d("configuration changed case!!!");
                        if (previousMessageIdAtTop != -1) {
                            DebugLogger.d("scrollToMessage!!! - previousMessageIdAtTop: "
                                    + previousMessageIdAtTop + ", messageOffset: " + messageOffset);
                            // After a configuration change the offset is reset to 1 before
                            // restoring the top message.
                            messageOffset = 1;
                            scrollToMessage(previousMessageIdAtTop, messageOffset, 200);
                        } else {
                            scrollToOriginalPositionWithFixedTopOffset(scrollViewVerticalOffset);
                            DebugLogger.d("scrollToOriginalPositionWithFixedTopOffset!!! - scrollViewVerticalOffset: " + scrollViewVerticalOffset);
                        }
                    } else {
                        if (scrollToBottomAfterLoad) {
                            scrollToBottom();
                        } else if (newlyReceivedMessages.size() != 0) {
                            // A positive direction checks whether the view can still scroll down.
                            // If it cannot, the user is already at the bottom, so the new-message
                            // count is cleared and the view follows the newest message.
                            if (messageScroller.canScrollVertically(5)) {
                                if (previousMessageIdAtTop != -1) {
                                    scrollToMessage(previousMessageIdAtTop, messageOffset, 0);
                                } else {
                                    scrollToOriginalPositionWithFixedTopOffset(scrollViewVerticalOffset);
                                }
                                updateMessageReceivedIndicator();
                            } else {
                                newlyReceivedMessages.clear();
                                updateMessageReceivedIndicator();
                                scrollToBottom();
                            }
                        } else if (previousMessageIdAtTop != -1) {
                            scrollToMessage(previousMessageIdAtTop, messageOffset, 0);
                        } else {
                            scrollToOriginalPositionWithFixedBottomOffset(previousScrollHeightFromBottom);
                        }
                    }
                }
                asyncMarkSeen();

                if (mDraftMessage != null) {
                    // The draft editor opens half a second later, after the scrolling above has
                    // been posted.
                    mHandler.postDelayed(mShowDraftRunnable, 500);
                }
            } catch (Exception e) {
                CrashReport.logHandledException(e);
                LogUtil.printStackTrace(e);
                DebugLogger.e("Error in Loading message in MessageListActivity");
            }

        }
    }

    public enum Action {
        REPLY, REPLY_ALL, FORWARD, DRAFT
    }
}
