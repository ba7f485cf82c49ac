/*
 * Builds the cardslib cards for the group list, one per CardGroupInfo, choosing a shortcut card, a
 * self-note card or a plain GroupCard for each. Every user action on a card (thread tap, header
 * tap, more, long press, swipe, undo swipe, popup move to inbox) is posted as an event through
 * ChannelLogger on the state's scope instead of being handled here. Expansion is recorded in
 * GroupCardState by card id, so a rebuilt card comes back expanded or collapsed as before. All
 * cards share one static renderer that is rebuilt only when the context changes.
 */
package com.solnerio.fragment.groupcard.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.solnerio.activity.BaseActivity;
import com.solnerio.card.GroupCard;
import com.solnerio.card.GroupCardThreadRowViewRenderer;
import com.solnerio.card.GroupHeader;
import com.solnerio.card.SPShortCutGroupCard;
import com.solnerio.card.SelfNoteGroupCard;
import com.solnerio.card.ThreadCard;
import com.solnerio.card.YesNoQuestionCard;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.fragment.groupcard.state.GroupCardState;
import com.solnerio.logging.ChannelLogger;
import com.solnerio.logging.events.CardRemovedEvent;
import com.solnerio.logging.events.CardSelectedEvent;
import com.solnerio.logging.events.RefreshCardsEvent;
import com.solnerio.logging.events.selection.CardGroupEntry;
import com.solnerio.logging.events.selection.CardGroupPair;
import com.solnerio.logging.events.selection.CardHolder;
import com.solnerio.logging.events.selection.CardLabelEntry;
import com.solnerio.logging.events.selection.CardSelectionState;
import com.solnerio.logging.events.selection.CardTextEntry;
import com.solnerio.logging.events.selection.GroupInfoHolder;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.model.Member;
import com.solnerio.model.MessageThread;
import com.solnerio.model.cards.CardGroupInfo;
import com.solnerio.theme.Theme;
import com.solnerio.util.AccountIndicatorUtil;
import com.wemail.R;

import it.gmariotti.cardslib.library.internal.Card;

import java.util.ArrayList;
import java.util.List;

public class GroupCardFactory {
    private static final String TAG = "GroupCardFactory";
    /**
     * One renderer is shared by every card the factory builds; later calls with the same context
     * reconfigure it in place instead of creating a new one.
     */
    private static GroupCardThreadRowViewRenderer renderer;
    /**
     * Compared by reference, not equals, so a different Context object always causes a new
     * renderer even if it is equivalent.
     */
    private static Context rendererContext;

    /**
     * A new renderer is built when the context changes; later calls with the same context change
     * only the member, theme and list mode.
     */
    private static GroupCardThreadRowViewRenderer getGroupCardThreadRowViewRenderer(Context context,
                                                                                    Member me, Theme theme, boolean groupCardListMode) {
        if (renderer == null || rendererContext != context) {
            renderer = new GroupCardThreadRowViewRenderer(context, me, theme, groupCardListMode);
            rendererContext = context;
        } else {
            renderer.updateConfig(me, theme, groupCardListMode);
        }
        return renderer;
    }

    /**
     * Returns one card per info in the same order, so an empty list gives an empty result. Each
     * card gets its own Member made from the group's account, and that Member is captured by the
     * card's listeners.
     */
    public static ArrayList<Card> buildCardFromCardGroupInfos(final BaseActivity baseActivity, final GroupCardState state,
                                                              List<CardGroupInfo> cardGroupInfos, boolean groupCardListMode,
                                                              String localFolderInCards) {
        ArrayList<Card> cards = new ArrayList<>();
        for (CardGroupInfo cardGroupInfo : cardGroupInfos) {
            String account = cardGroupInfo.getAccount();
            // This Member is checked with equals against the group's members in isSelfNote and
            // supplies the email for the account colour, so both depend on what the constructor
            // stores.
            final Member me = new Member("", account);
            Card card = singleCardFromGroupInfo(baseActivity, cardGroupInfo, cardGroupInfo
                    .getThreads(), state, groupCardListMode, me, account, localFolderInCards);
            cards.add(card);
        }

        return cards;
    }

