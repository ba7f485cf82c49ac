/*
 * Unified-inbox variant of the card list module. It builds its adapter from a config for the
 * state's local folder, applies unread-only mode, and decides what a swipe dismissal shows. It
 * also supplies the undo-bar message, and updateCardContent is a no-op.
 */
package com.solnerio.fragment.groupcard.ui;

import android.content.Context;
import android.widget.ListView;

import com.solnerio.card.GroupCardArrayMultiChoiceAdapter;
import com.solnerio.database.DataSource;
import com.solnerio.fragment.groupcard.GroupCardDataModule;
import com.solnerio.fragment.groupcard.GroupCardUiController;
import com.solnerio.fragment.groupcard.state.UnifiedInboxState;
import com.solnerio.fragment.groupcard.util.AdapterConfig;
import com.solnerio.fragment.groupcard.util.GroupCardAdapterFactory;
import com.solnerio.fragment.groupcard.util.GroupCardDialogUtil;
import com.solnerio.fragment.groupcard.util.GroupCardGA;
import com.solnerio.fragment.groupcard.util.GroupCardUtil;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.model.Group;

import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.view.listener.UndoBarController;
import it.gmariotti.cardslib.library.view.listener.UndoCard;

public class UnifiedInboxListModule extends GroupCardListModule {

	private UnifiedInboxState mState;

	public UnifiedInboxListModule(Context context, UnifiedInboxState state,
			GroupCardUiController uiController, GroupCardDataModule dataModule,
			GroupCardGA ga, DataSource dataSource) {
		super(context, state, uiController, dataModule, ga, dataSource);
		mState = state;
	}

	@Override
	protected GroupCardArrayMultiChoiceAdapter newAdapter() {
		AdapterConfig config = GroupCardUtil
				.newUnifiedFolderAdapterConfig(getState().getLocalFolder());
		GroupCardArrayMultiChoiceAdapter adapter = GroupCardAdapterFactory
				.newAdapter(getBaseActivity(), getList(), getUndoBarView(),
						config);
		adapter.setUnreadOnly(mState.isUnreadOnly());
		return adapter;
	}

	@Override
	protected void onCardDismissHook(ListView listView, int[] reverseSortedPositions,
			int[] messageBarIds, String[] groupIds) {
		// The folder passed to the dialogs comes from getScope, not getLocalFolder.
		String localFolder = getState().getScope();
		UndoCard undoCard = new UndoCard(messageBarIds, groupIds);

		// Only the first group id picks the account, and so the branch for all dismissed cards.
		// groupIds must be non-empty and numeric, or Long.parseLong throws NumberFormatException.
		String groupId = groupIds[0];
		long group = Long.parseLong(groupId);
		DataSource dataSource = getDataSource();
		Group g = dataSource.getGroupByGroupId(group);
		String accountEmail = g.getAccount();
		// Provider code 0 takes the Gmail path.
		boolean isGmail = AccountHelper.getAccountProvider(getContext(),
				accountEmail) == 0;
		if (isGmail) {
			// For Gmail, the preference dialog comes first while no swipe answer is recorded.
			// Otherwise the action dialog appears when the config asks for it, and otherwise the
			// undo bar shows at once. Both dialog branches set isShowingDialog on the state.
			if (!AppConfigHelper.hasAnswerdSwipeAction(getContext())) {
				GroupCardDialogUtil.createSwipeActionPreferenceDialog(
						getContext(), localFolder, undoCard, listView,
						reverseSortedPositions, messageBarIds, groupIds).show();
				getState().isShowingDialog = true;
			} else if (AppConfigHelper.shouldAskForSwipeAction(getContext())) {
				GroupCardDialogUtil.createSwipeActionDialog(
						getBaseActivity(), localFolder, undoCard, listView,
						reverseSortedPositions, messageBarIds, groupIds).show();
				getState().isShowingDialog = true;
			} else {
				getAdapter().showUndo(listView, reverseSortedPositions,
						messageBarIds, groupIds);
			}
		} else {
			// not gmail
			getAdapter().showUndo(listView, reverseSortedPositions,
					messageBarIds, groupIds);
		}
	}

	@Override
	public void updateCardContent(long mailId) {
		// ignore for UnifiedInbox
	}

	@Override
	public void setupUndo() {
		// The undo message is built from the data source, the state's local folder and the removed
		// group ids. The removed positions are ignored.
		getAdapter().setUndoBarUIElements(
				new UndoBarController.DefaultUndoBarUIElements() {
					@Override
					public String getMessageUndo(CardArrayAdapter adapter,
							String[] groupIds, int[] currentRemovedPositions) {
						return GroupCardUtil.getMessageUndo(getContext(),
								getDataSource(), mState.getLocalFolder(),
								groupIds);
					}
				});
		getAdapter().setEnableUndo(true);

	}

}
