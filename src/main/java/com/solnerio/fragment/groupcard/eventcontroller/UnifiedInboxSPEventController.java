/*
 * Handles the user's answer to the filter prompt card in the unified inbox, arriving as Otto bus
 * events. A yes answer stores both preferences. It then collects every group card of type 3 or 2
 * and discards the prompt card plus those cards through one shared batch listener, whose timer
 * starts after all discards are queued. A no answer stores the answer with the filter turned off
 * and discards only the prompt card. When that discard is ready it removes the card, leaves
 * discard mode and posts a refresh.
 */
package com.solnerio.fragment.groupcard.eventcontroller;

import android.content.Context;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.solnerio.card.GroupCard;
import com.solnerio.card.GroupCardArrayMultiChoiceAdapter;
import com.solnerio.database.DataSource;
import com.solnerio.fragment.groupcard.GroupCardComponent;
import com.solnerio.fragment.groupcard.GroupCardUiController;
import com.solnerio.fragment.groupcard.state.GroupCardState;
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
import java.util.List;

/**
 * receive group card filter sp event in unified
 */
public class UnifiedInboxSPEventController extends GroupCardComponent {
    private static final String TAG = "UnifiedInboxSPEventController";

    private GroupCardUiController mUiController;
    private GroupCardListModule mListModule;
    private DataSource mDataSource;

    public UnifiedInboxSPEventController(Context context, GroupCardState state, GroupCardUiController uiController,
                                         GroupCardListModule listModule, DataSource dataSource) {
        super(context, state);
        mUiController = uiController;
        mListModule = listModule;
        mDataSource = dataSource;

    }

    /**
     * Runs for a CardRemovedEvent; the event's card is the prompt card being answered.
     */
    @Subscribe
    public void onFilterSPYes(CardRemovedEvent removedEvent) {
        // move new dialog card to social promotion
        Card cardOfTheDeletedDialog = removedEvent.card;



        String scope = getState().scope;
        String folderName = getState().getLocalFolder();

        // Both preferences are stored before the adapter check, so the answer is kept even when no
        // cards are removed.
        AppConfigHelper.setFilterInUnifiedSPAnswered(getContext(), true);
        AppConfigHelper.setFilterInUnifiedSP(getContext(), true);

        // remove any pending undo bars
        GroupCardArrayMultiChoiceAdapter adapter = mListModule.getAdapter();
        // Without an adapter nothing is discarded and no toast is shown.
        if (adapter == null) {
            return;
        }
        adapter.dismissCardListUndoBarIfAny();
        List<Card> archiveCandidates = new ArrayList<Card>();
        int videoMessageCount = 0;

        int totalGroupCount = adapter.getCount();
        // Scans every adapter item; items that are not GroupCard instances are skipped.
        for (int i = 0; i < totalGroupCount; i++) {
            Card card = adapter.getItem(i);
            if (card instanceof GroupCard) {
                GroupCard groupCard = (GroupCard) card;
                if (groupCard.getGroupInfo().getGroupType() == 3
                        || groupCard.getGroupInfo().getGroupType() == 2) {
                    LogUtil.d(TAG, "remove: gp name:" + groupCard.getGroupInfo().getFrom().getName() + "|gp type:"
                            + groupCard.getGroupInfo().getGroupType());
                    String scopeAccount = groupCard.getGroupInfo().getAccount();
                    // A card holding 4 or more threads is counted from the data source by group
                    // id; a smaller card counts its own thread list size.
                    if (groupCard.getThreads().size() >= 4) {
                        videoMessageCount += mDataSource.getThreadCountByGroupId(scopeAccount,
                                folderName, groupCard.getGroupInfo().getId());
                    } else {
                        videoMessageCount += groupCard.getThreads().size();
                    }
                    archiveCandidates.add(card);
                }
            }
        }

        mUiController.setDiscardMode(true);
        // The listener gets the prompt card first and then the candidates, the same cards
        // discarded below.
        ArrayList<Card> dismissedCards = new ArrayList<Card>();
        dismissedCards.add(cardOfTheDeletedDialog);
        dismissedCards.addAll(archiveCandidates);

        GroupCardBatchDiscardListener archiveGroupCardListener = new GroupCardBatchDiscardListener(
                scope, dismissedCards, mListModule, mUiController);

        // The prompt card slides out to the right while the group cards fade out, all sharing one
        // listener.
        adapter.discardCard(cardOfTheDeletedDialog, R.anim.card_removed_to_right,
                archiveGroupCardListener);
        for (Card card : archiveCandidates) {
            adapter.discardCard(card, R.anim.card_fade_out,
                    archiveGroupCardListener);
        }
        archiveGroupCardListener.startTimer();

        Toast.makeText(getContext(), getString(R.string.moved_to_sp), Toast.LENGTH_LONG).show();
    }

    @Subscribe
    public void onFilterSPNo(CardSelectedEvent selectedEvent) {
        final Card cardOfTheDialog = selectedEvent.card;
        AppConfigHelper.setFilterInUnifiedSPAnswered(getContext(), true);
        AppConfigHelper.setFilterInUnifiedSP(getContext(), false);

        mUiController.setDiscardMode(true);
        final GroupCardArrayMultiChoiceAdapter adapter = mListModule.getAdapter();
        adapter.discardCard(cardOfTheDialog, R.anim.card_removed_to_right,
                new GroupCardArrayMultiChoiceAdapter.DiscardCardListener() {
                    @Override
                    public void onDiscardReady(Card c, boolean changed) {
                        adapter.remove(cardOfTheDialog);
                        adapter.notifyDataSetChanged();
                        mUiController.setDiscardMode(false);

                        postEvent(new RefreshCardsEvent());
                    }

                    @Override
                    public void onDiscardAnimationStart(Card c, CardView v) {

                    }
                });
    }
}