    /**
     * Type 4 is checked first, so a type-4 group is always built as a shortcut card even if it
     * would also pass isSelfNote. The plain GroupCard always gets true for the flag that the
     * self-note card takes from the action mode.
     */
    private static Card singleCardFromGroupInfo(final BaseActivity baseActivity, final CardGroupInfo groupInfo,
                                                ArrayList<MessageThread> threads, final GroupCardState state,
                                                boolean groupCardListMode, final Member me, final String account,
                                                final String localFolderInCards) {
        final GroupCard card;
        if (groupInfo.getGroupType() == 4) {
            card = createSPShortCutGroupCard(baseActivity, state, groupInfo, threads,
                    me, groupCardListMode);
        } else if (isSelfNote(groupInfo, me)) {
            card = createSelfNoteCard(baseActivity, groupInfo, threads, me, state,
                    groupCardListMode);
        } else {
            card = new GroupCard(baseActivity, threads, groupInfo, getGroupCardThreadRowViewRenderer(
                    baseActivity, me, state.theme, groupCardListMode), me,
                    true, state.theme, groupCardListMode);
        }
        card.setShadow(false);

        // The overflow button and move-to-inbox listener are only set for archive and trash; in
        // every other folder the button is explicitly hidden.
        if (GroupCardUtil.isCardWithPopup(localFolderInCards)) {
            card.getCardHeader().setButtonOverflowVisible(true);
            card.setOnPopupClickListener(new GroupCard.OnPopupClickListener() {
                @Override
                public void onMoveToInbox(Card card) {
                    ChannelLogger.post(state.getScope(), new CardGroupPair(card, groupInfo));
                }
            });
        } else {
            card.getCardHeader().setButtonOverflowVisible(false);
        }

        setCardSwipeable(baseActivity, card, groupInfo, account, localFolderInCards, state.getScope());
        // expand card according to previous interaction
        if (state.isCardExpanded(card.getId())) {
            card.setExpanded(true);
        } else {
            card.setExpanded(false);
        }

        // The thread and more callbacks only receive ids, so they post events with this captured
        // card instead of a callback argument.
        final Card finalCard = card;
        // In action mode the expand is undone at once with doCollapse and no expanded state is
        // stored. Otherwise the state records the expansion and the inner background is redrawn
        // with false and the account colour; the collapse end handler redraws it with true.
        card.setOnExpandAnimatorStartListener(new Card.OnExpandAnimatorStartListener() {
            @Override
            public void onExpandStart(Card card) {
                if (state.isInActionMode()) {
                    // action mode now
                    card.doCollapse();
                } else {
                    //do arrow animation
                    ((GroupHeader) card.getCardHeader()).startArrowAnimation();
                    state.setCardExpanded(card.getId(), true);
                    if (card instanceof GroupCard) {
                        ((GroupCard) card).updateInnerViewBackground(baseActivity, false, AccountIndicatorUtil.getColor(me
                                .getEmail()));
                    }
                }
            }
        });
        // The state is set to collapsed when the animation starts, not when it ends, so a rebuild
        // during the animation already sees the card as collapsed.
        card.setOnCollapseAnimatorStartListener(new Card.OnCollapseAnimatorStartListener() {
            @Override
            public void onCollapseStart(Card card) {
                //do arrow animation
                ((GroupHeader) card.getCardHeader()).startArrowAnimation();
                state.setCardExpanded(card.getId(), false);
            }
        });
        // A refresh event is posted only after the collapse animation has finished.
        card.setOnCollapseAnimatorEndListener(new Card.OnCollapseAnimatorEndListener() {
            @Override
            public void onCollapseEnd(Card card) {
                ChannelLogger.post(state.getScope(), new RefreshCardsEvent());
                if (card instanceof GroupCard) {
                    ((GroupCard) card).updateInnerViewBackground(baseActivity, true, AccountIndicatorUtil.getColor(me.getEmail
                            ()));
                }
            }
        });

        card.setOnThreadClickListener(new ThreadCard.OnThreadClickListener() {
            @Override
            public void onClick(long groupId, long threadId) {
                ChannelLogger.post(state.getScope(), new CardSelectionState(finalCard, groupId, threadId, groupInfo));
            }
        });

        // The second overload reuses the thread listener set above, passing the thread id and its
        // latest message id, so a member-thread tap on the header posts the same
        // CardSelectionState event as a thread tap.
        card.setOnHeaderClickListener(new GroupHeader.OnHeaderClickListener() {
            @Override
            public void onClick(Card cardWithMember) {
                ChannelLogger.post(state.getScope(), new CardSelectionState(cardWithMember));
            }

            @Override
            public void onClick(Card cardWithMember, MessageThread memberThread) {
                ((GroupCard) cardWithMember).getOnThreadClickListener().onClick(memberThread.getId(), memberThread
                        .getLatestMessageId());
            }
        });

        card.setOnMoreClickListener(new ThreadCard.OnMoreClickListener() {
            @Override
            public void onClick(long groupId) {
                ChannelLogger.post(state.getScope(), new CardGroupEntry(finalCard, groupInfo, localFolderInCards));
            }
        });

        card.setOnGroupLongClickListener(new ThreadCard.OnGroupLongClickListener() {
            @Override
            public void onClick(Card card) {
                ChannelLogger.post(state.getScope(), new CardHolder(card));
            }
        });

        return card;
    }

