/*
 * Builds the mail drawer from a view stub and wires a folder list, an account list and a
 * selected-account view to one listener, each run by its own component. One of two state objects,
 * swapped by setStateToFolderSelection and setStateToAccountSelection, receives toggle and
 * drawer-open events. The two play methods cross-fade between the folder and account lists. The
 * components read context, activity and data source back through this object's getters, so the
 * constructor fills those fields and binds the views before it creates them.
 */
package com.solnerio.activity.drawer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ExpandableListView;

import com.solnerio.SolnerioApplication;
import com.solnerio.database.DataSource;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.model.Account;
import com.solnerio.theme.Theme;
import com.solnerio.theme.ThemeManager;
import com.solnerio.util.DebugLogger;
import com.wemail.R;

public class SideMenu {

    @SuppressWarnings("unused")
    private static final String TAG = "SideMenu";
    /**
     * Milliseconds for each animation step; both transitions run two steps in sequence, so a full
     * switch lasts 400 ms.
     */
    private static final int ACCOUNT_BOX_EXPAND_ANIM_DURATION = 200;
    private Activity mActivity;
    private Context mContext;
    private DataSource mDataSource;
    private FolderSelectionState mFolderSelectionState;
    private AccountSelectionState mAccountSelectionState;
    private SideMenuState mState;

    /**
     * Assigned after bindViews has installed the settings click handler, which therefore checks it
     * for null; also passed straight to each component.
     */
    public SideMenuListener mListener;
    private FolderSelector mFolderSelector;
    private AccountSelector mAccountSelector;
    private AccountIndicator mAccountIndicator;

    private ExpandableListView mFolderListView;
    private ViewGroup mAccountMenuContainer;
    private View mSelectedAccountView;

    /**
     * Kinds of drawer entries passed to SideMenuListener.onSystemItemSelected; in this class only
     * APP_SETTING is sent, from the settings buttons.
     */
    public static enum ItemType {

        INBOX,
        SELF_NOTE,
        MEDIA,
        SOCIAL_PROMOTION,
        DRAFT,
        SENT,
        ARCHIVE,
        ALL_MAIL,
        TRASH,
        SPAM,

        LABELS_PARENT_FOLDER,
        APP_HELP,
        APP_SETTING,
        UNIFIED_INBOX,
        UNIFIED_MEDIA,
        UNIFIED_SOCIAL_PROMOTION,
        UNIFIED_TRASH,
        UNIFIED_SENT,
        UNIFIED_DRAFT,
        UNIFIED_ARCHIVE,
        UNIFIED_SELF_NOTE,
        CUSTOM_FOLDER
    }

    private View sideMenuList;
    /**
     * Last dark flag seen by updateTheme; recorded in bindViews so applyTheme later compares
     * against the theme in use at inflation.
     */
    private boolean isDarkTheme;

    public SideMenu(Activity activity, DataSource ds, SideMenuListener listener) {

        // Context, activity and data source must be set first, because the components built below
        // read them from this object in their constructors.
        this.mContext = mActivity = activity;
        this.mDataSource = ds;

        initState();
        bindViews(activity);

        this.mListener = listener;

        // Each component gets a view found by bindViews, so bindViews must already have run.
        mFolderSelector = new FolderSelector(this, mFolderListView, listener);
        mAccountSelector = new AccountSelector(this, mAccountMenuContainer, listener);
        mAccountIndicator = new AccountIndicator(this, mSelectedAccountView, listener);

        // Starts in folder mode with the folder list shown and the account list hidden, matching
        // the chosen state.
        setStateToFolderSelection();
        mFolderSelector.show();
        mAccountSelector.hide();
    }

    private void initState() {
        mFolderSelectionState = new FolderSelectionState(this);
        mAccountSelectionState = new AccountSelectionState(this);
    }

    public void toggleSelector() {
        mState.toggleSelector();
    }

