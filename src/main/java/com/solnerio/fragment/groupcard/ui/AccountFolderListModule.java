/*
 * Card-list module for one account folder. It builds the adapter from the provider, the folder and
 * a first-run animation flag, decides what happens after a swipe dismiss, and supplies the undo
 * bar message. updateCardContent reloads one group's threads from the database. While the list
 * scrolls, it only records the group id and sets pendingUpdate on the shared state, so the refresh
 * can happen after scrolling stops.
 */
package com.solnerio.fragment.groupcard.ui;

import android.content.Context;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;

import com.solnerio.card.GroupCard;
import com.solnerio.card.GroupCardArrayMultiChoiceAdapter;
import com.solnerio.database.DataSource;
import com.solnerio.fragment.groupcard.GroupCardDataModule;
import com.solnerio.fragment.groupcard.GroupCardUiController;
import com.solnerio.fragment.groupcard.state.AccountFolderState;
import com.solnerio.fragment.groupcard.util.AdapterConfig;
import com.solnerio.fragment.groupcard.util.ExpandThreadUtil;
import com.solnerio.fragment.groupcard.util.GroupCardAdapterFactory;
import com.solnerio.fragment.groupcard.util.GroupCardDialogUtil;
import com.solnerio.fragment.groupcard.util.GroupCardGA;
import com.solnerio.fragment.groupcard.util.GroupCardUtil;
import com.solnerio.helper.AppConfigHelper;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.view.listener.UndoBarController;
import it.gmariotti.cardslib.library.view.listener.UndoCard;

public class AccountFolderListModule extends GroupCardListModule {

  private AccountFolderState mState;

  public AccountFolderListModule(Context context, AccountFolderState state,
      GroupCardUiController uiController, GroupCardDataModule dataModule, GroupCardGA ga,
      DataSource dataSource) {
    super(context, state, uiController, dataModule, ga, dataSource);

    mState = state;
  }

  @Override
  protected GroupCardArrayMultiChoiceAdapter newAdapter() {
    String email = mState.getEmail();
    AdapterConfig config =
        GroupCardUtil.newAccountFolderAdapterConfig(mState.getProvider(), mState.getLocalFolder(),
            AppConfigHelper.shouldSeeFirstUXAnimation(getContext(), email));
    GroupCardArrayMultiChoiceAdapter adapter =
        GroupCardAdapterFactory.newAdapter(getBaseActivity(), getList(), getUndoBarView(), config);
    adapter.setUnreadOnly(mState.isUnreadOnly());

    return adapter;
  }

  @Override
  protected void onCardDismissHook(ListView listView, int[] reverseSortedPositions,
      int[] allCardsPositions, String[] groupIds) {
    // Only provider 0 can get a dialog. If the user has not yet answered the swipe-action
    // preference, the preference dialog opens. Otherwise, if the app should still ask, the
    // swipe-action dialog opens. In every other case the undo bar appears directly. Other
    // providers always go straight to the undo bar. When a dialog opens, the dismissed positions
    // and ids go to it inside an UndoCard, and isShowingDialog is set on the shared state.
    if (mState.getProvider() == 0) {
      String scope = getState().getScope();
      UndoCard undoCard = new UndoCard(allCardsPositions, groupIds);
      if (!AppConfigHelper.hasAnswerdSwipeAction(getContext())) {
        GroupCardDialogUtil.createSwipeActionPreferenceDialog(getContext(), scope, undoCard,
            listView, reverseSortedPositions, allCardsPositions, groupIds).show();
        getState().isShowingDialog = true;
      } else if (AppConfigHelper.shouldAskForSwipeAction(getContext())) {
        GroupCardDialogUtil.createSwipeActionDialog(getBaseActivity(), scope, undoCard,
            listView, reverseSortedPositions, allCardsPositions, groupIds).show();
        getState().isShowingDialog = true;
      } else {
        getAdapter().showUndo(listView, reverseSortedPositions, allCardsPositions, groupIds);
      }
    } else {
      getAdapter().showUndo(listView, reverseSortedPositions, allCardsPositions, groupIds);
    }
  }

  @Override
  public void setupUndo() {
    // The undo text is built by GroupCardUtil from the dismissed group ids, the data source and
    // this state; the positions argument is not used.
    getAdapter().setUndoBarUIElements(new UndoBarController.DefaultUndoBarUIElements() {
      @Override
      public String getMessageUndo(CardArrayAdapter adapter, String[] groupIds,
          int[] positionsOfItemInList) {
        return GroupCardUtil.getMessageUndo(getContext(), getDataSource(), mState, groupIds);
      }
    });
    getAdapter().setEnableUndo(true);
  }

  /**
   * Update GroupCard content specified by the given group id.
   */
  @Override
  public void updateCardContent(long id) {
    // While scrolling, the id is queued instead of refreshed; for example, two updates during one
    // fling queue both ids.
    if (getState().getScrollState() != OnScrollListener.SCROLL_STATE_IDLE) {
      getState().pendingUpdate = true;
      getState().addPendingUpdateGroups(id);
    } else {
      // getCardPosition maps the group id to an adapter position; if no card is there, or it is
      // not a GroupCard, nothing is updated.
      int position = getDataModule().getCardPosition(id);
      Card card = getDataModule().get(position);

      if (card == null || !(card instanceof GroupCard))
        return;

      // Threads are replaced on the card object itself. The adapter is notified only when the
      // position lies between the first and last visible positions; for example, with positions 5
      // to 12 visible, position 7 refreshes and position 20 does not.
      GroupCard groupCard = (GroupCard) card;

      // Update GroupCard content
      groupCard.setThreads(ExpandThreadUtil.getExpandThreadsByGroupId(getContext(), getDB(),
          mState.getEmail(), mState.getProvider(), mState.getLocalFolder(), id));

      // If the updated card is shown on the screen, we still need to refresh
      // the whole screen.
      if (getListView().getFirstVisiblePosition() <= position
          && position <= getListView().getLastVisiblePosition()) {
        // The scroll state is checked again here. If scrolling has started, only pendingUpdate is
        // set, and the id is not queued, because this card's threads have already been replaced.
        if (getState().getScrollState() != OnScrollListener.SCROLL_STATE_IDLE) {
          getState().pendingUpdate = true;
        } else {
          getAdapter().notifyDataSetChanged();
        }
      }
    }
  }
}
