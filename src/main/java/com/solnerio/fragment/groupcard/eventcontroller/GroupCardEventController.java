/*
 * Turns Otto bus events into list refreshes and group actions on the current card list. Otto
 * dispatches by parameter type, so each handler runs for its event class, and the handler name
 * tells what it does with that event. Group action events hand their groups to ActionController,
 * update and reload events go to UpdateListController, a batch discard removes cards and then
 * posts global focus and refresh events, and a ConfigKeys event restarts the loader.
 */
package com.solnerio.fragment.groupcard.eventcontroller;

import android.content.Context;

import com.squareup.otto.Subscribe;
import com.solnerio.fragment.groupcard.ActionController;
import com.solnerio.fragment.groupcard.GroupCardComponent;
import com.solnerio.fragment.groupcard.GroupCardUiController;
import com.solnerio.fragment.groupcard.loader.GroupCardLoaderModule;
import com.solnerio.fragment.groupcard.state.GroupCardState;
import com.solnerio.fragment.groupcard.ui.GroupCardListModule;
import com.solnerio.fragment.groupcard.util.UpdateListController;
import com.solnerio.logging.config.ConfigKeys;
import com.solnerio.logging.events.AutoloadState;
import com.solnerio.logging.events.FocusEvent;
import com.solnerio.logging.events.GroupsChanged;
import com.solnerio.logging.events.GroupsLoaded;
import com.solnerio.logging.events.GroupsRefreshed;
import com.solnerio.logging.events.GroupsReset;
import com.solnerio.logging.events.GroupsSynced;
import com.solnerio.logging.events.GroupsUpdated;
import com.solnerio.logging.events.GroupsWithTitle;
import com.solnerio.logging.events.ActionModeTitle;
import com.solnerio.logging.events.BatchDiscardEvent;
import com.solnerio.logging.events.RefreshCardsEvent;
import com.solnerio.util.LogUtil;

import it.gmariotti.cardslib.library.internal.Card;

public class GroupCardEventController extends GroupCardComponent {
    private static final String TAG = "GroupCardEventController";
    private GroupCardListModule mListModule;
    private GroupCardLoaderModule mLoaderModule;
    private ActionController mActionController;
    private UpdateListController mUpdateListController;
    private GroupCardUiController mUiController;

    public GroupCardEventController(Context context, GroupCardState state, GroupCardListModule listModule, GroupCardLoaderModule loaderModule,
            ActionController actionController,
            UpdateListController updateListController,
            GroupCardUiController uiController) {
        super(context, state);
        mListModule = listModule;
        mLoaderModule = loaderModule;
        mActionController = actionController;
        mUpdateListController = updateListController;
        mUiController = uiController;
    }

    @Subscribe
    public void onUpdateListDelay(AutoloadState event) {
        mUpdateListController.updateList(event.forceUpdate, event.noFooter);
        if (event.checkSyncStatus)
            mActionController.checkSyncStatus();
    }

    @Subscribe
    public void onReloadList(FocusEvent event) {
        mUpdateListController.reloadList();
    }

    @Subscribe
    public void onGroupsArchive(GroupsLoaded event) {
        mActionController.archiveGroups(event.groups);
    }

    @Subscribe
    public void onGroupsDelete(GroupsChanged event) {
        mActionController.deleteGroups(event.groups);
    }

    @Subscribe
    public void onGroupsMoveToInbox(GroupsSynced event) {
        mActionController.moveGroupsToInbox(event.groups);
    }

    @Subscribe
    public void onGroupsMoveToFolder(GroupsWithTitle event) {
        mActionController.moveGroupsToFolder(event.groups, event.title);
    }

    @Subscribe
    public void onGroupsMoveToSP(GroupsReset event) {
        mActionController.moveGroupsToSocialPromotion(event.groups);
    }

    @Subscribe
    public void onGroupsMoveToSelected(ActionModeTitle event) {
        mActionController.moveGroupsToSelected(event.actionMode, event.title);
    }

    @Subscribe
    public void onMarkGroupAsRead(GroupsUpdated event) {
        mActionController.markGroupsAsRead(event.groups);
    }

    @Subscribe
    public void onMarkGroupAsUnreadForLatestThread(GroupsRefreshed event) {
        mActionController.markGroupsAsUnreadForLatestThreads(event.groups);
    }

    @Subscribe
    public void onDiscardCards(BatchDiscardEvent event) {
        // Removes each discarded card from the adapter, then clears the listener's list so the
        // next batch starts empty.
        for (Card card : event.listener.getDiscardedCards()) {
            mListModule.removeFromAdapter(card);
        }
        event.listener.clearDiscardedCards();
        // Leaves discard mode before posting the follow-up events.
        mUiController.setDiscardMode(false);
        // FocusEvent and RefreshCardsEvent are posted as global events once the cards are gone;
        // onReloadList is this class's own handler for FocusEvent.
        postGlobalEvent(new FocusEvent());
        postGlobalEvent(new RefreshCardsEvent());
    }

    @Subscribe
    public void onGroupsUpdated(ConfigKeys event) {
        LogUtil.d(TAG, "onGroupsUpdated");
        // A ConfigKeys event reloads the card data by restarting the loader.
        mLoaderModule.restartLoader();
    }
}
