/*
 * Shows one account's mail folder as a list of grouped cards, built from many small modules that
 * all share one AccountFolderState. onCreate fills that state from the arguments and then builds
 * every module around it, and onCreateView binds the modules to the inflated layout. onResume
 * registers the event module and restarts the loader. When hosted in a DrawerFragmentActivity that
 * has an account, it may also start a background new-mail check and sync, limited by the
 * activity's stored sync time. onPause reverses the per-resume work and saves the card expansion
 * map, and an account switch resets the adapter and reloads.
 */
package com.solnerio.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solnerio.SolnerioApplication;
import com.solnerio.activity.BaseActivity;
import com.solnerio.activity.DrawerFragmentActivity;
import com.solnerio.card.GroupCardLoadingStatusMap;
import com.solnerio.card.LoadMoreCard;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.database.DataSource;
import com.solnerio.fragment.groupcard.AccountFolderActionController;
import com.solnerio.fragment.groupcard.GroupCardDataModule;
import com.solnerio.fragment.groupcard.GroupCardUiController;
import com.solnerio.fragment.groupcard.eventcontroller.AccountFolderEventModule;
import com.solnerio.fragment.groupcard.eventcontroller.BaseEventModule;
import com.solnerio.fragment.groupcard.loader.AccountFolderLoaderModule;
import com.solnerio.fragment.groupcard.loader.GroupCardLoaderModule;
import com.solnerio.fragment.groupcard.state.AccountFolderState;
import com.solnerio.fragment.groupcard.state.GroupCardState;
import com.solnerio.fragment.groupcard.ui.AccountFolderActionBarHelper;
import com.solnerio.fragment.groupcard.ui.AccountFolderListModule;
import com.solnerio.fragment.groupcard.ui.AccountFolderLoadingStatusHelper;
import com.solnerio.fragment.groupcard.ui.FolderListController;
import com.solnerio.fragment.groupcard.ui.GroupCardActionBarHelper;
import com.solnerio.fragment.groupcard.ui.GroupCardFloatingButtonsController;
import com.solnerio.fragment.groupcard.ui.GroupCardListModule;
import com.solnerio.fragment.groupcard.ui.GroupCardListScrollModule;
import com.solnerio.fragment.groupcard.ui.LoadingSpinnerHelper;
import com.solnerio.fragment.groupcard.ui.LoadingStatus;
import com.solnerio.fragment.groupcard.ui.LoadingStatusHelper;
import com.solnerio.fragment.groupcard.util.GroupCardGA;
import com.solnerio.fragment.groupcard.util.RefreshTimerController;
import com.solnerio.fragment.groupcard.util.UpdateListController;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.MessageHelper;
import com.solnerio.theme.ThemeManager;
import com.solnerio.model.Account;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.LogUtil;
import com.solnerio.util.MailFolderHelper;
import com.solnerio.util.T;
import com.wemail.R;

import java.util.ArrayList;
import java.util.HashMap;

public class GroupCardFragment extends BaseGroupCardFragment {

    private static final String TAG = "GroupCardFragment";

    /**
     * Compared with the elapsed value T.diffNow gives for the drawer activity's mLastRefreshTime
     * in onResume; that timestamp is reset whenever the sync branch runs.
     */
    private static final long MIN_SHOW_REFRESH_INTERVAL = 900000L;

    /**
     * onResume starts the background check and sync only when T.diffNow(mLastSyncTime) exceeds
     * this; because that branch also stamps the time, further resumes inside the window skip the
     * sync.
     */
    private static final long MIN_SYNC_INTERVAL = 600000L;

    protected GroupCardActionBarHelper mActionBarHelper;
    protected GroupCardFloatingButtonsController mFloatingButtonsController;

    private Handler mHandler;

    /**
     * Handed to every module in initComponents, so account, folder, unread filter, load flag and
     * card expansion are read and written through this one object.
     */
    private AccountFolderState mState;

    private LoadingSpinnerHelper mLoadingSpinnerHelper;
    private GroupCardLoaderModule mLoaderModule;
    private GroupCardDataModule mDataModule;
    private GroupCardListModule mListModule;
    private GroupCardListScrollModule mScrollModule;
    private LoadMoreCard mLoadMoreCard;
    private BaseEventModule mEventModule;
    private FolderListController mFolderListController;
    private AccountFolderActionController mActionController;
    private LoadingStatusHelper mLoadingStatusHelper;
    private GroupCardUiController mUiController;
    private RefreshTimerController mRefreshTimerController;
    private UpdateListController mUpdateListController;
    private GroupCardGA mGA;
    private DataSource mDataSource;
    /**
     * Tab position from the arguments, or -1 when absent; passed to initObservableScrollable in
     * bindViews.
     */
    private int tabId;

