/*
 * Listens on the Otto event bus for card-list events in one account's folder and turns them into
 * UI state changes, mail tasks and tracking calls. Starting and finishing action mode toggles
 * manual expand/collapse on every GroupCard and switches the loading footer. An update that
 * AccountFolderState marks as pending is replayed as an AutoloadState event when action mode ends.
 * Card-load events keep the adapter's highest animated index and the mAddingCardShown flag in step
 * with the footer. Click, swipe and dismiss events either toggle selection in action mode or start
 * MessageHelperTask jobs, navigate through the BaseActivity, or delegate to the ActionController.
 */
package com.solnerio.fragment.groupcard.eventcontroller;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.solnerio.SolnerioApplication;
import com.solnerio.card.GroupCard;
import com.solnerio.card.GroupCardArrayMultiChoiceAdapter;
import com.solnerio.card.SPShortCutGroupCard;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.contentprovider.EmailContentProvider;
import com.solnerio.database.DataSource;
import com.solnerio.fragment.groupcard.AccountFolderComponent;
import com.solnerio.fragment.groupcard.ActionController;
import com.solnerio.fragment.groupcard.GroupCardDataModule;
import com.solnerio.fragment.groupcard.GroupCardUiController;
import com.solnerio.fragment.groupcard.loader.GroupCardLoaderModule;
import com.solnerio.fragment.groupcard.state.AccountFolderState;
import com.solnerio.fragment.groupcard.ui.GroupCardListModule;
import com.solnerio.fragment.groupcard.ui.LoadingStatus;
import com.solnerio.fragment.groupcard.ui.LoadingStatusHelper;
import com.solnerio.fragment.groupcard.util.GroupCardGA;
import com.solnerio.fragment.groupcard.util.GroupCardUtil;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.logging.events.ActionModeFinished;
import com.solnerio.logging.events.ActionModeStarted;
import com.solnerio.logging.events.AutoloadState;
import com.solnerio.logging.events.CardsLoaded;
import com.solnerio.logging.events.HideCardsEvent;
import com.solnerio.logging.events.IndexEvent;
import com.solnerio.logging.events.PositionEvent;
import com.solnerio.logging.events.ShowCardsEvent;
import com.solnerio.logging.events.CardListHolder;
import com.solnerio.logging.events.selection.CardGroupEntry;
import com.solnerio.logging.events.selection.CardGroupPair;
import com.solnerio.logging.events.selection.CardHolder;
import com.solnerio.logging.events.selection.CardLabelEntry;
import com.solnerio.logging.events.selection.CardSelectionState;
import com.solnerio.logging.events.selection.CardTextEntry;
import com.solnerio.logging.events.selection.GroupInfoHolder;
import com.solnerio.model.cards.CardGroupInfo;
import com.solnerio.task.MessageHelperTask;
import com.solnerio.task.MessageHelperTaskParam;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.SolnerioUtil;
import com.wemail.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.view.CardView;

/**
 * Its only own state is mAddingCardShown. Account, provider and folder values come from the
 * inherited accessors.
 */
public class AccountFolderCardEventController extends AccountFolderComponent {

    private final static String TAG = "AccountFolderCardEventController";

    private GroupCardListModule mListModule;
    private GroupCardDataModule mDataModule;
    private GroupCardLoaderModule mLoaderModule;
    private GroupCardUiController mUiController;
    private ActionController mActionController;
    private LoadingStatusHelper mLoadingStatusHelper;
    private DataSource mDataSource;
    private GroupCardGA mGA;

    /**
     * True from an ADDING_CARD status set by onCardLoadingStart until the FINISH_ADD_CARD in
     * onCardLoadingEnd. This stops a finish status from being shown when no add was shown.
     */
    private boolean mAddingCardShown = false;

    public AccountFolderCardEventController(Context context, AccountFolderState state,
                                            GroupCardDataModule dataModule,
                                            GroupCardListModule listModule,
                                            GroupCardLoaderModule loaderModule,
                                            GroupCardUiController uiController,
                                            ActionController actionController,
                                            LoadingStatusHelper loadingStatusHelper,
                                            DataSource dataSource,
                                            GroupCardGA ga) {
        super(context, state);
        mDataModule = dataModule;
        mListModule = listModule;
        mLoaderModule = loaderModule;
        mUiController = uiController;
        mActionController = actionController;
        mLoadingStatusHelper = loadingStatusHelper;
        mDataSource = dataSource;
        mGA = ga;
    }

