/*
 * Runs the unified inbox screen: a list of cards covering every account held in the state, which
 * can be limited to unread mail. onCreate builds one UnifiedInboxState and passes it, together
 * with earlier-built modules, into each data, loader, list, scroll, event, action, action bar,
 * floating button and loading helper, and those modules do the real work while the fragment mostly
 * forwards lifecycle and menu callbacks to them. Setup runs in a fixed order: arguments are read
 * into the state, then components are built, then onCreateView binds them to the layout. Each
 * resume registers the event module, restores the card expanded map and restarts the loader, and
 * each pause saves that map back to the DrawerFragmentActivity and unregisters.
 */
package com.solnerio.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.otto.Subscribe;
import com.solnerio.activity.BaseActivity;
import com.solnerio.activity.DrawerFragmentActivity;
import com.solnerio.card.GroupCardLoadingStatusMap;
import com.solnerio.card.LoadMoreCard;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.database.DataSource;
import com.solnerio.fragment.groupcard.GroupCardDataModule;
import com.solnerio.fragment.groupcard.GroupCardUiController;
import com.solnerio.fragment.groupcard.UnifiedInboxActionController;
import com.solnerio.fragment.groupcard.eventcontroller.BaseEventModule;
import com.solnerio.fragment.groupcard.eventcontroller.UnifiedInboxEventModule;
import com.solnerio.fragment.groupcard.loader.UnifiedInboxLoaderModule;
import com.solnerio.fragment.groupcard.state.UnifiedInboxState;
import com.solnerio.fragment.groupcard.ui.GroupCardActionBarHelper;
import com.solnerio.fragment.groupcard.ui.GroupCardFloatingButtonsController;
import com.solnerio.fragment.groupcard.ui.GroupCardListModule;
import com.solnerio.fragment.groupcard.ui.GroupCardListScrollModule;
import com.solnerio.fragment.groupcard.ui.LoadingSpinnerHelper;
import com.solnerio.fragment.groupcard.ui.LoadingStatus;
import com.solnerio.fragment.groupcard.ui.LoadingStatusHelper;
import com.solnerio.fragment.groupcard.ui.UnifiedFolderListController;
import com.solnerio.fragment.groupcard.ui.UnifiedInboxActionBarHelper;
import com.solnerio.fragment.groupcard.ui.UnifiedInboxListModule;
import com.solnerio.fragment.groupcard.ui.UnifiedInboxLoadingStatusHelper;
import com.solnerio.fragment.groupcard.util.GroupCardGA;
import com.solnerio.fragment.groupcard.util.RefreshTimerController;
import com.solnerio.fragment.groupcard.util.UpdateListController;
import com.solnerio.logging.ChannelLogger;
import com.solnerio.logging.events.RefreshCardsEvent;
import com.solnerio.logging.text.TextKeys;
import com.solnerio.logging.text.TextMarker;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.helper.MessageHelper;
import com.solnerio.theme.ThemeManager;
import com.solnerio.listener.PitBarListener;
import com.solnerio.model.Account;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.util.LogUtil;
import com.solnerio.util.MailFolderHelper;
import com.wemail.R;

import java.util.ArrayList;
import java.util.HashMap;