    private void setCurrentState(SideMenuState state) {
        mState = state;
    }

    public void setStateToFolderSelection() {
        setCurrentState(mFolderSelectionState);
    }

    public void setStateToAccountSelection() {
        setCurrentState(mAccountSelectionState);
    }

    /**
     * Hides the account list and brings the folder list back. Worked example: an account list 800
     * px tall gives deltaY -200, so it fades to transparent while sliding 200 px up for 200 ms,
     * then the folder list fades in for another 200 ms. Cancelling runs the same end handling, so
     * the folder list ends visible and the account selector hidden either way.
     */
    public void playAccountToFolderViewAnimation() {
        int deltaY = -mAccountSelector.getAccountListView().getHeight() / 4;
        AnimatorSet set = new AnimatorSet();
        set.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationCancel(Animator animation) {
                onAnimationEnd(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mFolderListView.setVisibility(View.VISIBLE);
                mAccountSelector.hide();
            }
        });

        // Made visible up front so its fade-in can be seen; its alpha is whatever the last
        // animation left, for example 0 after a folder-to-account switch.
        mFolderListView.setVisibility(View.VISIBLE);
        AnimatorSet accountAnimSet = new AnimatorSet();
        accountAnimSet.playTogether(
                ObjectAnimator.ofFloat(mAccountSelector.getAccountListView(), View.ALPHA, 0).setDuration(
                        ACCOUNT_BOX_EXPAND_ANIM_DURATION),
                ObjectAnimator.ofFloat(mAccountSelector.getAccountListView(), View.TRANSLATION_Y, deltaY).setDuration(
                        ACCOUNT_BOX_EXPAND_ANIM_DURATION)
        );

        set.playSequentially(
                accountAnimSet,
                ObjectAnimator.ofFloat(mFolderListView, View.ALPHA, 1).setDuration(ACCOUNT_BOX_EXPAND_ANIM_DURATION)
        );

