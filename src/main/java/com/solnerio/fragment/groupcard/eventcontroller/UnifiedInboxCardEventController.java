/*
 * Reacts to bus events for cards in the unified inbox list. It enters and leaves multi-select
 * action mode, toggles card selection and resets which batch actions the action menu enables. It
 * also opens thread views on clicks and starts background message tasks when cards are swiped away
 * or moved to the inbox. Every @Subscribe method reads or writes the shared GroupCardState,
 * chiefly its action mode, local folder and pendingUpdate flag. While action mode is set, clicks
 * toggle selection instead of navigating, and group cards are locked against expanding or
 * collapsing.
 */
package com.solnerio.fragment.groupcard.eventcontroller;

import android.content.Context;
import android.net.Uri;

import com.squareup.otto.Subscribe;
import com.solnerio.SolnerioApplication;
import com.solnerio.card.GroupCard;
import com.solnerio.card.GroupCardArrayMultiChoiceAdapter;
import com.solnerio.card.SPShortCutGroupCard;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.contentprovider.EmailContentProvider;
import com.solnerio.database.DataSource;
import com.solnerio.fragment.groupcard.ActionController;
import com.solnerio.fragment.groupcard.GroupCardComponent;
import com.solnerio.fragment.groupcard.GroupCardDataModule;
import com.solnerio.fragment.groupcard.GroupCardUiController;
import com.solnerio.fragment.groupcard.state.GroupCardState;
import com.solnerio.fragment.groupcard.ui.GroupCardListModule;
import com.solnerio.fragment.groupcard.ui.LoadingStatus;
import com.solnerio.fragment.groupcard.ui.LoadingStatusHelper;
import com.solnerio.fragment.groupcard.util.GroupCardGA;
import com.solnerio.fragment.groupcard.util.GroupCardUtil;
import com.solnerio.logging.ChannelLogger;
import com.solnerio.logging.events.ActionModeFinished;
import com.solnerio.logging.events.CardListHolder;
import com.solnerio.logging.events.CardsLoaded;
import com.solnerio.logging.events.HideCardsEvent;
import com.solnerio.logging.events.ShowCardsEvent;
import com.solnerio.logging.events.selection.CardSelectionState;
import com.solnerio.logging.events.selection.CardHolder;
import com.solnerio.logging.events.selection.CardGroupEntry;
import com.solnerio.logging.events.selection.CardGroupPair;
import com.solnerio.logging.events.selection.GroupInfoHolder;
import com.solnerio.logging.events.ActionModeStarted;
import com.solnerio.logging.events.AutoloadState;
import com.solnerio.logging.text.TextHolder;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.model.cards.CardGroupInfo;
import com.solnerio.task.MessageHelperTask;
import com.solnerio.task.MessageHelperTaskParam;
import com.wemail.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.view.CardView;

import java.util.Set;

public class UnifiedInboxCardEventController extends GroupCardComponent {
    private static final String TAG=UnifiedInboxCardEventController.class.getSimpleName();
    private GroupCardListModule mListModule;
    private ActionController mActionController;
    private GroupCardDataModule mDataModule;
    private GroupCardUiController mUiController;
    private LoadingStatusHelper mLoadingStatusHelper;
    private DataSource mDataSource;
    private GroupCardGA mGA;

    public UnifiedInboxCardEventController(Context context, GroupCardState state,GroupCardDataModule dataModule,GroupCardListModule listModule,GroupCardUiController uiController,
                                           ActionController actionController,LoadingStatusHelper loadingStatusHelper,DataSource db, GroupCardGA ga) {
        super(context, state);
        mDataModule=dataModule;
        mListModule=listModule;
        mUiController=uiController;
        mActionController=actionController;
        mLoadingStatusHelper=loadingStatusHelper;
        mDataSource=db;
        mGA=ga;
    }

    /**
     * Records the bus-supplied action mode in the shared state, disables the loading footer, and
     * locks expand/collapse on every group card in the data module's current list; non-group cards
     * are left alone.
     */
    @Subscribe
    public void onCreateActionMode(ActionModeStarted event){
        GroupCardState state=getState();
        state.setActionMode(event.actionMode);
        mLoadingStatusHelper.showLoadingStatus(LoadingStatus.DISABLE);
        for(Card card:mDataModule.getList()){
            if (card instanceof GroupCard){
                ((GroupCard)card).setAllowExpandCollapse(false);
            }
        }
    }