    @Subscribe
    public void onCreateActionMode(ActionModeStarted event) {
        // The action mode is stored first so that the isInActionMode() checks in the click
        // handlers see it.
        getState().setActionMode(event.actionMode);
        // The loading footer stays disabled for the whole action mode and is re-enabled in
        // onDestroyActionMode.
        mLoadingStatusHelper.showLoadingStatus(LoadingStatus.DISABLE);
        //forbid the manual expand collapse operation
        for (Card c : mDataModule.getList()) {
            if (c instanceof GroupCard) {
                ((GroupCard) c).setAllowExpandCollapse(false);
            }
        }
    }

    @Subscribe
    public void onDestroyActionMode(ActionModeFinished event) {
        mLoadingStatusHelper.showLoadingStatus(LoadingStatus.ENABLE);
        // Once this is cleared, later clicks open cards again instead of toggling their selection.
        getState().setActionMode(null);
        //recover the manual expand collapse operation
        for (Card c : mDataModule.getList()) {
            if (c instanceof GroupCard) {
                ((GroupCard) c).setAllowExpandCollapse(true);
            }
        }
        // An update deferred during action mode is replayed once here. The flag is reset before
        // posting, so the update is not replayed twice.
        if (getState().pendingUpdate) {
            getState().pendingUpdate = false;
            postEvent(new AutoloadState(false));
        }
    }

    @Subscribe
    public void onCardLoadingStart(IndexEvent event) {
        int index = event.index;
        // The loading view's visibility is captured at the start of a card load.
        boolean loadingViewGone = mLoadingStatusHelper.getVisibility() == View.GONE;
        GroupCardArrayMultiChoiceAdapter adapter = mListModule.getAdapter();
        // Keeps the highest index seen, so an event for an earlier card never moves the marker
        // back. For example, indexes 3 then 1 leave it at 3.
        if (index > adapter.getCurrentAnimatedIndex()) {
            adapter.setCurrentAnimatedIndex(index);
        }
        // The footer switches to ADDING_CARD only when it was visible. A footer that was GONE
        // stays hidden for this load.
        if (!loadingViewGone) {
            mAddingCardShown = true;
            mLoadingStatusHelper.showLoadingStatus(LoadingStatus.ADDING_CARD);
        }
    }

    @Subscribe
    public void onCardLoadingEnd(PositionEvent event) {
        // Finishing is reported only when the last animated card ends, not for each card, and
        // only after adding was reported, so a footer hidden when loading began stays hidden.
        if (event.position == mListModule.getAdapter().getCurrentAnimatedIndex()) {
            if (mAddingCardShown) {
                mAddingCardShown = false;
                mLoadingStatusHelper.showLoadingStatus(LoadingStatus.FINISH_ADD_CARD);
            }
        }
    }

    @Subscribe
    public void onCardDismissStart(ShowCardsEvent event) {
        // Swiping mode is turned on when a dismiss starts and turned off again in onCardDismissEnd
        // or onCardDismissUndoEnd.
        mUiController.setSwipingMode(true);
    }

    @Subscribe
    public void onCardDismissEnd(CardsLoaded event) {
        // If the event reports a change, swiping mode stays on and no swipe action runs for these
        // cards.
        if (event.changed) {
            mUiController.setSwipingMode(true);
        } else {
            mUiController.setSwipingMode(false);
            //perform the swipe action on each dismissed group card
            String localFolder = getLocalFolder();
            // Cards that are not GroupCards are skipped. Each GroupCard uses the folder read once
            // before the loop.
            for (Card card : event.cards) {
                if (card instanceof GroupCard) {
                    onSwipeCard(((GroupCard) card).getGroupInfo(), localFolder);
                }
            }
        }
    }

    @Subscribe
    public void onCardDismissUndoEnd(HideCardsEvent event) {
        mUiController.setSwipingMode(false);
    }