    /**
     * With swipe turned off in the app config no card can be swiped. Otherwise swiping is allowed
     * in the inbox (except type 4) and in the social-promotion folder. Example: a type-4 card in
     * the inbox is not swipeable, but the same card in the social-promotion folder is. A swipe
     * posts CardTextEntry and an undo posts CardLabelEntry, both with the folder and account.
     */
    private static void setCardSwipeable(Context context, Card card, final CardGroupInfo cardGroupInfo, final String account,
                                         final String localFolderInCards, final String scope) {
        if (!AppConfigHelper.getSwipeEnable(context)) {
            card.setSwipeable(false);
        } else if ((localFolderInCards.equals(MailFolderConst.WEMAIL_INBOX) && cardGroupInfo.getGroupType() != 4)
                || localFolderInCards.equals(MailFolderConst.WEMAIL_SOCIAL_PROMOTION)) {
            card.setOnSwipeListener(new Card.OnSwipeListener() {
                @Override
                public void onSwipe(Card card) {
                    ChannelLogger.post(scope, new CardTextEntry(card, localFolderInCards, account));
                }
            });

            // undo swipe
            card.setOnUndoSwipeListListener(new Card.OnUndoSwipeListListener() {
                @Override
                public void onUndoSwipe(Card card) {
                    ChannelLogger.post(scope, new CardLabelEntry(card, localFolderInCards, account));
                }
            });
            card.setSwipeable(true);
        } else {
            card.setSwipeable(false);
        }
    }

    /**
     * A tap on the shortcut posts a GroupInfoHolder with the group info. Long click and checking
     * are turned off here, which matches cardAllowLongClick rejecting type 4.
     */
    private static SPShortCutGroupCard createSPShortCutGroupCard(BaseActivity baseActivity, final GroupCardState state, final
    CardGroupInfo
            cardGroupInfo, ArrayList<MessageThread> threads, Member me, boolean groupCardListMode) {
        final SPShortCutGroupCard card = new SPShortCutGroupCard(baseActivity, threads, cardGroupInfo,
                getGroupCardThreadRowViewRenderer(baseActivity, me, state.theme, groupCardListMode), me, state.theme);
        card.setOnSPShortCutClickListener(new SPShortCutGroupCard.OnSPShortCutClickListener() {
            @Override
            public void onClick() {
                ChannelLogger.post(state.getScope(), new GroupInfoHolder(cardGroupInfo));
            }
        });

        //on group tap/ group long tap does not apply here
        card.setLongClickable(false);
        card.setCheckable(false);

        return card;
    }

    /**
     * The flag is read from the action mode at build time, so a self-note card built while action
     * mode is on gets false and keeps it.
     */
    private static SelfNoteGroupCard createSelfNoteCard(BaseActivity baseActivity, CardGroupInfo cardGroupInfo,
                                                        ArrayList<MessageThread> threads, Member me, final GroupCardState state,
                                                        boolean groupCardListMode) {
        SelfNoteGroupCard card = new SelfNoteGroupCard(baseActivity, threads, cardGroupInfo, getGroupCardThreadRowViewRenderer
                (baseActivity, me, state.theme, groupCardListMode),
                me, !state.isInActionMode(), state.theme, groupCardListMode);
        return card;
    }

    // Card that asks whether to filter out social and promotion cards from inbox folder
    public static YesNoQuestionCard createFilterSPCard(Activity activity, final GroupCardState state) {
        final YesNoQuestionCard questionCard = new YesNoQuestionCard(activity,
                activity.getString(R.string.filter_out_sp_in_inbox));
        questionCard.setShadow(false);
        questionCard.setPositiveText(activity.getString(R.string.filter));
        questionCard.setNegativeText(activity.getString(R.string.later));
        // "Later" (negative) posts CardSelectedEvent and "Filter" (positive) posts
        // CardRemovedEvent, both for this question card.
        questionCard.setOnNegativeClickListener(new YesNoQuestionCard.OnChoiceClickListener() {
            @Override
            public void onClick(View v) {
                ChannelLogger.post(state.getScope(), new CardSelectedEvent(questionCard));
            }
        });
        questionCard.setOnPositiveClickListener(new YesNoQuestionCard.OnChoiceClickListener() {
            @Override
            public void onClick(View v) {
                ChannelLogger.post(state.getScope(), new CardRemovedEvent(questionCard));
            }
        });
        return questionCard;
    }

    /**
     * True only when the member array exists and holds exactly one member equal to me; a null
     * array or any other member count gives false.
     */
    private static boolean isSelfNote(CardGroupInfo cardGroupInfo, Member me) {
        if (cardGroupInfo.getMembers() != null &&
                cardGroupInfo.getMembers().length == 1 &&
                cardGroupInfo.getMembers()[0].equals(me)) {
            return true;
        }
        return false;
    }
}
