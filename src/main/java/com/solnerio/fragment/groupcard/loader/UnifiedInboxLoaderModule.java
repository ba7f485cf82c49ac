package com.solnerio.fragment.groupcard.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solnerio.card.LoadMoreCard;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.database.GroupDataSource;
import com.solnerio.fragment.groupcard.GroupCardDataModule;
import com.solnerio.fragment.groupcard.state.UnifiedInboxState;
import com.solnerio.fragment.groupcard.ui.GroupCardListModule;
import com.solnerio.fragment.groupcard.util.CardGroupInfoFactory;
import com.solnerio.fragment.groupcard.util.GroupCardFactory;
import com.solnerio.fragment.groupcard.util.GroupCardUtil;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.model.cards.CardGroupInfo;
import com.solnerio.util.UnifiedInboxUtil;

import it.gmariotti.cardslib.library.internal.Card;

import java.util.List;

public class UnifiedInboxLoaderModule extends GroupCardLoaderModule {
    private static final String TAG = "UnifiedInboxLoaderModule";
    private UnifiedInboxState mState;
    private LoadMoreCard mLoadMoreCard;

    public
    UnifiedInboxLoaderModule(Context context, UnifiedInboxState state, GroupCardListModule listModule,
                             GroupCardDataModule dataModule, LoadMoreCard loadMoreCard) {
        super(context, state, listModule, dataModule, state.getLocalFolder());
        mState = state;
        mLoadMoreCard = loadMoreCard;
    }

    @Override
    protected List<CardGroupInfo> getCardGroupInfoListFromCursor(Cursor cursor) {
        SQLiteDatabase db = getDB();
        return CardGroupInfoFactory.getUnifiedInboxCardGroupInfoFromCursor(getContext(), cursor, db,
                mState.getLocalFolder(), isUnreadOnly());
    }

    @Override
    protected void beforeBuildCardFromCardGroupInfos(List<CardGroupInfo> list) {
        long lastShowSPShortCutTime = AppConfigHelper.getLastUnifiedInboxSPShortCutMsgTime(getContext());
        CardGroupInfo spShortCutGroupInfo = null;
        // remove the last group of type 4 that has no message newer than the stored time
        for (CardGroupInfo info : list) {
            spShortCutGroupInfo = info.getGroupType() == 4
                    && info.getLatestMessageTime().getTime() <= lastShowSPShortCutTime
                    ? info
                    : spShortCutGroupInfo;
        }
        if (null != spShortCutGroupInfo) {
            list.remove(spShortCutGroupInfo);
        }
    }

    @Override
    protected void onPostExecuteReloadHook(List<CardGroupInfo> list, List<Card> cards) {
        if (getState().getLocalFolder().equals(MailFolderConst.WEMAIL_INBOX)
                && cards.size() > 0
                && GroupCardUtil.askShowSPInUnifiedInbox(getContext())
                && UnifiedInboxUtil.allowSPFilter(getContext())
                && !getState().getIsLoading()) {
            cards.add(newShowSPInInboxQuestionCard());
        }
        cards.add(mLoadMoreCard);
    }

    @Override
    protected List<Card> buildCardFromCardGroupInfos(List<CardGroupInfo> list) {
        String localFolder = mState.getLocalFolder();
        return GroupCardFactory.buildCardFromCardGroupInfos(getBaseActivity(), getState(), list, true, localFolder);
    }

    @Override
    protected Cursor getReloadCursor() {
        SQLiteDatabase db = getDB();
        int[] showGroupTypes = getState().getShowGroupTypes();
        Cursor cursor = GroupDataSource.getUnifiedGroupsCursor(db, mState.getAccounts(), mState.getReqCodes(), showGroupTypes,
                getPageSize(), getNextOffset(), mState.getLocalFolder(), isUnreadOnly());
        return cursor;
    }

    private Card newShowSPInInboxQuestionCard() {
        return GroupCardFactory.createFilterSPCard(getBaseActivity(), getState());
    }

    @Override
    protected boolean isUnreadOnly() {
        return mState.isUnreadOnly();
    }
}