    @Subscribe
    public void onCardDismissReplaced(CardListHolder event) {
        // Replaced dismissals run the swipe action straight away and do not touch swiping mode.
        String localFolder = getLocalFolder();
        for (Card card : event.cards) {
            if (card instanceof GroupCard) {
                onSwipeCard(((GroupCard) card).getGroupInfo(), localFolder);
            }
        }
    }

    @Subscribe
    public void onSingleCardMoveToInbox(CardGroupPair event) {
        Card card = event.card;
        if (card instanceof GroupCard) {
            // Discard mode stays on until the move task finishes. It is turned off in the task's
            // onPostExecute, not when the animation ends.
            mUiController.setDiscardMode(true);
            mListModule.getAdapter().discardCard(card, R.anim.card_removed_to_right, new GroupCardArrayMultiChoiceAdapter.DiscardCardListener() {
                @Override
                public void onDiscardReady(Card card, boolean discardMultiCards) {
                    // The card id must be a numeric string, because Long.valueOf throws
                    // NumberFormatException otherwise. It becomes the single thread id.
                    long[] threadIds = new long[]{Long.valueOf(card.getId())};
                    MessageHelperTask task = new MessageHelperTask() {
                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            mUiController.setDiscardMode(false);
                        }
                    };
                    // Constant 0, sent with the current account and folder and this one id only.
                    task.execute(new MessageHelperTaskParam(
                            0,
                            getContext(),
                            getEmail(),
                            mDataSource,
                            threadIds,
                            getLocalFolder(),
                            null,
                            null));
                }

                @Override
                public void onDiscardAnimationStart(Card card, CardView cardView) {
                }
            });
        }
    }

    @Subscribe
    public void onSingleCardLongClick(CardHolder event) {
        Card card = event.card;
        // Cards that GroupCardUtil rejects are ignored entirely, so no action mode is started for
        // them.
        if (GroupCardUtil.cardAllowLongClick(card)) {
            if (!getState().isInActionMode()) {
                // The first qualifying long click starts action mode, and later long clicks only
                // toggle selection.
                mListModule.getAdapter().startActionMode(getBaseActivity());
            }
            mListModule.toggleCardCheckedInActionMode(card);
            if (card instanceof GroupCard) {
                // The menu is recomputed from the toggled card's group only.
                updateActionMenu(((GroupCard) card).getGroupInfo(), mListModule.getAdapter());
            }
        }
    }

    @Subscribe
    public void onSingleCardClick(CardSelectionState event) {
        if (getState().isInActionMode()) {
            // In action mode an SPShortCutGroupCard cannot be selected, and its click is dropped.
            if (!(event.card instanceof SPShortCutGroupCard)) {
                mListModule.toggleCardCheckedInActionMode(event.card);
                if (event.card instanceof GroupCard) {
                    updateActionMenu(((GroupCard) event.card).getGroupInfo(), mListModule.getAdapter());
                }
            }
        } else if (event.hasDetails) {
            // Outside action mode, only events with hasDetails open a card, and the event's
            // startTime and endTime are forwarded as the two ids.
            mActionController.openThreadCard(getBaseActivity(), event.group, event.startTime, event.endTime);
        }
    }

    @Subscribe
    public void onSingleCardMoreClick(CardGroupEntry event) {
        if (getState().isInActionMode()) {
            mListModule.toggleCardCheckedInActionMode(event.card);
            if (event.card instanceof GroupCard) {
                updateActionMenu(((GroupCard) event.card).getGroupInfo(), mListModule.getAdapter());
            }
        } else {
            // The self-note group opens the self-note screen and any other group opens its thread
            // list. Both pass event.tag, and both are tracked as see_more.
            if (event.group.getId() == SolnerioUtil.getSelfNoteGroupId(mDataSource, getAccountFolderState().getAccount())) {
                getBaseActivity().goToSelfNote(getEmail(), event.tag);
            } else {
                getBaseActivity().goToThreadList(event.group.getId(), event.tag);
            }
            mGA.trackButtonClick("see_more");
        }
    }

    @Subscribe
    public void onSingleCardSwipe(CardTextEntry event) {
        // Swipe events only feed tracking, and only in the inbox. The mail action itself runs from
        // the dismiss events through onSwipeCard.
        if (event.title.equals(MailFolderConst.WEMAIL_INBOX)) {
            // Provider 0 gets the archive label and any other provider value gets the delete
            // label.
            if (getProvider() == 0) {
                mGA.trackButtonClick("swipe_group_archive_gmail");
            } else {
                mGA.trackButtonClick("swipe_group_delete_other_provider");
            }
        }
    }

    @Subscribe
    public void onSingleCardUndoSwipe(CardLabelEntry event) {
        // Mirrors onSingleCardSwipe, with the undo labels.
        if (event.label.equals(MailFolderConst.WEMAIL_INBOX)) {
            if (getProvider() == 0) {
                mGA.trackButtonClick("undo_group_archive_gmail");
            } else {
                mGA.trackButtonClick("undo_group_delete_other_provider");
            }
        }
    }

    private void updateActionMenu(CardGroupInfo group, GroupCardArrayMultiChoiceAdapter adapter) {
        // Menu flags change only in the inbox and social/promotion folders. In any other folder
        // the menu is left unchanged.
        if (getState().getLocalFolder().equals(MailFolderConst.WEMAIL_INBOX)
                || getState().getLocalFolder().equals(MailFolderConst.WEMAIL_SOCIAL_PROMOTION)) {
            int accountProvider = AccountHelper.getAccountProvider(getContext(), group.getAccount());
            // Move-to-inbox is always off and delete is always on here. Archive is enabled only
            // for provider 0.
            if (accountProvider == 0) {
                adapter.setEnableMoveToInbox(false);
                adapter.setEnableArchive(true);
                adapter.setEnableDelete(true);
            } else {
                adapter.setEnableMoveToInbox(false);
                adapter.setEnableArchive(false);
                adapter.setEnableDelete(true);
            }
            // Move-to-folder needs exactly one selected card. For example, two selected cards
            // disable it.
            adapter.setEnableMoveToFolder(adapter.getSelectedCardCount() == 1);
            adapter.updateActionMenu();
        }
    }

    private void onSwipeCard(CardGroupInfo group, String localFolder) {
        // Swipes outside the inbox and social/promotion folders do nothing.
        if (localFolder.equals(MailFolderConst.WEMAIL_INBOX) || localFolder.equals(MailFolderConst.WEMAIL_SOCIAL_PROMOTION)) {
            // The branch logged as archive (constant 4) needs both swipe action 0 and provider 0.
            // Any other combination takes the branch logged as delete (constant 8).
            if (getSwipeAction() == 0 && getProvider() == 0) {
                DebugLogger.e("swipe - archive a:" + getEmail() + "|g:" + group.getId());
                MessageHelperTask task = new MessageHelperTask();
                task.execute(new MessageHelperTaskParam(
                        4,
                        SolnerioApplication.getInstance(),
                        getEmail(),
                        mDataSource,
                        new long[]{group.getId()},
                        localFolder,
                        null,
                        null));
            } else {
                DebugLogger.e("swipe - delete a:" + getEmail() + "|g:" + group.getId());
                MessageHelperTask task = new MessageHelperTask();
                task.execute(new MessageHelperTaskParam(
                        8,
                        SolnerioApplication.getInstance(),
                        getEmail(),
                        mDataSource,
                        new long[]{group.getId()},
                        localFolder,
                        null,
                        null));
            }
        }
    }

    @Subscribe
    public void onSPShortCutClick(GroupInfoHolder event) {
        // Ignored in action mode, so the shortcut is neither removed nor followed while cards are
        // being selected.
        if (!getState().isInActionMode()) {
            // The shortcut's group row is deleted before navigating to the social/promotion
            // screen.
            removeShortcut(event.group.getId());
            getBaseActivity().goToSocialPromotion();
            mGA.trackButtonClick("social_promotion_shortcut_card");
        }
    }

    private void removeShortcut(long sp_shortcut_group_id) {
        // The group id is appended to the groups content URI as a path segment. For example, id 42
        // gives GROUPS_CONTENT_URI + "/42".
        Uri deleteUri = Uri.parse(EmailContentProvider.GROUPS_CONTENT_URI + "/" + sp_shortcut_group_id);
        getBaseActivity().getContentResolver().delete(deleteUri, null, null);
    }

    private int getSwipeAction() {
        // Read from the app config on every call, so a changed setting applies to the next swipe.
        return AppConfigHelper.getSwipeAction(getContext());
    }

}