    /**
     * Only account and folder are stored, so a fragment made here gets false for unread-only and
     * -1 for tab position in initVariableFromIntent.
     */
    public static GroupCardFragment newInstance(String account_member_me, String folder) {
        GroupCardFragment fragment = new GroupCardFragment();

        Bundle args = new Bundle();
        args.putString("com.solnerio.extra.string.account", account_member_me);
        args.putString("com.solnerio.extra.string.folder", folder);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The state must exist before initVariableFromIntent fills it and before initComponents
        // passes it to every module.
        mState = new AccountFolderState(getBaseActivity(), "groupcard");

        initVariableFromIntent(getArguments());
        // Read here so the components built next see a theme; it is read again in
        // onActivityCreated and applyTheme.
        mState.theme = ThemeManager.getCurrentTheme(getActivity());

        // Built in onCreate because onCreateView's bindViews calls into these modules, which would
        // still be null fields otherwise.
        initComponents();

        setHasOptionsMenu(true);

        // Empties the process-wide GroupCardLoadingStatusMap so a new fragment starts without
        // entries from an earlier one.
        GroupCardLoadingStatusMap.getInstance().clear();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Clears any back-press listener the drawer activity holds when this fragment attaches.
        if (isInDrawerFragmentActivity()) {
            getDrawerFragmentActivity().setBackPressListener(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.group_card_list_fragment, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        mState.theme = ThemeManager.getCurrentTheme(getActivity());

        mHandler = new Handler(getActivity().getMainLooper());

        // getMyAccountOrShowLogin may return null; checkAccountChanged ignores null, so the state
        // keeps the account taken from the arguments.
        checkAccountChanged(getBaseActivity().getMyAccountOrShowLogin());
        mFolderListController.init();
        mFloatingButtonsController.init();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with unregister in onPause, so events reach the modules only while the fragment
        // is resumed.
        mEventModule.register();

        // The action bar is reset only when the host is a compose activity that is not composing;
        // otherwise the compose UI keeps the bar.
        if (isInBaseComposeActivity() && !getBaseComposeActivity().isComposing()) {
            initActionBar();
        }

        LogUtil.d(TAG, "onResume");

        // Cleared before the loader restarts so the coming load counts as a first load.
        mState.isLoaded = false;

        if (isInDrawerFragmentActivity()) {
            // Restores the map onPause saved; the unread-only flag is passed so unread and full
            // lists keep separate expansion maps.
            mState.setCardExpandedMap(getDrawerFragmentActivity().getInboxFragmentExpandedStatus(mState.isUnreadOnly()));
        }

        mLoaderModule.restartLoaderAndCheckSyncStatus();

        if (isInDrawerFragmentActivity()) {
            final DrawerFragmentActivity drawerFragmentActivity = getDrawerFragmentActivity();

            final Account myAccount = getBaseActivity().getMyAccountOrShowLogin();
            if (myAccount != null) {

                // For example, if the elapsed value is 700000 it exceeds 600000, so a sync starts
                // and both timestamps are reset; a resume right after sees a small value and skips
                // it.
                if (T.diffNow(drawerFragmentActivity.mLastSyncTime) > MIN_SYNC_INTERVAL) {
                    // Runs checkNewEmail and then syncLatestEmail in order, off the main thread,
                    // for the email, folder and request code in the shared state.
                    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {
                            LogUtil.d(TAG, "- checkNewEmail");
                            mActionController.checkNewEmail(mState.getEmail(), mState.getLocalFolder(), mState.getLoadMailRequestCode());
                            LogUtil.d(TAG, "- syncLatestEmail");
                            mActionController.syncLatestEmail(mState.getEmail(), mState.getLocalFolder(), false);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            // The task may finish after the fragment is removed, so the menu is
                            // left alone once it is no longer added.
                            if (!isAdded()) {
                                return;
                            }

                            // menu items stay hidden while composing
                            if (GroupCardFragment.this.getActivity() != null && !getBaseComposeActivity().isComposing()) {
                                return;
                            }

                            mActionBarHelper.hideAllMenuItem();
                            getBaseComposeActivity().hideAllMenuItem();
                        }
                    };
                    task.execute();

                    if (T.diffNow(drawerFragmentActivity.mLastRefreshTime) > MIN_SHOW_REFRESH_INTERVAL
                            && !drawerFragmentActivity.isComposing()) {

                    }

                    // Both times are stamped when the task starts, not when it ends, so a resume
                    // during a running sync does not start a second one.
                    drawerFragmentActivity.mLastRefreshTime = T.now();
                    drawerFragmentActivity.mLastSyncTime = T.now();
                }

                // Checked again on every resume so an account switched while this fragment was
                // paused triggers onAccountChanged.
                checkAccountChanged(myAccount);

                getBaseActivity().hideKeyboard(mListModule.getListView());

                DebugLogger.d("listview = " + mListModule.getListView());
                DebugLogger.d("adapter = " + mListModule.getAdapter());

                String localFolder = mState.getLocalFolder();

                if (localFolder.equals(MailFolderConst.WEMAIL_INBOX)) {
                }

                // Built-in folders are reported under their own constant; any other folder, such
                // as a user label, is reported as "UserDefinedLabel".
                if (localFolder.equals(MailFolderConst.WEMAIL_ALL_MAIL) || localFolder.equals(MailFolderConst.WEMAIL_ARCHIVE)
                        || localFolder.equals(MailFolderConst.WEMAIL_INBOX) || localFolder.equals(MailFolderConst.WEMAIL_SENT)
                        || localFolder.equals(MailFolderConst.WEMAIL_TRASH)
                        || localFolder.equals(MailFolderConst.WEMAIL_SOCIAL_PROMOTION)
                        || localFolder.equals(MailFolderConst.WEMAIL_SPAM)) {
                    // Google Analytics
                    mGA.sendScreen(localFolder);
                } else {
                    mGA.sendScreen("UserDefinedLabel");
                }
            }
        }

        // Runs on every resume, including when no drawer activity or account is present.
        mLoadingSpinnerHelper.showLoading();

        applyTheme();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Undoes the refresh timer, pull-to-refresh state, pending undo bar and list update
        // status, so nothing from this visit carries into the next resume.
        mRefreshTimerController.cancel();
        mListModule.setRefreshing(false);
        mListModule.dismissCardListUndoBarIfAny();
        mUpdateListController.resetUpdateListStatus();

        if (isInDrawerFragmentActivity()) {
            // Saved under the unread-only flag for onResume to restore.
            getDrawerFragmentActivity().setInboxFragmentExpandedStatus(mState.isUnreadOnly(), mState.getCardExpandedMap());
        }

        mEventModule.unregister();

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The helper prepares the items first; while composing, every item is then hidden again,
        // overriding that.
        mActionBarHelper.onPrepareOptionsMenu(menu);

        if (isInBaseComposeActivity() && getBaseComposeActivity().isComposing()) {
            mActionBarHelper.hideAllMenuItem();
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Menu inflation is delegated to the helper, which keeps the Menu for later show and hide
        // calls.
        mActionBarHelper.init(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        case R.id.action_compose:
            getBaseComposeActivity().showCompose();
            mGA.trackButtonClick("menu_compose");
            break;
        case R.id.action_search:
            getBaseActivity().goToSearch();
            mGA.trackButtonClick("menu_search");
            break;
        case R.id.action_voice:
            getBaseComposeActivity().goToSelectRecipients();
            mGA.trackButtonClick("menu_compose_voice_mail");
            break;
        case R.id.action_settings:
            getBaseActivity().goToSettings(100);
            mGA.trackButtonClick("menu_settings");
            break;
        case R.id.action_remove_all:
            final FragmentActivity activity = getActivity();
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // Resolves which provider folder maps to the trash constant for this account,
                    // then loads all of its messages from the DataSource and deletes them.
                    String trashFolder = MailFolderHelper.getProviderDefaultFolderMapping(activity, mState.getProvider(), mState.getEmail(),
                            MailFolderConst.WEMAIL_TRASH);
                    ArrayList<SolnerioMessage> messages = new ArrayList<SolnerioMessage>();
                    mDataSource.loadMessagesByFolder(mState.getEmail(), trashFolder, messages);
                    MessageHelper.deleteMessagesFromTrash(activity, mDataSource, mState.getEmail(), messages);
                }
            }).start();
            // Cards are cleared from the adapter directly instead of waiting for the loader to
            // reload the emptied folder.
            mListModule.getAdapter().removeAllCards();
            mGA.trackButtonClick("menu_empty_trash");
            break;
        default:
            break;

        }
        // Returns the superclass result for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Order matters: each constructor receives modules built earlier. The list module needs the UI
     * controller and data module, the loader needs the list module, and the event module needs
     * almost all of them, so moving a line up would pass null fields.
     */
    private void initComponents() {
        BaseActivity activity = getBaseActivity();

        mGA = new GroupCardGA(activity);
        mDataSource = new DataSource(activity);
        mLoadMoreCard = new LoadMoreCard(activity);
        // Works here because onCreate has already filled the unread flag in mState.
        mLoadMoreCard.setIsUnread(mState.isUnreadOnly());
        mLoadingStatusHelper = new AccountFolderLoadingStatusHelper(activity, mState, mGA, mLoadMoreCard);
        mLoadingSpinnerHelper = new LoadingSpinnerHelper(activity, mState, false);
        mFolderListController = new FolderListController(activity, mState, mDataSource);
        mUiController = new GroupCardUiController(activity, mState);
        mActionController = new AccountFolderActionController(activity, mState, mLoadingStatusHelper, mFolderListController, mDataSource, mGA);
        mDataModule = new GroupCardDataModule(activity, mState);
        mListModule = new AccountFolderListModule(activity, mState, mUiController, mDataModule, mGA, mDataSource);
        mLoaderModule = new AccountFolderLoaderModule(activity, mState, mListModule, mDataModule, mLoadMoreCard);
        mScrollModule = new GroupCardListScrollModule(activity, mState, mListModule);
        mUpdateListController = new UpdateListController(activity, mState, mListModule, mLoaderModule, mDataModule, mLoadingStatusHelper,
                mLoadingSpinnerHelper);
        mFloatingButtonsController = new GroupCardFloatingButtonsController(activity, mState, mGA);
        mRefreshTimerController = new RefreshTimerController(mListModule);
        mActionBarHelper = new AccountFolderActionBarHelper(activity, mState);
        mEventModule = new AccountFolderEventModule(activity, mState, mDataModule, mListModule, mLoaderModule, mUiController, mActionController,
                mRefreshTimerController, mUpdateListController, mLoadingStatusHelper, mLoadingSpinnerHelper, mFolderListController, mDataSource, mGA);
    }


