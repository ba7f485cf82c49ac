/*
 * Responds to two bus events on the card carried by each event, and records the user's answer
 * about filtering personal mail for the current account. A CardRemovedEvent turns the filter on,
 * then discards the event's card plus every group card of group type 2 or 3 through one shared
 * batch listener. A CardSelectedEvent turns the filter off, discards only the event's card, then
 * posts RefreshCardsEvent so the list reloads. Both handlers save the answered flag and the filter
 * value before they touch the list, and both put the UI controller in discard mode.
 */
package com.solnerio.fragment.groupcard.eventcontroller;

import android.content.Context;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.solnerio.card.GroupCard;
import com.solnerio.card.GroupCardArrayMultiChoiceAdapter;
import com.solnerio.database.DataSource;
import com.solnerio.fragment.groupcard.AccountFolderComponent;
import com.solnerio.fragment.groupcard.GroupCardUiController;
import com.solnerio.fragment.groupcard.state.AccountFolderState;
import com.solnerio.fragment.groupcard.ui.GroupCardBatchDiscardListener;
import com.solnerio.fragment.groupcard.ui.GroupCardListModule;
import com.solnerio.logging.events.CardSelectedEvent;
import com.solnerio.logging.events.CardRemovedEvent;
import com.solnerio.logging.events.RefreshCardsEvent;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.util.LogUtil;
import com.wemail.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.view.CardView;

import java.util.ArrayList;
import java.util.Iterator;

public class SPEventController extends AccountFolderComponent {

	private static final String TAG = "GroupCardSPEventController"; //$NON-NLS-1$
	private GroupCardUiController mUiController;
	private GroupCardListModule mListModule;
	private DataSource mDataSource;
	
	public SPEventController(Context context, AccountFolderState state, GroupCardUiController uiController, GroupCardListModule listModule, DataSource dataSource) {
		super(context, state);
		mUiController = uiController;
		mListModule = listModule;
		mDataSource = dataSource;
	}

	/**
	 * Set Filter to personal mail  
	 * @param event
	 */
	@Subscribe
	public void onFilterSPYes(CardRemovedEvent event) {
		Card card = event.card;
		String scope = getState().scope;
		String account = getEmail();
		String folder = this.getLocalFolder(); 
		
		// Set filter 'in sp' to 'true'
		AppConfigHelper.setFilterInSPAnswered(getContext(), true, account);
		AppConfigHelper.setFilterInSP(getContext(), true, account);
		
		GroupCardArrayMultiChoiceAdapter adapter = mListModule.getAdapter();
		// The filter settings are already saved at this point, so a missing adapter skips only the
		// discards.
		if (adapter == null) {
			return;
		}
		adapter.dismissCardListUndoBarIfAny();
		
		// Remove all the cards other than personal mail
		int undoActionCount = 0;
		ArrayList<Card> processCardList = new ArrayList<Card>();
		int intCountCardCount = adapter.getCount();
		
		for (int iIndex = 0; iIndex < intCountCardCount; iIndex++) {
			Card currentCard = adapter.getItem(iIndex);
			if (!(currentCard instanceof GroupCard)) {
				continue;
			}
		
			GroupCard groupCard = (GroupCard) currentCard;
			// Only group cards of type 3 or 2 are collected; any other card, and any card that is
			// not a GroupCard, stays in the list.
			if (groupCard.getGroupInfo().getGroupType() == 3
					|| groupCard.getGroupInfo().getGroupType() == 2) {
				LogUtil.d(TAG, "remove: gp name:"
						+ groupCard.getGroupInfo().getFrom().getName() + "|gp type:"
						+ groupCard.getGroupInfo().getGroupType());
				// set message to be discard count
				if (groupCard.getThreads().size() >= 4) {
					undoActionCount += mDataSource.getThreadCountByGroupId(account, folder, groupCard.getGroupInfo().getId());
				} else {
					undoActionCount += groupCard.getThreads().size();
				}
				// set cards to list
				processCardList.add(currentCard);
			}
		}
		
		// Discard mode is turned on before any discard starts, and the batch listener takes the UI
		// controller so it can end that mode.
		mUiController.setDiscardMode(true);
		
		// Add current card
		ArrayList<Card> discardCardList = new ArrayList<Card>();
		// The event's card goes first, so the listener's list holds it followed by the collected
		// cards in adapter order.
		discardCardList.add(card);
		discardCardList.addAll(processCardList);
		
		// Remove all un-personal cards
		GroupCardBatchDiscardListener batchDiscardListener = new GroupCardBatchDiscardListener(scope,
				discardCardList, mListModule, mUiController);

		// The event's card slides out to the right, while the others fade out; all of them share
		// one listener.
		adapter.discardCard(card, R.anim.card_removed_to_right,
				batchDiscardListener);
		Iterator<Card> iterator = (Iterator<Card>) processCardList
				.iterator();
		while (iterator.hasNext()) {
			adapter.discardCard(iterator.next(), R.anim.card_fade_out,
					batchDiscardListener);
		}

		// The timer is started only after every discard has been queued on the shared listener.
		batchDiscardListener.startTimer();

		Toast.makeText(getContext(), getString(R.string.moved_to_sp),
				Toast.LENGTH_LONG).show();
	}
	
	@Subscribe
	public void onFilterSPNo(CardSelectedEvent event) {
		
		final Card card = event.card;
		String account = getEmail();
		
		// Set filter 'in sp' to 'false'
		AppConfigHelper.setFilterInSPAnswered(getContext(), true, account);
		AppConfigHelper.setFilterInSP(getContext(), false, account);
		
		mUiController.setDiscardMode(true);
		
		final GroupCardArrayMultiChoiceAdapter adapter = mListModule.getAdapter();
		adapter.discardCard(card, R.anim.card_removed_to_right,
				new GroupCardArrayMultiChoiceAdapter.DiscardCardListener() {
			
			@Override
			public void onDiscardReady(Card discardedCard, boolean discarded) {
				// Once the discard is ready, the event's card is removed, the list is redrawn,
				// discard mode ends, and a reload is requested.
				adapter.remove(card);
				adapter.notifyDataSetChanged();
				mUiController.setDiscardMode(false);
				
				// Reload card
				RefreshCardsEvent refreshEvent = new RefreshCardsEvent();
				postEvent(refreshEvent);
			}
			
			@Override
			public void onDiscardAnimationStart(Card card, CardView cardView) {
				
			}
		});
	}
}