    /**
     * Undoes onCreateActionMode: clears the action mode, re-enables the loading footer and unlocks
     * expand/collapse on every group card.
     */
    @Subscribe
    public void onDestroyActionMode(ActionModeFinished event){
        mLoadingStatusHelper.showLoadingStatus(LoadingStatus.ENABLE);
        GroupCardState state=getState();
        state.setActionMode(null);
        for(Card card:mDataModule.getList()){
            if (card instanceof GroupCard){
                ((GroupCard)card).setAllowExpandCollapse(true);
            }
        }
        // An update deferred while selecting is flushed here; the flag is cleared before
        // AutoloadState(false) is posted, so a later exit from action mode does not post it again.
        if (state.pendingUpdate){
            state.pendingUpdate=false;
            postEvent(new AutoloadState(false));
        }

    }

    /**
     * Cards that GroupCardUtil rejects are ignored. Otherwise action mode is started first when it
     * is not already active, then the card is toggled, so the first long click both opens
     * selection and selects that card.
     */
    @Subscribe
    public void onSingleCardLongClick(CardHolder holder){
        Card card=holder.card;
        if (GroupCardUtil.cardAllowLongClick(card)){
            if (!getState().isInActionMode()) {
                mListModule.getAdapter().startActionMode(getBaseActivity());
            }
            mListModule.toggleCardCheckedInActionMode(card);
            if(card instanceof GroupCard){
                GroupCard groupCard=(GroupCard)card;
                updateActionMenu(groupCard.getGroupInfo(), mListModule.getAdapter());
            }
        }
    }

    /**
     * In action mode, shortcut cards are never toggled and other cards flip their selection;
     * outside action mode, only a card whose state has details opens the thread view with its
     * group and start/end times.
     */
    @Subscribe
    public void onSingleCardClick(CardSelectionState state){
        if (getState().isInActionMode()){
            Card card=state.card;
            if (!(state.card instanceof SPShortCutGroupCard)) {
                mListModule.toggleCardCheckedInActionMode(state.card);
                if(card instanceof GroupCard){
                    GroupCard groupCard=(GroupCard)card;
                    updateActionMenu(groupCard.getGroupInfo(), mListModule.getAdapter());
                }
            }
        }else{
            if (state.hasDetails){
                mActionController.openThreadCard(getBaseActivity(),state.group,state.startTime,state.endTime);
            }
        }
    }

    /**
     * Only the inbox and social/promotion folders change the menu; any other folder returns before
     * the adapter is touched. If the only provider code among the selected cards is 0, archive and
     * delete are enabled; any other set, including an empty one, enables delete only. Move to
     * inbox is switched off in both branches. Move to folder needs exactly one selected card, e.g.
     * two selected cards disable it. The adapter's updateActionMenu applies the flags.
     */
    private void updateActionMenu(CardGroupInfo group,GroupCardArrayMultiChoiceAdapter adapter){
        GroupCardState state=getState();
        String folder=state.getLocalFolder();
        if (!folder.equals(MailFolderConst.WEMAIL_INBOX)&&!folder.equals(MailFolderConst.WEMAIL_SOCIAL_PROMOTION)) {
            return;
        }
        Set<Integer> selectProvider=GroupCardUtil.getSelectedProviders(getContext(), mListModule);
        if(selectProvider.contains(0)&&selectProvider.size()==1){
            adapter.setEnableMoveToInbox(false);
            adapter.setEnableArchive(true);
            adapter.setEnableDelete(true);
        }else {
            adapter.setEnableMoveToInbox(false);
            adapter.setEnableArchive(false);
            adapter.setEnableDelete(true);
        }
        adapter.setEnableMoveToFolder(adapter.getSelectedCardCount()==1);
        adapter.updateActionMenu();
    }

    /**
     * In action mode a "more" click toggles selection and returns before any navigation or
     * tracking; otherwise it opens the thread list for the group id and tag and records a
     * "see_more" click.
     */
    @Subscribe
    public void onSingleCardMoreClick(CardGroupEntry entry){

        if (getState().isInActionMode()){
            mListModule.toggleCardCheckedInActionMode(entry.card);
            if(entry.card instanceof GroupCard){
                updateActionMenu(((GroupCard)entry.card).getGroupInfo(), mListModule.getAdapter());
            }
            return ;
        }
        getBaseActivity().goToThreadList(entry.group.getId(), entry.tag);
        mGA.trackButtonClick("see_more");
    }

    @Subscribe
    public void onCardDismissStart(ShowCardsEvent event){
        mUiController.setSwipingMode(true);
    }