    /**
     * Chooses account, folder and unread flag, then writes all three into mState at once through
     * init.
     */
    private void initVariableFromIntent(Bundle args) {

        Account account;
        String localFolder;
        boolean isUnread;

        // With no arguments the fragment shows the inbox of the app's active account, not filtered
        // to unread.
        if (args == null) {
            localFolder = MailFolderConst.WEMAIL_INBOX;
            account = SolnerioApplication.getInstance().getActiveAccount();
            isUnread = false;
        } else {
            String account_member_me = args.getString("com.solnerio.extra.string.account");

            LogUtil.d(TAG, "account_email:" + account_member_me);

            // An explicit account from the arguments also becomes the app-wide active account.
            if (!TextUtils.isEmpty(account_member_me)) {
                account = AccountHelper.getAccount(getActivity(), account_member_me);
                SolnerioApplication.getInstance().setActiveAccount(account);
            } else {
                account = SolnerioApplication.getInstance().getActiveAccount();
                LogUtil.d(TAG, "use active account: " + account.getEmail());
            }

            localFolder = args.getString("com.solnerio.extra.string.folder");
            // When no folder is given, a folder already in the state wins; otherwise the inbox is
            // used.
            if (localFolder == null) {
                if (mState.getLocalFolder() == null) {
                    localFolder = MailFolderConst.WEMAIL_INBOX;
                } else {
                    localFolder = mState.getLocalFolder();
                }
            }

            isUnread = args.getBoolean("com.solnerio.extra.boolean.is_unread_only", false);
        }


        mState.init(account, localFolder, isUnread);
        // Read after the branch because args may be null.
        tabId = args == null ? -1 : args.getInt("tab_position", -1);

    }