public class UnifiedInboxFragment extends BaseGroupCardFragment implements MainFragment.InboxTab,
        MainFragment.PitBarCallbacks {
    private static final String TAG = "UnifiedInboxFragment";
    private static final long MIN_SYNC_INTERVAL = 600000L;
    private static final long MIN_SHOW_REFRESH_INTERVAL = 15 * 60 * 1000;
    private GroupCardListModule mListModule;
    private GroupCardDataModule mDataModule;
    private UnifiedInboxLoaderModule mLoaderModule;
    private BaseEventModule mEventModule;
    /**
     * Built in onCreate, but it only gets its views in onCreateView and its init call in
     * onActivityCreated.
     */
    private GroupCardFloatingButtonsController mFloatingButtonsController;
    private GroupCardListScrollModule mScrollModule;
    /**
     * Cancelled on every pause; the event module also receives it.
     */
    private RefreshTimerController mRefreshTimerController;
    // Helpers
    private UpdateListController mUpdateListController;
    private GroupCardUiController mUiController;
    private UnifiedInboxActionController mActionController;
    private GroupCardActionBarHelper mActionBarHelper;
    private UnifiedFolderListController mFolderListController;
    private LoadingStatusHelper mLoadingStatusHelper;
    private LoadingSpinnerHelper mLoadingSpinnerHelper;
    private GroupCardGA mGA;
    /**
     * One state object shared by every module built in initComponents, so a change made through
     * one module is seen by all the others.
     */
    private UnifiedInboxState mState;
    private DataSource mDataSource;
    /**
     * Re-read from app config on every onStart, so a settings change takes effect the next time
     * the screen starts.
     */
    private boolean mIsSwipeEnable;
    /**
     * Read from the arguments, and it stays true only until the first onResume clears it, so the
     * loading spinner is left showing just once after an account is added.
     */
    private boolean mIsAfterAddAccount;
    /**
     * Read from "tab_position", and it is -1 when the fragment was built by the factory overload
     * that takes no tab id.
     */
    private int tabId;
    /**
     * Reset to false in onCreate and set only when setPaddingTop reaches an existing list module,
     * so the host can tell whether it still has to apply top padding.
     */
    private boolean mIsPaddingSet;
    /**
     * Given to both the loading status helper and the loader module so they work on the same
     * load-more card, and it is marked unread-only to match the filter.
     */
    private LoadMoreCard mLoadMoreCard;

    /**
     * Same as the three-argument factory, but also stores the tab position that bindViews later
     * passes to initObservableScrollable.
     */
    public static UnifiedInboxFragment newUnifiedInboxInstance(String labels, boolean afterAddAccount, boolean isUnreadOnly, int tabId) {
        UnifiedInboxFragment fragment = new UnifiedInboxFragment();
        Bundle bundle = newUnifiedInboxInstanceBundle(labels, afterAddAccount, isUnreadOnly);
        bundle.putInt("tab_position", tabId);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static UnifiedInboxFragment newUnifiedInboxInstance(String labels, boolean afterAddAccount, boolean isUnreadOnly) {
        UnifiedInboxFragment fragment = new UnifiedInboxFragment();
        Bundle bundle = newUnifiedInboxInstanceBundle(labels, afterAddAccount, isUnreadOnly);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The key strings here must match the ones initVariableFromIntent reads. Both factories call
     * this, so getArguments() is never null in onCreate for fragments built through them.
     */
    private static Bundle newUnifiedInboxInstanceBundle(String labels, boolean afterAddAccount, boolean isUnreadOnly) {
        Bundle bundle = new Bundle();
        bundle.putString("com.solnerio.extra.string.folder", labels);
        bundle.putBoolean("com.solnerio.extra.boolean.is_after_add_account", afterAddAccount);
        bundle.putBoolean("com.solnerio.extra.boolean.is_unread_only", isUnreadOnly);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsPaddingSet = false;
        // The state must exist before initVariableFromIntent, because that method calls
        // mState.init with the folder labels and the unread flag.
        mState = new UnifiedInboxState(getBaseActivity(), "groupcard");
        initVariableFromIntent(getArguments());
        // The theme is read here and again in onActivityCreated and applyTheme, so the state
        // always holds the current theme.
        mState.theme = ThemeManager.getCurrentTheme(getActivity());

        // don't load more button in empty list in Unread Only folder view
        if (mState.isUnreadOnly()) {
            mState.setLoadMoreInEmptyList(false);
            mState.setShowSyncMoreButton(false);
        }
        // This runs after the arguments are read because it uses them. mLoadMoreCard takes its
        // unread flag from the state, and LoadingSpinnerHelper receives mIsAfterAddAccount as it
        // was passed in.
        initComponents();
        setHasOptionsMenu(true);
        // Clears the shared loading status map, so no status left over from an earlier instance is
        // carried into this list.
        GroupCardLoadingStatusMap.getInstance().clear();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must be a DrawerFragmentActivity, or this cast throws
        // ClassCastException. Clearing its back press listener drops any handler another fragment
        // left behind.
        DrawerFragmentActivity dfa = (DrawerFragmentActivity) activity;
        dfa.setBackPressListener(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.group_card_list_fragment, container, false);
        // bindViews depends on the components that onCreate built, so the view cannot be created
        // before onCreate has run.
        bindViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mState.theme = ThemeManager.getCurrentTheme(getActivity());
        // Runs after bindViews has handed this controller its views in onCreateView.
        mFloatingButtonsController.init();
        mFolderListController.init();
    }

    @Override
    public void onStart() {
        super.onStart();
        mIsSwipeEnable = AppConfigHelper.getSwipeEnable(getActivity());
        ChannelLogger.register(this);
        ChannelLogger.register(mState.getScope(), this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ChannelLogger.unregister(this);
        ChannelLogger.unregister(mState.getScope(), this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so events reach the modules only while the
        // fragment is in the foreground.
        mEventModule.register();
        // While compose is open, the action bar is left alone. onPrepareOptionsMenu hides the menu
        // items in that case.
        if (!getBaseComposeActivity().isComposing()) {
            initActionBar();
        }
        mActionController.checkSyncStatus();
        LogUtil.d(TAG, "onResume");
        // Marks the list as not yet loaded before the loader is restarted below.
        mState.isLoaded = false;

        // before we load the form loader, restore the card expando status map
        if (this.isInDrawerFragmentActivity()) {
            // Expanded maps are stored separately for the unread-only view and the full view,
            // keyed by the state's unread flag. This must come before restartLoader so the loaded
            // cards pick up their saved expanded state.
            mState.setCardExpandedMap(getDrawerFragmentActivity().getInboxFragmentExpandedStatus(mState.isUnreadOnly()));
        }
        mLoaderModule.restartLoader(true);
        mLoadingSpinnerHelper.showLoading();
        // Right after an account is added, the spinner is left visible, and the flag is cleared so
        // later resumes hide it at once.
        if (mIsAfterAddAccount) {
            mIsAfterAddAccount = false;
        } else {
            mLoadingSpinnerHelper.hideLoading(true);
        }
        applyTheme();
    }

    @Override
    public void onPause() {
        super.onPause();
        // These steps undo the foreground-only work: the refresh timer, the refreshing indicator,
        // any pending undo bar and the update list status.
        mRefreshTimerController.cancel();
        mListModule.setRefreshing(false);
        mListModule.dismissCardListUndoBarIfAny();
        mUpdateListController.resetUpdateListStatus();
        // before we pause, save the card expando status map
        if (this.isInDrawerFragmentActivity()) {
            // Saves the map under the same unread-only key that onResume reads, so each filter
            // view gets its own cards back expanded.
            this.getDrawerFragmentActivity().setInboxFragmentExpandedStatus(mState.isUnreadOnly(), mState.getCardExpandedMap());
        }
        mEventModule.unregister();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The helper gets the menu first, then every item is shown or hidden depending on whether
        // compose is open.
        mActionBarHelper.onPrepareOptionsMenu(menu);
        if (!getBaseComposeActivity().isComposing()) {
            mActionBarHelper.showAllMenuItem();
        } else {
            mActionBarHelper.hideAllMenuItem();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The action bar helper inflates and keeps the menu. This fragment adds no items of its
        // own.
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
                ChannelLogger.post(new TextMarker());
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
                // For each account in the state, looks up the provider's trash folder, loads the
                // messages stored in it and deletes them from trash through MessageHelper.
                final Activity activity = getActivity();
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (Account account : mState.getAccounts()) {
                            ArrayList<SolnerioMessage> messages = new ArrayList<>();
                            String trashFolder = MailFolderHelper.getProviderDefaultFolderMapping(activity, account.getProvider(), account.getEmail(), MailFolderConst.WEMAIL_TRASH);
                            mDataSource.loadMessagesByFolder(account.getEmail(), trashFolder, messages);
                            MessageHelper.deleteMessagesFromTrash(activity, mDataSource, account.getEmail(), messages);
                        }
                    }
                });
                t.start();
                // Afterwards, every card is removed from the list adapter at once, without
                // reloading.
                mListModule.getAdapter().removeAllCards();
                mGA.trackButtonClick("menu_empty_trash");
                break;
            case R.id.action_unified_media:
                ChannelLogger.post(new TextKeys());
                // Returns true here without calling super, while every other case falls through to
                // the super call below.
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Order matters because constructors take modules built earlier. The loading status helper
     * needs mLoadMoreCard, the action controller needs the status helper, data module and folder
     * controller, and the event module is built last because it is given nearly every other part.
     */
    private void initComponents() {
        BaseActivity activity = getBaseActivity();
        mGA = new GroupCardGA(activity);
        mDataSource = new DataSource(activity);
        mLoadMoreCard = new LoadMoreCard(activity);
        mLoadMoreCard.setIsUnread(mState.isUnreadOnly());
        mLoadingStatusHelper = new UnifiedInboxLoadingStatusHelper(activity, mState, mGA, mLoadMoreCard);
        mLoadingSpinnerHelper = new LoadingSpinnerHelper(activity, mState, mIsAfterAddAccount);
        mDataModule = new GroupCardDataModule(activity, mState);
        mFolderListController = new UnifiedFolderListController(activity, mState, mDataSource);
        mUiController = new GroupCardUiController(activity, mState);
        mActionController = new UnifiedInboxActionController(activity, mState, mLoadingStatusHelper, mDataModule, mDataSource, mFolderListController, mGA);
        mListModule = new UnifiedInboxListModule(activity, mState, mUiController, mDataModule, mGA, mDataSource);
        mLoaderModule = new UnifiedInboxLoaderModule(activity, mState, mListModule, mDataModule, mLoadMoreCard);
        mScrollModule = new GroupCardListScrollModule(activity, mState, mListModule);
        mUpdateListController = new UpdateListController(activity, mState, mListModule, mLoaderModule, mDataModule, mLoadingStatusHelper, mLoadingSpinnerHelper);
        mFloatingButtonsController = new GroupCardFloatingButtonsController(activity, mState, mGA);
        mRefreshTimerController = new RefreshTimerController(mListModule);
        mActionBarHelper = new UnifiedInboxActionBarHelper(activity, mState);
        mEventModule = new UnifiedInboxEventModule(activity, mState, mDataModule, mListModule, mLoaderModule, mUiController,
                mActionController, mRefreshTimerController, mUpdateListController, mFolderListController, mLoadingStatusHelper, mLoadingSpinnerHelper, mDataSource, mGA);
    }

    /**
     * getInt and getBoolean fall back to -1 and false when a key is missing. The folder labels
     * string is passed on to mState.init as it is, even when it is null.
     */
    private void initVariableFromIntent(Bundle bundle) {
        String labels = bundle.getString("com.solnerio.extra.string.folder");
        mIsAfterAddAccount = bundle.getBoolean("com.solnerio.extra.boolean.is_after_add_account", false);
        boolean isUnreadOnly = bundle.getBoolean("com.solnerio.extra.boolean.is_unread_only", false);
        mState.init(labels, isUnreadOnly);
        this.tabId = bundle.getInt("tab_position", -1);

    }

    private void applyTheme() {
        // Returns early once the fragment is detached, because getActivity() is then unavailable
        // for theme lookups.
        if (!this.isAdded()) return; // consider fragment detach

        mState.theme = ThemeManager.getCurrentTheme(getActivity());
        mFloatingButtonsController.applyTheme();

        // getView() is null before onCreateView and after the view is destroyed, so the background
        // image is skipped in those cases.
        if (getView() != null) {
            ImageView themeImage = (ImageView) getView().findViewById(R.id.theme_background);
            ThemeManager.applyImageBackground(getActivity(), themeImage);
        }
        mLoadingStatusHelper.setStyle(mState.theme);
        mLoadingSpinnerHelper.applyStyle();
    }

    private void bindViews(View view) {
        // The status helper is initialised before the list module binds, since bindView receives
        // it. The first status shown is HAS_MORE, until loading reports otherwise.
        mLoadingStatusHelper.init();
        mListModule.bindView(view, mLoadingStatusHelper);
        // tabId links the list's scrolling to the parent tab, and it is -1 when the fragment was
        // created without a tab.
        this.initObservableScrollable(mListModule, this.tabId);
        mFloatingButtonsController.bindView(view);
        mUiController.initDevMode(view);
        mLoadingStatusHelper.showLoadingStatus(LoadingStatus.HAS_MORE);
        mLoadingSpinnerHelper.bindViews(view);
        mScrollModule.init();
    }

    @Override
    public String getTitle() {
        return null;
    }

    private void initActionBar() {
        if (this.isAdded()) {
            // 0: standard navigation mode
            getBaseActivity().getSupportActionBar().setNavigationMode(0);
            // When the parent is MainFragment, the title is left to the parent. Otherwise the
            // action bar helper sets it.
            if (parentIsMainFragment()) {
                // do nothing
            } else {
                showActivityTitle();
            }
        }
        // Menu items and the floating compose button are shown even when the fragment is not
        // added.
        mActionBarHelper.showAllMenuItem();
        mFloatingButtonsController.showFloatingCompose();
    }

    @Override
    public void showAllMenuItem(Menu menu) {

    }

    @Override
    public void showAllMenuItem() {
        super.showAllMenuItem();
        // This may be called by the host before onCreate has built the components, hence the null
        // checks.
        if (mActionBarHelper != null) {
            mActionBarHelper.showAllMenuItem();
        }
        if (mFloatingButtonsController != null) {
            mFloatingButtonsController.showFloatingCompose();
        }
    }

    @Override
    public void showActivityTitle() {
        if (!this.isAdded()) return; // consider fragment detach
        mActionBarHelper.updateActionBar(getBaseActivity());
    }

    @Override
    public boolean isInActionMode() {
        // Returns false or null before onCreate creates the state, instead of throwing.
        return mState == null ? false : mState.isInActionMode();
    }

    @Override
    public ActionMode getActionMode() {
        return mState == null ? null : mState.getActionMode();
    }

    @Override
    public void setPaddingTop(int paddingTop) {
        if (mListModule != null) {
            // The padding goes to the list module, and the flag is raised only when that module
            // exists, so a call made before onCreate is not counted.
            mListModule.setPaddingTop(paddingTop);
            mIsPaddingSet = true;
        }
    }

    @Override
    public boolean isPaddingSet() {
        return mIsPaddingSet;
    }

    @Override
    public void updateActionBar() {
        // Does nothing while no activity is attached.
        if (getBaseActivity() != null) {
            mActionBarHelper.updateActionBar(getBaseActivity());
            mFloatingButtonsController.showFloatingCompose();
        }
    }

    @Override
    public void setPitBarListener(PitBarListener pitBarListener) {
        // do nothing
    }

    @Override
    public HashMap<String, Boolean> getExpanded() {
        return mState == null ? null : mState.getCardExpandedMap();
    }

    @Override
    public void updateFolderList() {
        // do nothing
    }

    @Override
    public void toggleUnreadOnlyFilter(boolean b) {
        // The filter is stored in two places, the state and the adapter, and each is updated only
        // if it already exists. Calling this before onCreate therefore leaves both untouched.
        if (mState != null) {
            mState.setUnreadOnly(b);
        }
        if (mListModule != null) {
            mListModule.getAdapter().setUnreadOnly(b);
        }
    }

    private boolean parentIsMainFragment() {
        Fragment parent = this.getParentFragment();
        return parent != null && parent instanceof MainFragment;
    }

    @Override
    public BaseFragment.ActionBarHelper getActionBarHelper() {
        return mActionBarHelper;
    }

    @Subscribe
    public void onGroupListShortened(RefreshCardsEvent event) {
        // Acts only when the list view exists and its content cannot scroll. Then, if MainFragment
        // hosts this fragment and its tab bar is hidden, it asks that parent to show the pit bar.
        if (getListModule().getListView() != null && !getListModule().getListView().isScrollViewScrollable()) {
            if (parentIsMainFragment()) {
                MainFragment mainFragment = getMainFragment();
                if (mainFragment.tabBarIsHidden()) {
                    mainFragment.showPitBar();
                }
            }
        }
    }

    private GroupCardListModule getListModule() {
        return mListModule;
    }

    /**
     * This cast has no check. The only caller first confirms the parent with parentIsMainFragment.
     */
    private MainFragment getMainFragment() {
        return (MainFragment) this.getParentFragment();
    }
}
