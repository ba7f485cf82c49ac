/*
 * Shows the threads of one group in one local folder as a card list that can be swiped and
 * multi-selected. onCreate reads the group and folder from the intent and picks the contact shown
 * in the action bar. It then builds the adapter over mCards and starts a CursorLoader whose
 * selection depends on the folder; updateList(Cursor, boolean) turns each cursor into
 * ThreadListCards. Updates can be held back while the user touches, swipes, batch-discards or is
 * in action mode, either through the mPenddingUpdate flag or through UpdateListAsyncTask, which
 * polls until swiping and discarding stop. Older mail is requested through MailServiceHelper under
 * a per-contact request code. Mail-service broadcasts, registered only between onResume and
 * onPause, report progress, new mail and sync completion back to the list.
 */
package com.solnerio.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solnerio.SolnerioApplication;
import com.solnerio.analytics.GATrackerManager;
import com.solnerio.card.GroupCardArrayAdapter;
import com.solnerio.card.GroupCardArrayMultiChoiceAdapter;
import com.solnerio.card.ThreadListCard;
import com.solnerio.card.WMSwipeDismissListViewTouchListener;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.contentprovider.EmailContentProvider;
import com.solnerio.database.DataSource;
import com.solnerio.database.DatabaseHelper;
import com.solnerio.mail2.MessageSeenHelper;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.helper.MailServiceHelper;
import com.solnerio.model.Account;
import com.solnerio.model.Group;
import com.solnerio.model.Member;
import com.solnerio.model.MessageThread;
import com.solnerio.task.LoadActionBarLogoTask;
import com.solnerio.task.MessageHelperTask;
import com.solnerio.task.MessageHelperTaskParam;
import com.solnerio.theme.ThemeManager;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.ImageUtil;
import com.solnerio.util.JsonUtil;
import com.solnerio.util.LogUtil;
import com.solnerio.util.TextUtil;
import com.solnerio.widget.LoadMoreView;
import com.solnerio.widget.TDSwipeRefreshLayout;
import com.solnerio.widget.swiperefresh.SwipeRefreshLayout;
import com.wemail.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.view.CardListView;
import it.gmariotti.cardslib.library.view.listener.SwipeOnScrollListener;
import it.gmariotti.cardslib.library.view.listener.UndoBarController;
import it.gmariotti.cardslib.library.view.listener.UndoCard;

import java.util.ArrayList;
import java.util.List;

/**
 * The loader is restarted on resume, on restart and after a thread screen returns RESULT_OK, so
 * the cards are rebuilt from the database each time the screen comes back.
 */
public class CardThreadListActivity extends BaseComposeActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        SwipeRefreshLayout.OnRefreshListener {
    private final static String SCREEN_NAME = "ThreadListView";

    /**
     * Request code for opening a thread. A RESULT_OK reply with this code restarts the loader. It
     * is also added to the contact's email hash to form mLoadOldMailRequestCode.
     */
    public final static int REQUEST_GO_TO_THREAD = 100;

    /**
     * Analytics labels sent with button click events for the action-mode items, swipes, undos,
     * card taps and load more.
     */
    private final static String ACTION_ITEM_MARK_AS_UNREAD = "action_item_mark_as_unread";
    private final static String ACTION_ITEM_ARCHIVE = "action_item_archive";
    private final static String ACTION_ITEM_MOVE_TO_INBOX = "action_item_move_to_inbox";
    private final static String ACTION_ITEM_DELETE = "action_item_delete";

    private final static String SWIPE_THREAD_ARCHIVE_GMAIL = "swipe_thread_archive_gmail";
    private final static String UNDO_THREAD_ARCHIVE_GMAIL = "undo_thread_archive_gmail";

    private final static String SWIPE_THREAD_DELETE_OTHER_PROVIDER = "swipe_thread_delete_other_provider";
    private final static String UNDO_THREAD_DELETE_OTHER_PROVIDERS = "undo_thread_delete_other_provider";

    private final static String THREAD_CARD = "thread_card";

    private final static String LOAD_MORE_THREAD = "load_more_thread";


    /**
     * Milliseconds UpdateListAsyncTask sleeps between checks of isUpdateListAvailable. Example: a
     * swipe lasting 450 ms keeps the checks at 200 and 400 ms failing, so the held update is
     * released at the check at 600 ms.
     */
    private long UPDATE_LIST_DELAY_THRESHOLD = 200;

    private DataSource mDataSource;
    private Group mParentGroup;
    /**
     * Backing list shared with mAdapter. updateList(Cursor, boolean) clears and refills it in
     * place, and notifyDataSetChanged then makes the adapter show the new cards.
     */
    private ArrayList<Card> mCards;
    private GroupCardArrayAdapter mAdapter;

    private CardListView mListView;
    private Account mAccount;
    /**
     * Set in initActionBar, not from the intent. The request code, the load-old-mail call and the
     * title all read it, so initActionBar must run before any of them.
     */
    private Member mContact;
    private long mGroupId;

    private LoadMoreView mLoadMoreView;

    /**
     * Local folder name from the intent. It decides the loader selection, which cards are
     * swipeable, what a swipe runs and the undo bar text.
     */
    private String mLocalFolder;

    private TDSwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * The account owner as a Member with an empty name. Its email is the account selection
     * argument, and it is excluded when mContact is picked from the group.
     */
    private Member mMemberMe;

    /**
     * Built once in prepareLoader. onCreateLoader reads it again on every restart of loader 0.
     */
    private String SELECTION;

    /**
     * One past the last visible row index, footer included, as of the last onScroll. The
     * scroll-stop handler compares it with mTotalItemCount to detect the bottom of the list.
     */
    int mLastLastVisibleItem;

    int mTotalItemCount;

    private String[] selectionArgs;

    private String sortArg;

    private final String[] PROJECTION = DatabaseHelper.allThreadColumns;

    private ActionMode mActionMode;

    /**
     * True while a long-press action mode is open. Non-forced updates are parked in
     * mPenddingUpdate instead of rebuilding cards under the selection.
     */
    private boolean mInActionMode;

    /**
     * Set when an update was held back because of a touch or action mode. It is cleared when the
     * update is replayed, either on touch up or when action mode ends.
     */
    private boolean mPenddingUpdate = false;

    /**
     * Set by onCardSwipe, so the next non-forced updateList(Cursor, boolean) call returns once
     * without rebuilding.
     */
    private boolean mIsSwiped = false;

    /**
     * Tags this screen's old-mail and new-mail requests. Old-mail status broadcasts carrying any
     * other code do not finish a load here.
     */
    private int mLoadOldMailRequestCode;

    /**
     * Set when an old-mail reply reports zero messages. After that, neither scrolling nor a short
     * list triggers further loading.
     */
    private boolean mNoMoreMessages = false;

    /**
     * Keeps load-more requests from overlapping. It is cleared by any old-mail status broadcast
     * for this folder, whatever its status or request code.
     */
    private boolean mIsLoading;

    boolean mIsFirstInit = true;

