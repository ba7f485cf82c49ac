/*
 * Builds the controllers that handle events and broadcasts for a single account folder's group
 * card screen, and attaches them to or detaches them from ChannelLogger as one unit. Every
 * controller is built from the same context and AccountFolderState, so they share the state's
 * flags. register subscribes the module itself without a scope, subscribes five controllers under
 * the state's scope, binds the receiver controller's broadcast receivers, and then subscribes
 * mEventController once more without a scope. unregister undoes each of those steps in the same
 * order, so each register call needs a matching unregister.
 */
package com.solnerio.fragment.groupcard.eventcontroller;

import android.content.Context;

import com.solnerio.database.DataSource;
import com.solnerio.fragment.groupcard.AccountFolderActionController;
import com.solnerio.fragment.groupcard.GroupCardDataModule;
import com.solnerio.fragment.groupcard.GroupCardUiController;
import com.solnerio.fragment.groupcard.loader.GroupCardLoaderModule;
import com.solnerio.fragment.groupcard.state.AccountFolderState;
import com.solnerio.fragment.groupcard.ui.FolderListController;
import com.solnerio.fragment.groupcard.ui.GroupCardListModule;
import com.solnerio.fragment.groupcard.ui.LoadingSpinnerHelper;
import com.solnerio.fragment.groupcard.ui.LoadingStatusHelper;
import com.solnerio.fragment.groupcard.util.GroupCardGA;
import com.solnerio.fragment.groupcard.util.RefreshTimerController;
import com.solnerio.fragment.groupcard.util.UpdateListController;
import com.solnerio.logging.ChannelLogger;

public class AccountFolderEventModule extends BaseEventModule {
    /**
     * Declared with the base type but built as an AccountFolderReceiverController; it is never
     * registered on ChannelLogger and takes its input only through bindReceivers and
     * unbindReceivers.
     */
    private GroupCardReceiverController mReceiverController;
    private AccountFolderListEventController mListEventController;
    private AccountFolderCardEventController mCardEventController;
    private GroupCardDialogEventController mDialogEventController;
    private GroupCardEventController mEventController;
    private SPEventController mSPEventController;

    public AccountFolderEventModule(Context context, AccountFolderState state, GroupCardDataModule dataModule,
            GroupCardListModule listModule,
            GroupCardLoaderModule loaderModule, GroupCardUiController uiController,
            AccountFolderActionController actionController,
            RefreshTimerController refreshTimerController,
            UpdateListController updateListController,
            LoadingStatusHelper loadingStatusHelper,
            LoadingSpinnerHelper loadingSpinnerHelper,
            FolderListController folderListController,
            DataSource dataSource,
            GroupCardGA ga) {
        super(context, state);
        // With no unified folder list controller, the dialog controller's move-to-folder handler
        // only takes its target folder from folderListController.
        mDialogEventController = new GroupCardDialogEventController(context, state, listModule, folderListController,
                null /* unifiedFolderList */);
        mCardEventController = new AccountFolderCardEventController(context, state, dataModule, listModule, loaderModule, uiController,
                actionController, loadingStatusHelper, dataSource, ga);
        mSPEventController = new SPEventController(context, state, uiController, listModule, dataSource);
        mReceiverController = new AccountFolderReceiverController(context, state, dataModule, listModule, loaderModule, loadingStatusHelper,
                loadingSpinnerHelper, refreshTimerController);
        mListEventController = new AccountFolderListEventController(context, state, dataSource, actionController, dataModule, loaderModule,
                refreshTimerController, loadingStatusHelper, folderListController, listModule);
        mEventController = new GroupCardEventController(context, state, listModule, loaderModule, actionController,
                updateListController, uiController);
    }

    @Override
    public void register() {
        // The module registers itself without a scope, separately from the scoped controller
        // registrations below.
        ChannelLogger.register(this);
        final String scope = getState().scope;
        Object[] controllers = getRegisterList();
        // Each controller is registered under the scope string taken from the shared state.
        for (Object controller : controllers)
            ChannelLogger.register(scope, controller);
        mReceiverController.bindReceivers();
        // mEventController is in the scoped list as well, so it ends up registered both with and
        // without the scope.
        ChannelLogger.register(mEventController);
    }

    @Override
    public void unregister() {
        // Mirrors register step for step, so any controller added to register needs its matching
        // removal here.
        ChannelLogger.unregister(this);
        final String scope = getState().scope;
        Object[] controllers = getRegisterList();
        for (Object controller : controllers)
            ChannelLogger.unregister(scope, controller);
        mReceiverController.unbindReceivers();
        ChannelLogger.unregister(mEventController);
    }

    /**
     * Builds a fresh array on each call so register and unregister walk the same five controllers;
     * the receiver controller is left out on purpose because it is bound rather than registered.
     */
    private Object[] getRegisterList() {
        return new Object[]{
                mDialogEventController,
                mCardEventController,
                mListEventController,
                mSPEventController,
                mEventController
        };
    }
}