    /**
     * Guarded because getActivity and getView are needed below and may be unavailable once the
     * fragment is detached.
     */
    private void applyTheme() {
        if (!isAdded()) {
            return;
        }

        mState.theme = ThemeManager.getCurrentTheme(getActivity());
        mFloatingButtonsController.applyTheme();


        // set background
        if (getView() != null) {
            ImageView theme_background = (ImageView) getView().findViewById(R.id.theme_background);
            ThemeManager.applyImageBackground(getActivity(), theme_background);
        }

        mLoadingStatusHelper.setStyle(mState.theme);
        mLoadingSpinnerHelper.applyStyle();
    }


    /**
     * Always stores the new account, but calls onAccountChanged only when the email differs. For
     * example, state "a@x" and new "b@x" trigger a reload, while two equal emails or two null
     * emails do not. A null account is ignored.
     */
    private void checkAccountChanged(Account newAccount) {

        if (newAccount != null) {

            boolean accountChanged = !TextUtils.equals(mState.getEmail(), newAccount.getEmail());
            mState.setAccount(newAccount);

            if (accountChanged) {
                LogUtil.d(TAG, "Different account member me " + mState.getEmail() + " mAccount " + newAccount.getEmail());
                onAccountChanged();
            }
        }
    }

    /**
     * The loading status helper is initialised before the list module binds it, and the scroll
     * hookup runs after the list view exists; the list starts in the HAS_MORE status.
     */
    protected void bindViews(View view) {

        mLoadingStatusHelper.init();
        mListModule.bindView(view, mLoadingStatusHelper);
        initObservableScrollable(mListModule, tabId);
        mFloatingButtonsController.bindView(view);

        mUiController.initDevMode(view);
        mLoadingStatusHelper.showLoadingStatus(LoadingStatus.HAS_MORE);
        mLoadingSpinnerHelper.bindViews(view);
        mScrollModule.init();

    }