    /**
     * When the holder reports changed, swiping mode stays on and no task starts. Otherwise swiping
     * ends and each group card in the holder gets the swipe task for the current folder; other
     * cards are skipped.
     */
    @Subscribe
    public void onCardDismissEnd(CardsLoaded holder){

        if (holder.changed){
            mUiController.setSwipingMode(true);
            return ;
        }
        mUiController.setSwipingMode(false);
        for(Card card:holder.cards){
            if (card instanceof GroupCard){
                GroupCard groupCard=(GroupCard)card;
                onSwipeCard(groupCard.getGroupInfo(),getState().getLocalFolder());
            }
        }
    }

    @Subscribe
    public void onCardDismissUndoEnd(HideCardsEvent event){
        mUiController.setSwipingMode(false);
    }

    /**
     * Starts the swipe task for every group card in the holder without changing swiping mode; the
     * folder is read once, before the loop.
     */
    @Subscribe
    public void onCardDismissReplaced(CardListHolder holder){
        String localFolder=getState().getLocalFolder();
        for(Card card:holder.cards){
            if (card instanceof GroupCard){
                GroupCard groupCard=(GroupCard)card;
                onSwipeCard(groupCard.getGroupInfo(),localFolder);
            }
        }
    }

    /**
     * Swipes act only in the inbox and social/promotion folders. Task code 4 is used when the
     * configured swipe action is 0 and the account's provider code is 0; any other combination
     * uses code 8. Each task gets a one-element id array holding the group id and the application
     * instance as its context.
     */
    private void onSwipeCard(CardGroupInfo group,String localFolder){
        if (localFolder.equals(MailFolderConst.WEMAIL_INBOX)||localFolder.equals(MailFolderConst.WEMAIL_SOCIAL_PROMOTION)){
            String account=group.getAccount();
            int provider= AccountHelper.getAccountProvider(getContext(),account);
            if (AppConfigHelper.getSwipeAction(SolnerioApplication.getInstance())== 0&& provider== 0){
                new MessageHelperTask().execute(new MessageHelperTaskParam(4,SolnerioApplication.getInstance(),account,mDataSource,new long[]{group.getId()},localFolder,null,null));
            }else{
                new MessageHelperTask().execute(new MessageHelperTaskParam(8,SolnerioApplication.getInstance(),account,mDataSource,new long[]{group.getId()},localFolder,null,null));
            }
        }
    }

    /**
     * Ignored in action mode; otherwise stores the shortcut group's latest message time as the
     * last shortcut time and posts a TextHolder carrying the social/promotion folder name on the
     * bus.
     */
    @Subscribe
    public void onSPShortCutClick(GroupInfoHolder holder){
        if (!getState().isInActionMode()) {
            long lastTime = holder.group.getLatestMessageTime().getTime();
            AppConfigHelper.setLastUnifiedInboxSPShortCutMsgTime(getContext(), lastTime);
            TextHolder textHolder = new TextHolder();
            textHolder.text = MailFolderConst.WEMAIL_SOCIAL_PROMOTION;
            ChannelLogger.post(textHolder);
        }
    }

    /**
     * Deletes one group row by appending the id to the groups content URI, e.g. id 42 gives
     * GROUPS_CONTENT_URI followed by "/42".
     */
    private void removeShortcut(long id){
        Uri uri=Uri.parse(EmailContentProvider.GROUPS_CONTENT_URI+"/"+id);
        getBaseActivity().getContentResolver().delete(uri,null,null);
    }

    /**
     * Only group cards are moved. Discard mode is turned on before the card animates out to the
     * right, and it is turned off only in the task's onPostExecute. It therefore stays on for the
     * whole animation and the background move, which uses task code 0.
     */
    @Subscribe
    public void onSingleCardMoveToInbox(final CardGroupPair pair){
        Card card=pair.card;
        final CardGroupInfo info=pair.group;
        if (!(card instanceof GroupCard)){
            return ;
        }
        mUiController.setDiscardMode(true);
        mListModule.getAdapter().discardCard(card, R.anim.card_removed_to_right, new GroupCardArrayMultiChoiceAdapter.DiscardCardListener() {
            @Override
            public void onDiscardReady(Card deleteCard,boolean animation) {
                // The card's string id is parsed as a long, so a non-numeric id throws
                // NumberFormatException before any task starts.
                long[] ids = new long[]{Long.valueOf(deleteCard.getId())};
                new MessageHelperTask() {
                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        mUiController.setDiscardMode(false);
                    }
                }.execute(new MessageHelperTaskParam(0, getContext(), info.getAccount(), mDataSource, ids, getState().getLocalFolder(), null, null));
            }

            @Override
            public void onDiscardAnimationStart(Card card,CardView view) {

            }
        });
    }

}
