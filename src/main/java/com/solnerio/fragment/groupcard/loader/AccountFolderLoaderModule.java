package com.solnerio.fragment.groupcard.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solnerio.card.LoadMoreCard;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.database.GroupDataSource;
import com.solnerio.fragment.groupcard.GroupCardDataModule;
import com.solnerio.fragment.groupcard.base.AccountFolderInterface;
import com.solnerio.fragment.groupcard.state.AccountFolderState;
import com.solnerio.fragment.groupcard.ui.GroupCardListModule;
import com.solnerio.fragment.groupcard.util.CardGroupInfoFactory;
import com.solnerio.fragment.groupcard.util.GroupCardFactory;
import com.solnerio.fragment.groupcard.util.GroupCardUtil;
import com.solnerio.logging.model.IntPair;
import com.solnerio.model.Account;
import com.solnerio.model.cards.CardGroupInfo;
import com.solnerio.util.DebugLogger;

import it.gmariotti.cardslib.library.internal.Card;

import java.util.List;

public class AccountFolderLoaderModule extends GroupCardLoaderModule implements AccountFolderInterface {
    private static final String TAG = "AccountFolderLoaderModule";
    private AccountFolderState mState;
    private LoadMoreCard mLoadMoreCard;

    public
    AccountFolderLoaderModule(Context context, AccountFolderState state, GroupCardListModule listModule,
                              GroupCardDataModule dataModule, LoadMoreCard loadMoreCard) {
        super(context, state, listModule, dataModule, state.getLocalFolder());
        mState = state;
        mLoadMoreCard = loadMoreCard;
    }

    @Override
    protected List<CardGroupInfo> getCardGroupInfoListFromCursor(Cursor cursor) {
        String email = getEmail();
        int provider = getProvider();
        String localFolder = getLocalFolder();
        return CardGroupInfoFactory.getCardGroupInfoFromCursor(getContext(), cursor, getDB(), email, provider, localFolder,
                isUnreadOnly());
    }

    @Override
    protected void beforeBuildCardFromCardGroupInfos(List<CardGroupInfo> list) {

    }

    @Override
    protected void onPostExecuteReloadHook(List<CardGroupInfo> list, List<Card> cards) {

        if (getLocalFolder().equals(MailFolderConst.WEMAIL_INBOX)
                && cards.size() > 0
                && GroupCardUtil.askShowSPInInbox(getContext(), getEmail())
                && getState().isUnreadOnly() == false
                && getProvider() == 0) {
            cards.add(newShowSPInInboxQuestionCard());
        }
        cards.add(mLoadMoreCard);
        String localFolder = getLocalFolder();
        int inboxUnreadCount = mState.isInbox() ? 0 : -1;
        int spUnreadCount = localFolder.equals(MailFolderConst.WEMAIL_SOCIAL_PROMOTION) ? 0 : -1;
        for (CardGroupInfo info : list) {
            // groups of type 4 are not counted towards the inbox total
            inboxUnreadCount += mState.isInbox()
                    && info.getGroupType() != 4
                    ? info.getUnseenCount()
                    : 0;
            if (localFolder.equals(MailFolderConst.WEMAIL_SOCIAL_PROMOTION)) {
                spUnreadCount += info.getUnseenCount();
            }
        }
        spUnreadCount =
                (-1 == spUnreadCount && mState.isInbox()) ? loadSocialPromotionTotalUnreadCount() : spUnreadCount;
        postGlobalEvent(new IntPair(inboxUnreadCount, spUnreadCount));
    }

    @Override
    protected List<Card> buildCardFromCardGroupInfos(List<CardGroupInfo> list) {
        return GroupCardFactory.buildCardFromCardGroupInfos(getBaseActivity(), mState, list, false, getLocalFolder());
    }

    private int loadSocialPromotionTotalUnreadCount() {
        int count = getDataSource().getSPTotalUnreadCount(getEmail());
        DebugLogger.d("loadSocialPromotionTotalUnreadCount!!! - count: " + count);
        return count;
    }

    @Override
    protected Cursor getReloadCursor() {
        SQLiteDatabase db = getDB();
        String email = getEmail();
        int provider = getProvider();
        String localFolder = mState.getFolderMapping();
        int[] showGroupTypes = getState().getShowGroupTypes();
        Cursor cursor;
        if (mState.isArchive()) {
            cursor = GroupDataSource.getArchivedGroupsByAccountCursor(db, email, provider, showGroupTypes, getPageSize(),
                    getNextOffset());
        } else if (mState.isAllMail()) {
            cursor = GroupDataSource.getAllMailGroupsByAccountCursor(db, email, provider, showGroupTypes, getPageSize(),
                    getNextOffset(), isUnreadOnly());
        } else {
            cursor = GroupDataSource.getGroupsByAccountAndLabelsCursor(db, email, provider, localFolder, showGroupTypes,
                    getPageSize(), getNextOffset(), isUnreadOnly());
        }
        return cursor;
    }

    private Card newShowSPInInboxQuestionCard() {
        return GroupCardFactory.createFilterSPCard(getBaseActivity(), getState());
    }

    @Override
    public Account getAccount() {
        return mState.getAccount();
    }

    @Override
    public String getEmail() {
        return mState.getEmail();
    }

    @Override
    public int getProvider() {
        return mState.getProvider();
    }

    @Override
    public String getLocalFolder() {
        return mState.getLocalFolder();
    }

    @Override
    protected boolean isUnreadOnly() {
        return mState.isUnreadOnly();
    }
}