        set.start();
    }

    /**
     * Reverse of playAccountToFolderViewAnimation: the folder list fades out first, then the
     * account list fades in while sliding down from a quarter of its height above. On end or
     * cancel the folder list becomes INVISIBLE, which keeps its layout space.
     */
    public void playFolderToAccountViewAnimation() {
        int deltaY = -mAccountSelector.getAccountListView().getHeight() / 4;
        AnimatorSet set = new AnimatorSet();
        set.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationCancel(Animator animation) {
                onAnimationEnd(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mFolderListView.setVisibility(View.INVISIBLE);
                mAccountSelector.show();
            }
        });

        // Set to the start pose before showing, so the account list does not appear at full
        // opacity in place before the animation begins.
        mAccountSelector.getAccountListView().setAlpha(0);
        mAccountSelector.getAccountListView().setTranslationY(deltaY);
        mAccountSelector.show();
        AnimatorSet accountAnimSet = new AnimatorSet();
        accountAnimSet.playTogether(
                ObjectAnimator.ofFloat(mAccountSelector.getAccountListView(), View.ALPHA, 1).setDuration(
                        ACCOUNT_BOX_EXPAND_ANIM_DURATION),
                ObjectAnimator.ofFloat(mAccountSelector.getAccountListView(), View.TRANSLATION_Y, 0).setDuration(
                        ACCOUNT_BOX_EXPAND_ANIM_DURATION)
        );

        set.playSequentially(
                ObjectAnimator.ofFloat(mFolderListView, View.ALPHA, 0).setDuration(ACCOUNT_BOX_EXPAND_ANIM_DURATION),
                accountAnimSet
        );

        set.start();
    }

    public Context getContext() {
        return mContext;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public DataSource getDS() {
        return mDataSource;
    }

    public AccountIndicator getAccountIndicator() {
        return mAccountIndicator;
    }

    public AccountSelector getAccountSelector() {
        return mAccountSelector;
    }

    public FolderSelector getFolderSelector() {
        return mFolderSelector;
    }

    private void bindViews(Activity activity) {

        // A ViewStub can be inflated only once, so this runs only from the constructor.
        View v = ((ViewStub) activity.findViewById(R.id.side_menu_stub)).inflate();
        // Records the current dark flag; the result is ignored here because the background is
        // painted just below anyway.
        updateTheme();

        sideMenuList = v.findViewById(R.id.menu_list);
        sideMenuList.setBackgroundColor(ThemeManager.getCurrentTheme(activity).getDrawerBackgroundColor());
        mFolderListView = (ExpandableListView) v.findViewById(R.id.folder_side_menu);
        mSelectedAccountView = v.findViewById(R.id.selected_account);
        mAccountMenuContainer = (ViewGroup) v.findViewById(R.id.account_menu_container);
        // One listener serves the wrapper and the button, so a tap on either opens settings.
        View.OnClickListener settingsClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onSystemItemSelected(ItemType.APP_SETTING);
            }
        };
        v.findViewById(R.id.btn_settings_wrapper).setOnClickListener(settingsClickListener);
        v.findViewById(R.id.btn_settings).setOnClickListener(settingsClickListener);
    }

    /**
     * Stores the current dark flag and reports whether it differs from the stored one; for example
     * stored false and now dark returns true, and an immediate second call returns false.
     */
    private boolean updateTheme() {
        boolean isDark = ThemeManager.isCurrentThemeDark(mContext);
        boolean isChanged = isDark != isDarkTheme;
        isDarkTheme = isDark;
        return isChanged;
    }

    /**
     * Repaints only when dark versus light flipped; a change between two themes of the same
     * darkness does not repaint.
     */
    public void applyTheme() {
        if (updateTheme()) {
            DebugLogger.d("update side menu theme!!!");
            Theme theme = ThemeManager.getCurrentTheme(mContext);
            sideMenuList.setBackgroundColor(theme.getDrawerBackgroundColor());
            mFolderSelector.applyTheme();
        }
    }

    public void onDrawerClosed() {

    }

    /**
     * Forwarded to the current state, so drawer opening can behave differently in folder and
     * account mode.
     */
    public void onDrawerOpen() {
        mState.onDrawerOpen();
    }

    public void initAccountList() {
        mAccountSelector.updateAccountList();
    }

    public void highlightSystemItem(ItemType type) {
        mFolderSelector.highlightSystemItem(type);
    }

    public void highlightCustomFolder(String label) {
        mFolderSelector.highlightCustomFolder(label);
    }

    /**
     * Unified mode fills items for all accounts; otherwise the active account is used, and with no
     * active account the items stay as they were. The highlight is restored in every case.
     */
    public void updateFolderMenu() {
        if (isShowingAllAccounts()) {
            mFolderSelector.fillMenuItemsForAllAccounts();
        } else {
            Account account = SolnerioApplication.getInstance().getActiveAccount();
            if (account != null) {
                mFolderSelector.fillMenuItems(account);
            }
        }
        mFolderSelector.restoreHightlight();
    }

    public boolean isFolderListEmpty(Account account) {
        return mFolderSelector.isFolderListEmpty(account);
    }

    public int getLabelCount(Account account) {
        return mFolderSelector.getLabelCount(account);
    }

    public void updateUnreadCount(int unreadCount, int iconId) {
        mFolderSelector.updateUnreadCount(unreadCount, iconId);
    }

    /**
     * Refreshes the indicator and account list before telling the listener, so the drawer already
     * reflects the choice when the host reacts.
     */
    public void onAllAccountsSelected() {
        mAccountIndicator.showCurrentAccount();
        mAccountSelector.updateAccountList();
        mListener.onAllAccountsSelected();
    }

    /**
     * Reads the stored unified-inbox setting on each call rather than caching it.
     */
    public boolean isShowingAllAccounts() {
        return AppConfigHelper.isShowingUnifiedInbox(mContext);
    }
}
