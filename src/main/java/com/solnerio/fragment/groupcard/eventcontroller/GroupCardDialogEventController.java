/*
 * Handles Otto bus events from the swipe-action dialogs and the undo bar, plus moving selected
 * cards into a folder. A one-time confirm stores the chosen swipe mode and shows the adapter's
 * undo bar; a preference confirm either opens the choose-action dialog or shows the undo bar,
 * depending on the saved swipe action; the cancel handlers restore the card. The dismiss handlers
 * clear the state's isShowingDialog flag and apply card updates that were held back while a dialog
 * was showing, tracked by pendingUpdate and the pending group ids.
 */
package com.solnerio.fragment.groupcard.eventcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.ActionMode;
import android.widget.ListView;

import com.squareup.otto.Subscribe;
import com.solnerio.card.GroupCardArrayMultiChoiceAdapter;
import com.solnerio.fragment.groupcard.GroupCardComponent;
import com.solnerio.fragment.groupcard.state.GroupCardState;
import com.solnerio.fragment.groupcard.ui.FolderListController;
import com.solnerio.fragment.groupcard.ui.GroupCardListModule;
import com.solnerio.fragment.groupcard.ui.UnifiedFolderListController;
import com.solnerio.fragment.groupcard.util.GroupCardDialogUtil;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.logging.events.AutoloadState;
import com.solnerio.logging.events.undo.ActionModeInfo;
import com.solnerio.logging.events.undo.BatchSelection;
import com.solnerio.logging.events.undo.SwipeActionApplyAction;
import com.solnerio.logging.events.undo.UndoCardEvent;
import com.solnerio.logging.events.undo.UndoCardHolder;
import com.solnerio.logging.events.undo.UndoDismissEvent;
import com.solnerio.logging.events.undo.UndoTimeoutEvent;

import it.gmariotti.cardslib.library.view.listener.UndoCard;

public class GroupCardDialogEventController extends GroupCardComponent {
    private static final String TAG = "GroupCardDialogEventController";
    private GroupCardListModule mListModule;
    private FolderListController mFolderListController;
    /**
     * May be null; the account folder module passes null here.
     */
    private UnifiedFolderListController mUnifiedFolderListController;

    public GroupCardDialogEventController(Context context, GroupCardState state, GroupCardListModule listModule,
            FolderListController folderListController, UnifiedFolderListController unifiedFolderListController) {
        super(context, state);
        mListModule = listModule;
        mFolderListController = folderListController;
        mUnifiedFolderListController = unifiedFolderListController;
    }

    @Subscribe
    public void onSwipeActionOneTimeConfirm(BatchSelection event) {
        // The chosen mode is saved before the undo bar appears.
        AppConfigHelper.setSwipeAction(getContext(), event.mode);
        getAdapter().showUndo(mListModule.getListView(), event.indices, event.checked, event.labels);
    }

    @Subscribe
    public void onSwipeActionOneTimeCancel(UndoCardEvent event) {
        // restore card state
        getAdapter().onUndo(event.card);
    }

    @Subscribe
    public void onSwipeActionOneTimeDismiss(UndoDismissEvent event) {
        // Clears the flag that showChooseSwipeActionDialog set when the dialog opened.
        getState().isShowingDialog = false;
        if (getState().pendingUpdate) {
            getState().pendingUpdate = false;
            // Held-back updates are flushed only if one was recorded: first an AutoloadState built
            // with false is posted, then each pending group's card is refreshed.
            postEvent(new AutoloadState(false));

            for (Long id : getState().getPendingUpdateGroups()) {
                // Negative ids are skipped.
                if (id >= 0) {
                    mListModule.updateCardContent(id);
                    id = -1L;
                }
            }
            // The pending set is cleared after the loop, so each held-back group is refreshed
            // once.
            getState().clearPendingUpdateGroups();
        }
    }

    @Subscribe
    public void onSwipeActionPreferenceConfirm(SwipeActionApplyAction event) {
        // The answer is recorded as given before the saved swipe action is read.
        AppConfigHelper.setAnsweredSwipeAction(getContext(), true);
        int swipeAction = AppConfigHelper.getSwipeAction(getContext());
        // A saved swipe action of 2 opens the dialog to choose an action; any other value goes
        // straight to the undo bar.
        if (swipeAction == 2) {
            showChooseSwipeActionDialog(getBaseActivity(), event.card, event.listView, event.indices, event.checked, event.labels);
        } else {
            getAdapter().showUndo(event.listView, event.indices, event.checked, event.labels);
        }
    }

    @Subscribe
    public void onSwipeActionPreferenceCancel(UndoCardHolder event) {
        // treat as no choice
        AppConfigHelper.setAnsweredSwipeAction(getContext(), false);
        // restore card state
        getAdapter().onUndo(event.card);
    }

    @Subscribe
    public void onSwipeActionPreferenceDismiss(UndoTimeoutEvent event) {
        final Context context = getContext();
        final GroupCardState state = getState();
        final boolean answeredSwipeAction = AppConfigHelper.hasAnswerdSwipeAction(context);
        final boolean shouldAskForSwipeAction = AppConfigHelper.shouldAskForSwipeAction(context);
        if (answeredSwipeAction && shouldAskForSwipeAction)
            return;
        state.isShowingDialog = false;
        if (getState().pendingUpdate) {
            getState().pendingUpdate = false;
            postEvent(new AutoloadState(false));

            for (Long id : getState().getPendingUpdateGroups()) {
                if (id >= 0) {
                    mListModule.updateCardContent(id);
                    id = -1L;
                }
            }
            getState().clearPendingUpdateGroups();
        }
    }

    @Subscribe
    public void onMoveCardsToFolder(ActionModeInfo event) {
        ActionMode mode = event.actionMode;
        int option = event.index;
        // The two null checks are independent, so each folder list controller that is present gets
        // its own move call; with only one set, only one move happens.
        if (mFolderListController != null) {
            getAdapter().moveCardsToFolder(mode, mFolderListController.getItem(option));
        }
        if (mUnifiedFolderListController != null) {
            getAdapter().moveCardsToFolder(mode, mUnifiedFolderListController.getItem(option, event.title));
        }
    }

    private void showChooseSwipeActionDialog(Activity activity, UndoCard card, ListView listView, int[] indices, int[] checked, String[] labels) {
        // Any undo bar still showing is dismissed before the dialog opens; if there is no adapter,
        // that step is skipped.
        if (getAdapter() != null) {
            // dismiss any pending undo bar before showing the dialog
            getAdapter().dismissCardListUndoBarIfAny();
        }
        AlertDialog dialog = GroupCardDialogUtil.createSwipeActionDialog(activity, getState().scope, card, listView, indices, checked, labels);
        // Set before show so that bus events raised while the dialog is up see it as open; the
        // dismiss handlers reset it.
        getState().isShowingDialog = true;
        dialog.show();
    }

    /**
     * The adapter is looked up from the list module on every call rather than cached.
     */
    private GroupCardArrayMultiChoiceAdapter getAdapter() {
        return mListModule.getAdapter();
    }
}