    @Override
    public String getTitle() {
        // A null or empty folder is shown as the inbox constant.
        return TextUtils.isEmpty(mState.getLocalFolder()) ? MailFolderConst.WEMAIL_INBOX : mState.getLocalFolder();

    }

    /**
     * The title is set only while added, but the floating compose button and menu items are shown
     * either way.
     */
    protected void initActionBar() {
        if (isAdded()) {
            // standard navigation mode
            getBaseActivity().getSupportActionBar().setNavigationMode(0);
            showActivityTitle();

        }

        mFloatingButtonsController.showFloatingCompose();
        mActionBarHelper.showAllMenuItem();

    }

    @Override
    public void showActivityTitle() {
        updateActionBar();
    }

    /**
     * Returns silently when no activity is attached.
     */
    public void updateActionBar() {
        if (getBaseActivity() == null) {
            return;
        }
        mActionBarHelper.updateActionBar(getBaseActivity());


    }

    /**
     * The null checks let this run before onCreate has built the helpers.
     */
    @Override
    public void showAllMenuItem() {
        super.showAllMenuItem();
        if (mActionBarHelper != null) {
            mActionBarHelper.showAllMenuItem();
        }
        if (mFloatingButtonsController != null) {
            mFloatingButtonsController.showFloatingCompose();
        }
    }

    /**
     * Takes the account from the activity again, empties the adapter and forces a loader restart
     * so the list is rebuilt for the new account.
     */
    private void onAccountChanged() {
        mState.setAccount(getBaseActivity().getMyAccountOrShowLogin());
        mListModule.resetAdapter();
        mState.isLoaded = false;
        mLoaderModule.restartLoader(true);
    }

    @Override
    public boolean isInActionMode() {
        // These getters may be called before onCreate creates the state, so they return neutral
        // values instead.
        if (mState == null) {
            return false;
        }
        return mState.isInActionMode();
    }

    @Override
    public ActionMode getActionMode() {
        if (mState == null) {
            return null;
        }
        return mState.getActionMode();
    }

    @Override
    public HashMap<String, Boolean> getExpanded() {
        if (mState == null) {
            // The empty map is new on each call and not stored, so changes to it are lost.
            return new HashMap<String, Boolean>();
        }
        return mState.getCardExpandedMap();
    }

    public String getLocalFolder() {
        return mState.getLocalFolder();
    }

    @Override
    public void updateFolderList() {
        if (mFolderListController != null) {
            mFolderListController.updateFolderList();
        }
    }

    /**
     * Updates the state, then the adapter's filter, then restarts the loader; each step is skipped
     * when its object is not built yet.
     */
    @Override
    public void toggleUnreadOnlyFilter(boolean isUnreadOnly) {
        if (mState != null) {
            mState.setUnreadOnly(isUnreadOnly);
        }

        if (mListModule != null) {
            mListModule.getAdapter().setUnreadOnly(isUnreadOnly);
        }

        if (mLoaderModule != null) {
            mLoaderModule.restartLoader(true);
        }
    }

    /**
     * Lets subclasses reach the shared state and list module.
     */
    protected GroupCardState getState() {
        return mState;
    }

    protected GroupCardListModule getListModule() {
        return mListModule;
    }

}