    /**
     * False until the first cursor after a loader restart is shown. That first cursor is applied
     * at once; later cursors go through UpdateListAsyncTask.
     */
    private boolean loaded = false;

    /**
     * The most recent delayed update, or null. onPostExecute and resetUpdateListStatus clear it.
     */
    private UpdateListAsyncTask updateListTask = null;

    /**
     * While either flag is true, UpdateListAsyncTask keeps polling instead of rebuilding cards
     * during a swipe or a batch-discard animation.
     */
    boolean isSwipingMode = false;

    boolean isDiscardMode = false;


    /**
     * Order matters here. initVariableFromIntent needs mDataSource, and initActionBar sets
     * mContact, which the request code reads. initThreadList needs mAccount and mLocalFolder,
     * setupSwipeRefresh needs mListView for its scroll listener, and prepareLoader needs
     * mMemberMe, mGroupId and the folder.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_thread_list_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mDataSource = new DataSource(this);

        initVariableFromIntent(getIntent());
        initCompose();
        initActionBar();

        // Example: if the contact email hashes to 5000, the code is 5100. The int sum wraps
        // silently when the hash is near Integer.MAX_VALUE.
        mLoadOldMailRequestCode = mContact.getEmail().hashCode() + REQUEST_GO_TO_THREAD;

        initThreadList();

        setupSwipeRefresh();

        prepareLoader();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindReceivers();
        GATrackerManager.sendScreen(SCREEN_NAME);

        mIsFirstInit = true;
        // Clearing loaded makes the restarted loader's first cursor apply synchronously in
        // updateListDelay instead of waiting in a task.
        loaded = false;
        resetLoader();

        applyTheme();
    }

    @Override
    protected void updateComposeLayout() {

    }

    private void applyTheme() {

        ImageView background = (ImageView) findViewById(R.id.theme_background);
        if (background != null) {
            ThemeManager.applyBackground(this, background);
        }
    }

    /**
     * Any visible undo bar is dismissed. The waiting update task and the swipe and discard flags
     * are also reset, so no held update survives the pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unbindReceivers();
        if (mAdapter != null){
            mAdapter.dismissCardListUndoBarIfAny();
        }

        mIsFirstInit = true;

        resetUpdateListStatus();
    }

    @Override
    protected void onRestart() {
        // onStart and onResume follow onRestart, so onResume restarts the loader a second time.
        super.onRestart();
        //Reload the loader
        resetLoader();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {

                // Only RESULT_OK from an opened thread reloads the list; other results and other
                // request codes change nothing here.
                case REQUEST_GO_TO_THREAD:
                    mIsFirstInit = true;
                    resetLoader();
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super has started finishing the activity, so this slide replaces the
        // default exit transition.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    /**
     * Builds the load-more footer, the adapter over mCards and all of the adapter's callbacks,
     * then attaches the adapter. The footer is added before setAdapter because older ListView
     * versions reject footers added afterwards.
     */
    private void initThreadList() {

        mListView = (CardListView) findViewById(R.id.group_list);

        mCards = new ArrayList<Card>();

        mLoadMoreView = new LoadMoreView(this, false);
        mLoadMoreView.setStyle(ThemeManager.getCurrentTheme(this));
        mLoadMoreView.showLoadMore();

        // A manual load-more also closes an open action mode, so the selection is not carried into
        // the reloaded list.
        mLoadMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLoadMoreButtonClicked();
                GATrackerManager.sendButtonClickEvent(CardThreadListActivity.this, SCREEN_NAME, LOAD_MORE_THREAD);
                if (mInActionMode && mActionMode != null) {
                    mActionMode.finish();
                }
            }
        });

        mListView.addFooterView(mLoadMoreView);

        // Receives the account and folder, and mCards by reference; later clear and add calls on
        // mCards followed by notifyDataSetChanged are how the list refreshes.
        mAdapter = new GroupCardArrayAdapter(CardThreadListActivity.this, mCards, mAccount, mLocalFolder);

        //Card loading animation is turned off for this list
        mAdapter.setEnableLoadingAnim(false);

        // Runs once cards have been swiped away. The branches below decide whether the undo bar
        // appears or whether the cards are brought back.
        mAdapter.mOnCardDismissListener = new GroupCardArrayAdapter.OnCardDismissListener() {
            @Override
            public void onCardDismiss(final ListView listView, final int[] reverseSortedPositions, final int[] itemPositions, final String[] itemIds) {
                // Kept so each dialog's cancel path can pass it to mAdapter.onUndo and restore
                // exactly these cards.
                final UndoCard itemUndo = new UndoCard(itemPositions, itemIds);
                // If account is Gmail, show alert dialog asking for action
                // For other providers, show the undo bar with delete behavior

                if (mAccount.getProvider() == 0){
                    // Provider 0 accounts are asked once how swipes behave. The answered flag is
                    // stored through AppConfigHelper, so later swipes skip this dialog.
                    if (!AppConfigHelper.hasAnswerdSwipeAction(CardThreadListActivity.this)) {
                        // Show choose action dialog
                        AlertDialog.Builder builder = new AlertDialog.Builder(CardThreadListActivity.this);
                        // Entry 0 is preselected. Each tap stores the choice immediately, and
                        // entry 2 also turns on asking for every swipe.
                        builder.setSingleChoiceItems(R.array.key_swipe_action_entries, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 2) {
                                    AppConfigHelper.setAskForSwipeAction(CardThreadListActivity.this, true);
                                }
                                AppConfigHelper.setSwipeAction(getApplicationContext(), which);
                                GATrackerManager.sendPrefChangeEvent(CardThreadListActivity.this, "swipe_action", null, Integer.parseInt(String.valueOf(which)));
                            }
                        });
                        builder.setTitle(R.string.dialog_title_swipe_action);
                        // OK marks the question as answered. If the stored action is 2, the
                        // per-swipe chooser opens now; otherwise the undo bar appears.
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppConfigHelper.setAnsweredSwipeAction(getApplicationContext(), true);

                                if (AppConfigHelper.getSwipeAction(CardThreadListActivity.this) == 2) {
                                    showChooseSwipeActionDialog(itemUndo, listView, reverseSortedPositions, itemPositions, itemIds);
                                } else {
                                    mAdapter.showUndo(listView, reverseSortedPositions, itemPositions, itemIds);
                                }

                                dialog.dismiss();
                            }
                        });

                        // Cancel restores the swiped cards but leaves the question unanswered, so
                        // the next swipe shows this dialog again.
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel adapter undo; this will bring the cards back
                                mAdapter.onUndo(itemUndo);
                            }
                        });

                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog also brings the cards back
                                mAdapter.onUndo(itemUndo);
                            }
                        });

                        builder.show();

                    } else {
                        // Once the question is answered, each swipe either opens the chooser or
                        // goes straight to the undo bar, depending on the stored ask flag.
                        if (AppConfigHelper.shouldAskForSwipeAction(CardThreadListActivity.this)) {
                            showChooseSwipeActionDialog(itemUndo, listView, reverseSortedPositions, itemPositions, itemIds);
                        } else {
                            mAdapter.showUndo(listView, reverseSortedPositions, itemPositions, itemIds);
                        }
                    }
                    // If account is not Gmail, show undo bar with delete behavior
                } else {
                    // Accounts with any other provider always get the undo bar directly.
                    mAdapter.showUndo(listView, reverseSortedPositions, itemPositions, itemIds);
                }

            }
        };

        // Only touch-up is used. An update parked while a finger was down or moving is replayed as
        // soon as it lifts.
        mAdapter.setOnTouchStateChangeListener(new WMSwipeDismissListViewTouchListener.OnTouchStateChangedListener() {
            @Override
            public void onActionDown() {

            }

            @Override
            public void onActionMove() {

            }

            @Override
            public void onActionUp() {
                executePenddingUpdate();
            }
        });

        // Handles the end of the adapter's own action mode. A parked update is replayed through
        // updateListDelay with the last loader cursor, swipe rules are reapplied, and the normal
        // status bar colour returns.
        mAdapter.setOnActionModeChangeListener(new GroupCardArrayAdapter.OnActionModeChangeListener() {
            @Override
            public void onDestroyActionMode() {
                mInActionMode = false;
                if (mPenddingUpdate) {
                    // Passed as non-forced, so this replay can still be dropped by mIsSwiped or
                    // parked again by a touch that is in progress.
                    updateListDelay(mLoaderCursor, false);
                    mPenddingUpdate = false;
                }
                for (Card mCard : mCards) {
                    setCardSwipeable(mCard);
                }

                if (!mNoMoreMessages) {
                }

                mActionMode = null;

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    showNormalStatusBarColor();
                }
            }

            @Override
            public void onCreateActionMode(android.view.ActionMode actionMode) {
                // On Lollipop and later the status bar turns black while items are selected and
                // returns to the theme colour on exit.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    showActionStatusBarColor();
                }
            }
        });

        // Each action hands the selected threads to a MessageHelperTask with an operation code,
        // the account and the current folder. Only mark-as-unread also changes cards directly.
        mAdapter.setOnActionItemClickedListener(new GroupCardArrayAdapter.OnActionItemClickedListener() {

            @Override
            public void onArchive(ArrayList<MessageThread> threads) {
                DebugLogger.d("onArchive");
                new MessageHelperTask().execute(new MessageHelperTaskParam(7,
                        CardThreadListActivity.this, mAccount.getEmail(), mDataSource, mLocalFolder, threads));

                GATrackerManager.sendButtonClickEvent(CardThreadListActivity.this, SCREEN_NAME, ACTION_ITEM_ARCHIVE);
            }

            @Override
            public void onDelete(ArrayList<MessageThread> threads) {
                DebugLogger.d("onDelete");
                new MessageHelperTask().execute(new MessageHelperTaskParam(11,
                        CardThreadListActivity.this, mAccount.getEmail(), mDataSource, mLocalFolder, threads));
                GATrackerManager.sendButtonClickEvent(CardThreadListActivity.this, SCREEN_NAME, ACTION_ITEM_DELETE);
            }

            @Override
            public void onMoveToInbox(ArrayList<MessageThread> threads) {
                DebugLogger.d("onMoveToInbox");
                new MessageHelperTask().execute(new MessageHelperTaskParam(3,
                        CardThreadListActivity.this, mAccount.getEmail(), mDataSource, mLocalFolder, threads));
                GATrackerManager.sendButtonClickEvent(CardThreadListActivity.this, SCREEN_NAME, ACTION_ITEM_MOVE_TO_INBOX);
            }

            @Override
            public void onMoveToSocialPromotion(ArrayList<MessageThread> threads) {

            }

            @Override
            public void onMarkAsUnread(ArrayList<MessageThread> threads, ArrayList<Card> selectedCards) {
                // Marks the threads unseen in storage, then flips the selected cards' seen state
                // so the change shows without a reload. invalidate redraws the visible rows.
                MessageSeenHelper.setThreadsSeen(CardThreadListActivity.this, mDataSource, mAccount.getEmail()
                        , threads.toArray(new MessageThread[threads.size()]), false);
                for (Card card : selectedCards) {
                    ((ThreadListCard) card).setSeen(false);
                }
                mListView.invalidate();
                GATrackerManager.sendButtonClickEvent(CardThreadListActivity.this, SCREEN_NAME, ACTION_ITEM_MARK_AS_UNREAD);
            }
        });

        // Only the dismiss events are used. They switch isSwipingMode, which holds
        // UpdateListAsyncTask while a swipe runs.
        mAdapter.setCardLoadingAnimationListener(new GroupCardArrayMultiChoiceAdapter.CardLoadingAnimationListener() {
            @Override
            public void onCardLoadingStart(int index) {

            }

            @Override
            public void onCardLoadingEnd(int index) {

            }

            @Override
            public void onCardDismissStart() {
                setSwipingMode(true, false);
            }

            // Cards replaced during a dismiss have their threads committed at once through
            // onCardSwipe.
            @Override
            public void onCardDismissReplaced(List<Card> cards) {
                for (Card card : cards) {
                    if (card instanceof ThreadListCard) {
                        onCardSwipe(((ThreadListCard) card).getThread());
                    }
                }
            }

            @Override
            public void onCardDismissEnd(boolean isRemoved, List<Card> cards) {
                // When cards are removed, swiping mode stays on and any waiting update task is
                // consumed, so it finishes without applying its cursor. When they are not removed,
                // swiping mode ends and their threads go through onCardSwipe.
                if (isRemoved) {
                    setSwipingMode(true, true);
                } else {
                    setSwipingMode(false, false);
                    for (Card card : cards) {
                        if (card instanceof ThreadListCard) {
                            onCardSwipe(((ThreadListCard) card).getThread());
                        }
                    }
                }
            }

            @Override
            public void onCardDismissUndoEnd() {
                // Ends swiping mode after the undo bar finishes. A waiting task that was not
                // consumed can then apply its cursor.
                setSwipingMode(false, false);
            }
        });

        // Batch discard behaves like swiping: updates wait while it runs, and the task waiting at
        // the end is consumed rather than applied.
        mAdapter.setBatchDiscardCardListener(new GroupCardArrayAdapter.BatchDiscardCardListener() {
            @Override
            public void onBatchDiscardFinish() {
                setDiscardMode(false, true);
            }

            @Override
            public void onBatchDiscardStart() {
                setDiscardMode(true, false);
            }
        });

        // Registers the undo message builder before the adapter is attached. Both updateList
        // overloads register it again after every refresh.
        setupUndo(mAdapter);

        mListView.setAdapter(mAdapter);
        // Multiple-modal choice lets a long press start selection. Card taps then toggle rows
        // through toggleCardCheckedInActionMode.
        mListView.setChoiceMode(CardListView.CHOICE_MODE_MULTIPLE_MODAL);
    }

    /**
     * Asks which action this one swipe should take. Picking an entry stores it as the swipe action
     * and shows the undo bar; backing out restores the cards via onUndo. The stored value is later
     * read by onCardSwipe and by the undo text.
     */
    private void showChooseSwipeActionDialog(final UndoCard itemUndo, final ListView listView,
                                             final int[] reverseSortedPositions, final int[] itemPositions,
                                             final String[] itemIds) {
        AlertDialog.Builder builder = new AlertDialog.Builder(CardThreadListActivity.this);
        builder.setTitle(R.string.dialog_title_swipe_action);
        builder.setItems(R.array.swipe_action, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppConfigHelper.setSwipeAction(CardThreadListActivity.this, which);
                mAdapter.showUndo(listView, reverseSortedPositions, itemPositions, itemIds);
                dialog.dismiss();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancel adapter undo; this will bring the cards back
                mAdapter.onUndo(itemUndo);

            }
        });

        builder.show();
    }

    /**
     * Reads the group id (default -1) and the folder, loads the group, and resolves its account.
     * If AccountHelper returns null, the application's active account is used instead.
     */
    private void initVariableFromIntent(Intent intent) {
        if (intent == null) {
            finish();
        }

        mGroupId = intent.getLongExtra("group_id", -1);
        mLocalFolder = intent.getStringExtra("folder");

        mParentGroup = mDataSource.getGroupByGroupId(mGroupId);

        mAccount = AccountHelper.getAccount(this, mParentGroup.getAccount());
        if (mAccount == null)
        {
            mAccount = SolnerioApplication.getInstance().getActiveAccount();
        }
        // The name is left empty; only the email of this Member is read in the shown code.
        mMemberMe = new Member("", mAccount.getEmail());
    }

    /**
     * Receivers are kept as fields so unbindReceivers can remove the same instances. Fresh ones
     * are created on every resume.
     */
    BroadcastReceiver onLoadOldMailStatusReceiver;

    BroadcastReceiver onMailServiceReportStatusReceiver;

    BroadcastReceiver onMailReceivedReceiver;

    BroadcastReceiver onSyncMailCompleteReceiver;

    BroadcastReceiver onCheckMailCompleteReceiver;

    private void bindReceivers() {
        bindAuthenticationReceiver();

        onLoadOldMailStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onLoadOldMailStatusReceived(intent);
            }
        };

        onMailServiceReportStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onMailServiceReportStatus(intent);
            }
        };
        onMailReceivedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onMailReceived(intent);
            }
        };
        onSyncMailCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onSyncMailComplete(intent);
            }
        };
        onCheckMailCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onCheckNewMailComplete(intent);
            }
        };


        // Each receiver matches its action by name only. Folder, account and request-code
        // filtering happens in the handler methods.
        registerReceiver(onLoadOldMailStatusReceiver, new IntentFilter("com.wemail.on_load_old_mail_status"));
        registerReceiver(onMailServiceReportStatusReceiver, new IntentFilter("com.wemail.on_mail_service_report_status"));
        registerReceiver(onMailReceivedReceiver, new IntentFilter("com.wemail.on_mail_received"));
        registerReceiver(onSyncMailCompleteReceiver, new IntentFilter("com.wemail.on_sync_mail_complete"));
        registerReceiver(onCheckMailCompleteReceiver, new IntentFilter("com.wemail.on_check_mail_complete"));
    }

    private void unbindReceivers() {
        unbindAuthenticationReceiver();
        // All five calls share one try block. Any exception is swallowed, and one thrown by an
        // earlier call skips the calls after it.
        try {
            unregisterReceiver(onLoadOldMailStatusReceiver);
            unregisterReceiver(onMailServiceReportStatusReceiver);
            unregisterReceiver(onMailReceivedReceiver);
            unregisterReceiver(onCheckMailCompleteReceiver);
            unregisterReceiver(onSyncMailCompleteReceiver);

        } catch (Exception e) {
        }

    }

    /**
     * Accepts only broadcasts whose folder equals the first remote folder mapped from this
     * provider and local folder. Status 2 with this screen's request code completes a load;
     * mIsLoading is cleared for every accepted broadcast.
     */
    protected void onLoadOldMailStatusReceived(Intent intent) {
        int requestCode = intent.getIntExtra("request_code", -1);
        String remoteFolder = intent.getStringExtra("folder");
        int status = intent.getIntExtra("status", -1);
        DebugLogger.d("intent recevied, status:" + status + "|f:" + remoteFolder + "|rc:" + requestCode);

        // Only the first mapped remote folder is compared; the mapping must contain at least one
        // entry, or get(0) throws.
        String supposedRemoteFolder = (MailFolderConst.getProviderSyncFoldersMapping(mAccount.getProvider(), mLocalFolder).get(0));

        if (!supposedRemoteFolder.equals(remoteFolder)) {
            DebugLogger.e("supresssed intent localF:" + mLocalFolder + "|remoteF:" + remoteFolder);
            return;
        }

        if (status == 2
                && requestCode == mLoadOldMailRequestCode) {
            final int amount = intent.getIntExtra("amount", -1);
            // Zero means nothing older exists. The footer hides, further loading stops, and an
            // empty list shows the logo background instead of transparency.
            if (amount == 0) {
                mLoadMoreView.setVisibility(View.GONE);
                mNoMoreMessages = true;
                if (mCards != null && mCards.size() == 0) {
                    mListView.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_loading_logo));

                } else {
                    mListView.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));

                }
            } else {
                // This only notifies the adapter over the existing cards. New cards appear only
                // when updateList(Cursor, boolean) runs with a cursor.
                updateList();

                mListView.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
            }
        }
        mIsLoading = false;
    }

    protected void onMailServiceReportStatus(Intent intent) {
        int requestCode = intent.getIntExtra("request_code", -1);
        String message = intent.getStringExtra("message");

        // Any non-null message for this screen's request code switches the footer to its loading
        // state.
        if (requestCode == mLoadOldMailRequestCode) {
            if (message != null) {
                mLoadMoreView.showLoading();
            }

        }
    }

    /**
     * Every sync-complete broadcast stops the refresh spinner and notifies the adapter, with no
     * account or folder check.
     */
    protected void onSyncMailComplete(Intent intent) {
        mSwipeRefreshLayout.setRefreshing(false);
        updateList();
    }

    /**
     * Stops the spinner only when both the folder and the account in the broadcast match this
     * screen.
     */
    public void onCheckNewMailComplete(Intent intent) {
        String account = intent.getStringExtra("account");
        String folder = intent.getStringExtra("folder");

        DebugLogger.d("intent recevied|a:" + account + "|f:" + folder);

        String supposedRemoteFolder = (MailFolderConst.getProviderSyncFoldersMapping(mAccount.getProvider(), mLocalFolder).get(0));

        if (!supposedRemoteFolder.equals(folder)) {
            DebugLogger.e("supresssed intent localF:" + mLocalFolder + "|remoteF:" + folder);
            return;
        }

        if (account.equals(mAccount.getEmail())) {
            mSwipeRefreshLayout.setRefreshing(false);
        }

    }

    protected void onMailReceived(Intent intent) {
        // Any new-mail broadcast only notifies the adapter; it reads no extras.
        updateList();
    }

    /**
     * Pull-to-refresh starts a folder sync of up to 500 messages plus a new-mail check. The
     * completion broadcasts for these stop the spinner.
     */
    private void setupSwipeRefresh() {
        mSwipeRefreshLayout = (TDSwipeRefreshLayout) findViewById(R.id.ptr_layout);
        mSwipeRefreshLayout.setOnRefreshListener(new com.solnerio.widget.materialswiperefresh.SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                syncLatestEmail();
                checkNewEmail();
            }
        });

        mSwipeRefreshLayout.setColorScheme(R.color.action_bar_bg_color, R.color.action_bar_color_attachments,
                R.color.action_bar_color_self_note, R.color.action_bar_color_archive);
        mListView.setOnScrollListener(new SwipeOnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

                // Example: first visible row 40 with 8 rows visible gives 48. If the list holds 48
                // items including the footer, the footer is on screen, and the scroll-stop check
                // loads more.
                mLastLastVisibleItem = firstVisibleItem + visibleItemCount;
                mTotalItemCount = totalItemCount;
            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, final int scrollState) {
                super.onScrollStateChanged(absListView, scrollState);

                // While the list can still scroll down, the refresh layout may intercept touches
                // again, so its pull gesture stays available.
                if (mListView.canScrollVertically(1)) {
                    mSwipeRefreshLayout.requestDisallowInterceptTouchEvent(false);
                }

                // Closes action mode once scrolling settles with no row checked.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && mInActionMode
                        && mListView.getCheckedItemCount() == 0
                        && mActionMode != null) {
                    mActionMode.finish();
                }

                // Runs on every scroll-state change. Reaching the bottom repeatedly only sends one
                // request at a time because onLoadMoreButtonClicked checks mIsLoading.
                if (mLastLastVisibleItem >= mTotalItemCount && !mNoMoreMessages) {
                    // Start load more
                    onLoadMoreButtonClicked();
                }

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.thread_list_activity_actions, menu);
        // The trash folder hides the media action, which opens the contact profile.
        if (mLocalFolder.equals(MailFolderConst.WEMAIL_TRASH)) {
            menu.findItem(R.id.action_media).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * While composing, any menu item only cancels the compose and counts as handled. Otherwise Up
     * navigates and returns early; the other items run their action and then return whatever the
     * superclass reports.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (isComposing()) {
            cancelCompose();
        } else {
            switch (item.getItemId()) {
                case android.R.id.home:
                    // This is called when the Home (Up) button is pressed
                    // in the action bar.
                    Intent parentActivityIntent = NavUtils.getParentActivityIntent(this);
                    // When the parent is not in this task, the parent stack is rebuilt instead of
                    // simply going back.
                    if (NavUtils.shouldUpRecreateTask(this, parentActivityIntent)) {
                        TaskStackBuilder.create(this)
                                .addNextIntentWithParentStack(parentActivityIntent)
                                .startActivities();
                    } else {
                        onBackPressed();
                    }

                    overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                    return true;

                case R.id.action_compose:
                    setSupportDraft(true);
                    showCompose(mAccount.getEmail(), mContact, true);
                    break;

                case R.id.action_search:
                    goToSearch();
                    break;

                case R.id.action_media:
                    goToContactProfile(mContact);

                    break;
            }
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets the custom title view, theme background and status bar colour, then picks mContact and
     * shows its name and email. onComposeFinish runs this again to restore the bar after
     * composing.
     */
    private void initActionBar() {
        showAllMenuItem();
        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
                | ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.actionbar_title);
        actionBar.getCustomView().setClickable(true);

        ThemeManager.applyActionBarBackground(this, actionBar);

        // The status bar colour is derived from the theme's primary colour through
        // ImageUtil.getStatusBarColor.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int primaryColor = ThemeManager.getPrimaryColorRes(CardThreadListActivity.this);
            int statusColor = getResources().getColor(primaryColor);
            getWindow().setStatusBarColor(ImageUtil.getStatusBarColor(statusColor));
        }

        final TextView title = (TextView) findViewById(R.id.acb_title);
        title.setSingleLine(true);
        TextUtil.setRobotoBold(title);

        final TextView subtitle = (TextView) findViewById(R.id.subtitle);
        subtitle.setSingleLine(true);
        TextUtil.setRobotoLight(subtitle);

        // A one-member group uses that member. Otherwise the first member other than mMemberMe is
        // used, and get(0) throws if no other member exists.
        if (mParentGroup.getMembers().length == 1) {
            mContact = mParentGroup.getMembers()[0];
        } else {
            mContact = Group.getMemberListWithoutMe(mParentGroup.getMembers(), mMemberMe).get(0);
        }

        actionBar.getCustomView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToContactProfile(mContact);
            }
        });

        title.setText(mContact.getName());
        subtitle.setText(mContact.getEmail());
        actionBar.setDisplayUseLogoEnabled(false);
    }

    /**
     * Rebuilds only the title view, and only when both the action bar and mContact exist; theme
     * and status bar are left as they are.
     */
    private void updateActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && mContact != null) {

            getSupportActionBar().setCustomView(R.layout.actionbar_title);
            getSupportActionBar().getCustomView().setClickable(true);

            final TextView title = (TextView) findViewById(R.id.acb_title);
            title.setSingleLine(true);
            TextUtil.setRobotoBold(title);

            final TextView subtitle = (TextView) findViewById(R.id.subtitle);
            subtitle.setSingleLine(true);
            TextUtil.setRobotoLight(subtitle);

            title.setText(mContact.getName());
            subtitle.setText(mContact.getEmail());

        }
    }


    private void loadActionBarIconWithAvatar(ActionBar actionBar, Member member) {
        // Runs a LoadActionBarLogoTask with the member on the support action bar; the actionBar
        // argument itself is not read.
        LoadActionBarLogoTask task = new LoadActionBarLogoTask(this, getSupportActionBar());
        task.execute(member);
    }

    @Override
    protected void onSend() {

    }

    @Override
    protected void onComposeFinish() {
        // Restores the contact title bar once composing ends.
        initActionBar();
    }

    /**
     * Each call asks for 50 more messages. The mIsLoading guard turns repeat calls into no-ops
     * until an old-mail status broadcast for this folder clears it.
     */
    private void onLoadMoreButtonClicked() {
        if (!mIsLoading) {
            DebugLogger.d("threadload");
            mIsLoading = true;
            mLoadMoreView.showLoading();
            requestLoadOldMail(50);
        }
    }

    private void requestLoadOldMail(int amount) {
        // Loads older mail between the account and mContact. The request code lets status
        // broadcasts be matched back to this screen.
        MailServiceHelper.loadMailByContact(this, mDataSource, mMemberMe.getEmail(),
                mContact.getEmail(), amount, mLoadOldMailRequestCode);
    }

    private void resetLoader() {
        // restartLoader drops the current loader and delivers a fresh cursor to onLoadFinished,
        // using the selection from prepareLoader.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored; the query comes entirely from the fields set in
        // prepareLoader.
        return new CursorLoader(this,
                EmailContentProvider.THREADS_CONTENT_URI, PROJECTION, SELECTION, selectionArgs, sortArg);

    }

    /**
     * Notifies the adapter over the current cards without reading any cursor, then registers the
     * undo message builder again.
     */
    private void updateList() {
        DebugLogger.d("UpdateList!!!!!!!");

        mAdapter.notifyDataSetChanged();
        setupUndo(mAdapter);

    }

    /**
     * Rebuilds all cards from a cursor. A non-forced call is dropped once after a swipe, and is
     * parked in mPenddingUpdate during action mode or while a finger is down. A forced call skips
     * all of these checks.
     */
    private void updateList(Cursor newCursor, boolean force) {

        DebugLogger.d("UpdateList with cursor!!!!!!!");

        if (!force) {
            if (mIsSwiped) {
                mIsSwiped = false;
                return;
            } else if (mInActionMode) {
                mPenddingUpdate = true;
                return;
            } else {
                if (mAdapter != null) {
                    int touchState = mAdapter.getCurrentTouchAction();
                    // A finger down or moving on the list means the rows must not change under it.
                    // The parked update is replayed on touch up by executePenddingUpdate.
                    if (touchState == MotionEvent.ACTION_DOWN || touchState == MotionEvent.ACTION_MOVE) {
                        DebugLogger.d("UpdateList ! ACTION_DOWN");
                        mPenddingUpdate = true;
                        return;
                    }
                }
            }
        }


        // A null or closed cursor leaves the cards as they are, but the short-list check below
        // still runs.
        if (newCursor != null && !newCursor.isClosed()) {
            mCards.clear();
            // Rewinds to before the first row because the same cursor object can be read again by
            // a later replay.
            newCursor.moveToPosition(-1);
            while (newCursor.moveToNext()) {
                final MessageThread thread = DataSource.getThreadFromCursor(newCursor);

                ThreadListCard card = new ThreadListCard(CardThreadListActivity.this, thread, mMemberMe, ThemeManager.getCurrentTheme(this));
                // In action mode a tap toggles the card's checked row; otherwise it opens the
                // thread.
                card.setOnThreadClickListener(new ThreadListCard.OnThreadClickListener() {
                    @Override
                    public void onClick(Card card) {
                        if (mInActionMode) {
                            toggleCardCheckedInActionMode(card);
                        } else {
                            // Opening with REQUEST_GO_TO_THREAD means a RESULT_OK return restarts
                            // the loader in onActivityResult.
                            gotoConvThread(mLocalFolder, thread.getId(), -1, REQUEST_GO_TO_THREAD);
                            GATrackerManager.sendButtonClickEvent(CardThreadListActivity.this, SCREEN_NAME, THREAD_CARD);
                        }
                    }
                });

                card.setOnThreadLongClickListener(new ThreadListCard.OnThreadLongClickListener() {
                    @Override
                    public void onLongClick(Card card) {
                        DebugLogger.d("ActionMode");
                        // A long press opens a support action mode and checks the pressed card.
                        // Leaving the mode replays a parked update in the same way as the
                        // adapter's listener.
                        startSupportActionMode(new ActionMode.Callback() {
                            @Override
                            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                                mInActionMode = true;
                                for (Card mCard : mCards) {
                                    setCardSwipeable(mCard);
                                }
                                return false;
                            }

                            @Override
                            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                                return false;
                            }

                            @Override
                            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                                return false;
                            }

                            @Override
                            public void onDestroyActionMode(ActionMode actionMode) {
                                mInActionMode = false;
                                if (mPenddingUpdate) {
                                    updateListDelay(mLoaderCursor, false);
                                    mPenddingUpdate = false;
                                }
                                for (Card mCard : mCards) {
                                    setCardSwipeable(mCard);
                                }

                                if ((!mNoMoreMessages)) {
                                }

                                mActionMode = null;
                            }
                        });
                        toggleCardCheckedInActionMode(card);
                    }
                });

                // Adds the analytics swipe and undo listeners and applies the swipeable rule for
                // the current folder.
                setCardSwipeable(card, thread);
                mCards.add(card);
            }

            mAdapter.notifyDataSetChanged();
            setupUndo(mAdapter);

        }

        // Keeps loading while the adapter holds fewer than 7 cards. Example: a cursor with 4
        // threads sends another 50-message request, repeated after each load until 7 cards exist
        // or a reply reports zero.
        if (mAdapter.getCount() < 7 && !mNoMoreMessages) {
            DebugLogger.d("threadload: continue loading");
            onLoadMoreButtonClicked();
        }
    }

    /**
     * Last cursor delivered by the loader, kept so that leaving action mode can replay a parked
     * update.
     */
    Cursor mLoaderCursor;

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        mLoaderCursor = data;
        // Loader results are always forced, so swipe, touch and action-mode holds never drop them.
        // They can still wait inside UpdateListAsyncTask.
        updateListDelay(data, true);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader's cursor is being released here, so the cards built from it are dropped from
        // both the list and the adapter.
        mCards.clear();
        mAdapter.clear();
    }

    /**
     * Builds the thread query: account and group always, plus one labels test chosen by folder,
     * newest first. Example for the inbox: "account = ? AND group_id = ?  AND labels LIKE ? " with
     * the email, the group id and the provider's inbox folder name wrapped in %.
     */
    private void prepareLoader() {
        SELECTION = "account = ? AND group_id = ? ";
        selectionArgs = new String[3];
        selectionArgs[0] = mMemberMe.getEmail();
        selectionArgs[1] = String.valueOf(mGroupId);

        // The social/promotion folder uses the same inbox label test as the inbox.
        if (mLocalFolder.equals(MailFolderConst.WEMAIL_INBOX)
                || mLocalFolder.equals(MailFolderConst.WEMAIL_SOCIAL_PROMOTION)) {
            SELECTION += " AND labels LIKE ? ";
            selectionArgs[2] = "%" + MailFolderConst.getProviderDefaultFolderMapping(mAccount.getProvider(), MailFolderConst.WEMAIL_INBOX) + "%";

        } else {
            if (mLocalFolder.equals(MailFolderConst.WEMAIL_ARCHIVE)) {
                // Archive keeps threads without the provider's inbox label and also excludes those
                // carrying its trash label. The trash name is written into the SQL text, not
                // passed as an argument.
                SELECTION += " AND labels NOT LIKE ? ";
                //Ignore if it is in TRASH

                SELECTION += " AND labels NOT LIKE '%" + MailFolderConst.getProviderDefaultFolderMapping(mAccount.getProvider(), MailFolderConst.WEMAIL_TRASH) + "%'";
                selectionArgs[2] = "%" + MailFolderConst.getProviderDefaultFolderMapping(mAccount.getProvider(), MailFolderConst.WEMAIL_INBOX) + "%";

            }
            else if (mLocalFolder.equals(MailFolderConst.WEMAIL_ALL_MAIL)) {
                // '%' matches any non-null labels value, so every thread of the group is returned.
                SELECTION += " AND labels LIKE ? ";
                selectionArgs[2] = "%";
            }
            else if (mLocalFolder.equals(MailFolderConst.WEMAIL_TRASH)) {
                SELECTION += " AND labels LIKE ? ";
                selectionArgs[2] = "%" + MailFolderConst.getProviderDefaultFolderMapping(mAccount.getProvider(), MailFolderConst.WEMAIL_TRASH) + "%";

            }
            else if (mLocalFolder.equals(MailFolderConst.WEMAIL_SPAM)) {
                SELECTION += " AND labels LIKE ? ";
                selectionArgs[2] = "%" + MailFolderConst.getProviderDefaultFolderMapping(mAccount.getProvider(), MailFolderConst.WEMAIL_SPAM) + "%";

            }
            else if (mLocalFolder.equals(MailFolderConst.WEMAIL_SENT)) {
                SELECTION += " AND labels LIKE ? ";
                selectionArgs[2] = "%" + MailFolderConst.getProviderDefaultFolderMapping(mAccount.getProvider(), MailFolderConst.WEMAIL_SENT) + "%";

            }
            else {
                // Any other folder is matched by its name in JSON-encoded form inside the labels
                // column.
                SELECTION += " AND labels LIKE ? ";
                selectionArgs[2] = "%" + JsonUtil.toJson(mLocalFolder) + "%";
            }
        }

        sortArg = "latest_message_time DESC";

        // initLoader reuses an existing loader with id 0 if there is one. resetLoader uses
        // restartLoader to force a new query.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    /**
     * Sets mIsSwiped in every folder but commits only in the inbox. Swipe action 0 on a provider-0
     * account runs operation 6, logged as archive; any other combination runs operation 10, logged
     * as delete.
     */
    private void onCardSwipe(MessageThread thread) {
        mIsSwiped = true;
        if (mLocalFolder.equals(MailFolderConst.WEMAIL_INBOX)) {
            if (AppConfigHelper.getSwipeAction(SolnerioApplication.getInstance()) == 0
                    && mAccount.getProvider() == 0){

                DebugLogger.e("swipe - archive a:" + mAccount.getEmail() + "|t:" + thread.getId());
                //Archive
                new MessageHelperTask().execute(new MessageHelperTaskParam(6, this,
                        mAccount.getEmail(), mDataSource, thread.getId(), mLocalFolder, thread));


            } else{
                DebugLogger.e("swipe - delete a:" + mAccount.getEmail() + "|t:" + thread.getId());
                new MessageHelperTask().execute(new MessageHelperTaskParam(10, this,
                        mAccount.getEmail(), mDataSource, thread.getId(), mLocalFolder, thread));
            }
        }

    }

    /**
     * Outside the inbox nothing happens. In the inbox both branches run operation 2, logged as
     * moving the thread back to the inbox.
     */
    private void onUndoSwipedCard(MessageThread thread) {
        if (mLocalFolder.equals(MailFolderConst.WEMAIL_INBOX)) {
            if (AppConfigHelper.getSwipeAction(SolnerioApplication.getInstance()) == 0
                    && mAccount.getProvider() == 0) {

                DebugLogger.e("undo swipe - move back to inbox a:" + mAccount.getEmail() + "|t:" + thread.getId());
                // Move back to inbox
                new MessageHelperTask().execute(new MessageHelperTaskParam(2,
                        this, mAccount.getEmail(), mDataSource, thread.getId(), mLocalFolder, thread));

            } else {
                DebugLogger.e("undo swipe - move back to inbox a:" + mAccount.getEmail() + "|t:" + thread.getId());
                // Undo delete: move to inbox
                new MessageHelperTask().execute(new MessageHelperTaskParam(2,
                        this, mAccount.getEmail(), mDataSource, thread.getId(), mLocalFolder, thread));
            }

        }
    }

    /**
     * The swipe and undo listeners only send analytics, and only in the inbox, with labels chosen
     * by provider. The swipeable rule is applied afterwards.
     */
    private void setCardSwipeable(Card card, final MessageThread thread) {
        card.setOnSwipeListener(new Card.OnSwipeListener() {
            @Override
            public void onSwipe(Card card) {
                if (mLocalFolder.equals(MailFolderConst.WEMAIL_INBOX)) {
                    if (mAccount.getProvider() == 0) {
                        GATrackerManager.sendButtonClickEvent(getApplicationContext(), SCREEN_NAME, SWIPE_THREAD_ARCHIVE_GMAIL);
                    } else {
                        GATrackerManager.sendButtonClickEvent(getApplicationContext(), SCREEN_NAME, SWIPE_THREAD_DELETE_OTHER_PROVIDER);
                    }
                }
            }
        });

        card.setOnUndoSwipeListListener(new Card.OnUndoSwipeListListener() {
            @Override
            public void onUndoSwipe(Card card) {
                if (mLocalFolder.equals(MailFolderConst.WEMAIL_INBOX)) {
                    if (mAccount.getProvider() == 0) {
                        GATrackerManager.sendButtonClickEvent(getApplicationContext(), SCREEN_NAME, UNDO_THREAD_ARCHIVE_GMAIL);
                    } else {
                        GATrackerManager.sendButtonClickEvent(getApplicationContext(), SCREEN_NAME, UNDO_THREAD_DELETE_OTHER_PROVIDERS);
                    }
                }
            }
        });

        setCardSwipeable(card);

    }

    /**
     * A card is swipeable only when swiping is enabled in the settings and the folder is the
     * inbox. This method reads no per-card or action-mode state.
     */
    private void setCardSwipeable(Card card) {
        if (!AppConfigHelper.getSwipeEnable(this)) {
            card.setSwipeable(false);
        } else if (mLocalFolder.equals(MailFolderConst.WEMAIL_INBOX)) {
            card.setSwipeable(true);
        } else
            card.setSwipeable(false);
    }

    /**
     * Builds the undo bar text from the first id whose thread still exists. The archive folder
     * reports moving to the inbox; the inbox reports archiving or deleting by the same rule as
     * onCardSwipe; other folders give an empty message.
     */
    private void setupUndo(final GroupCardArrayAdapter adapter) {
        adapter.setUndoBarUIElements(new UndoBarController.DefaultUndoBarUIElements() {
            @Override
            public String getMessageUndo(CardArrayAdapter adapter, String[] ids, int[] position) {

                StringBuffer message = new StringBuffer();
                for (String id : ids) {

                    // Ids must be numeric strings, or Long.parseLong throws; ids whose thread is
                    // missing are skipped.
                    MessageThread thread = mDataSource.getThreadByThreadId(Long.parseLong(id));
                    if (thread == null)
                        continue;

                    String subject = thread.getSubject();
                    if (mLocalFolder.equals(MailFolderConst.WEMAIL_ARCHIVE)) {
                        message.append(String.format(getString(R.string.moving_thread_to_inbox), subject));
                    } else if (mLocalFolder.equals(MailFolderConst.WEMAIL_INBOX)) {
                        if (AppConfigHelper.getSwipeAction(SolnerioApplication.getInstance()) == 0
                                && mAccount.getProvider() == 0){
                            //Archive
                            message.append(String.format(getString(R.string.archiving_thread), subject));
                        }
                        else{
                            message.append(String.format(getString(R.string.deleting_thread), subject));
                        }
                    }
                    // Stops after the first thread found, so a multi-card undo names only one
                    // subject.
                    break;

                }

                return message.toString();
            }
        });
        // Undo is enabled on the mAdapter field, not on the adapter parameter.
        mAdapter.setEnableUndo(true);
    }

    @Override
    public void onRefresh() {
        // Same two requests as the pull-to-refresh listener set in setupSwipeRefresh.
        syncLatestEmail();
        checkNewEmail();
    }

    private void syncLatestEmail() {
        DebugLogger.e("syncLatestEmail 500");
        // Syncs up to 500 messages of this folder for the account; onSyncMailComplete handles the
        // completion broadcast.
        MailServiceHelper.syncFolder(CardThreadListActivity.this,
                mDataSource, mAccount.getEmail(), mLocalFolder, 500, false, 1);
    }

    public void checkNewEmail() {
        DebugLogger.e("checkNewEmail");
        // Tagged with the same request code as load-more requests. Its completion is matched in
        // onCheckNewMailComplete by folder and account, not by code.
        MailServiceHelper.checkNewMail(CardThreadListActivity.this,
                mDataSource, mAccount.getEmail(), mLocalFolder, mLoadOldMailRequestCode, true);
    }

    /**
     * Flips the checked state of the card's row. Non-thread cards, and positions outside the
     * adapter range such as a card no longer in the list, are ignored.
     */
    private void toggleCardCheckedInActionMode(Card card) {
        if (card instanceof ThreadListCard) {
            int position = mAdapter.getPosition(card);
            if (position >= 0 && position < mAdapter.getCount()) {
                boolean isChecked = mListView.isItemChecked(position);
                mListView.setItemChecked(position, !isChecked);
            }
        }
    }

    /**
     * Replays a parked update when a touch ends. This only notifies the adapter and does not
     * rebuild cards from mLoaderCursor.
     */
    public void executePenddingUpdate() {
        if (mPenddingUpdate) {
            updateList();
            mPenddingUpdate = false;
        }
    }

    /**
     * A null cursor is only logged. The first cursor after a restart is applied at once, and later
     * ones go through a new UpdateListAsyncTask.
     */
    public void updateListDelay(Cursor data, boolean force) {
        if (data == null) {
            DebugLogger.d("loaderCursor == null");
        } else if (!loaded) {
            loaded = true;
            updateList(data, force);
        } else {

            // The previous task is cancelled when the new update is forced or the old one is not.
            // A waiting forced task therefore survives a non-forced one, and both may still apply.
            if (updateListTask != null
                    && (force || !updateListTask.isForceUpdate())) {
                updateListTask.cancel(true);
            }

            updateListTask = new UpdateListAsyncTask(force);
            updateListTask.execute(data);
        }
    }

    /**
     * Cancels the waiting task and clears both hold flags, so nothing from before a pause blocks
     * or applies later.
     */
    private void resetUpdateListStatus() {
        if (updateListTask != null) {
            updateListTask.cancel(true);
        }

        updateListTask = null;
        isSwipingMode = false;
        isDiscardMode = false;
    }

    /**
     * With consume, the waiting task is marked consumed before the flag changes. It keeps polling
     * but will not apply its cursor.
     */
    private void setSwipingMode(boolean isSwiping, boolean consume) {
        if (consume) {
            consumeExistingOnHoldUpdateListTask();
        }

        isSwipingMode = isSwiping;
    }

    /**
     * The flag is set before consuming; the order does not matter, since the consumed task only
     * reads the flags on its background thread.
     */
    private void setDiscardMode(boolean isDiscarding, boolean consume) {
        isDiscardMode = isDiscarding;
        if (consume) {
            consumeExistingOnHoldUpdateListTask();
        }
    }

    private void consumeExistingOnHoldUpdateListTask() {
        if (updateListTask != null) {
            updateListTask.consumeUpdateList();
        }
    }

    /**
     * Waits on a background thread, in steps of UPDATE_LIST_DELAY_THRESHOLD, until no swipe or
     * batch discard is running. It then applies its cursor on the main thread unless it was
     * cancelled or consumed.
     */
    public class UpdateListAsyncTask extends AsyncTask<Cursor, Void, Boolean> {

        Cursor loaderCursor;
        boolean forceUpdate = false;
        /**
         * Set by consumeUpdateList. Unlike cancel(true), it lets the loop run to the end but makes
         * the result false.
         */
        boolean canceled = false;

        public UpdateListAsyncTask(boolean forceUpdate) {
            this.forceUpdate = forceUpdate;
        }

        public boolean isForceUpdate() {
            return forceUpdate;
        }

        public void consumeUpdateList() {
            canceled = true;
        }

        @Override
        protected Boolean doInBackground(Cursor... params) {
            loaderCursor = params[0];

            int attempts = 0;
            Boolean result = false;

            try {
                // The loop always sleeps at least once, so even an unblocked update arrives one
                // interval late.
                do {
                    Thread.sleep(UPDATE_LIST_DELAY_THRESHOLD);
                    attempts++;

                    // Catches a cancel that arrives between sleeps. A cancel(true) during a sleep
                    // interrupts it and lands in the catch, with the result still false.
                    if (isCancelled()) {
                        return false;
                    }

                } while (!isUpdateListAvailable());

                // A consumed task reaches here normally but returns false, so onPostExecute does
                // not rebuild the cards.
                result = !canceled;

            } catch (InterruptedException e) {
                LogUtil.printStackTrace(e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // onPostExecute is not called for a cancelled AsyncTask, so only tasks that finished
            // waiting reach this point.
            if (result) {
                updateList(loaderCursor, forceUpdate);
            }

            // Clears the reference only if no newer task has replaced it since this one started.
            if (updateListTask == this) {
                updateListTask = null;
            }
        }
    }

    /**
     * True only when neither a swipe nor a batch discard is in progress. UpdateListAsyncTask calls
     * it from its background thread.
     */
    public boolean isUpdateListAvailable() {
        return !isSwipingMode && !isDiscardMode;
    }

    /**
     * Restores the themed status bar colour when action mode ends, using the same derivation as
     * initActionBar.
     */
    private void showNormalStatusBarColor() {
        int primaryColor = ThemeManager.getPrimaryColorRes(CardThreadListActivity.this);
        int statusColor = getResources().getColor(primaryColor);
        statusColor = ImageUtil.getStatusBarColor(statusColor);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(statusColor);
        }
    }

    /**
     * Used while action mode is open; it has no effect below Lollipop.
     */
    private void showActionStatusBarColor() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.BLACK);
        }
    }

}
