package com.solnerio.fragment.groupcard.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;

import com.solnerio.database.DataSource;
import com.solnerio.fragment.groupcard.GroupCardComponent;
import com.solnerio.fragment.groupcard.GroupCardDataModule;
import com.solnerio.fragment.groupcard.state.GroupCardState;
import com.solnerio.fragment.groupcard.ui.GroupCardListModule;
import com.solnerio.logging.events.AutoloadState;
import com.solnerio.model.cards.CardGroupInfo;
import com.solnerio.util.LogUtil;

import it.gmariotti.cardslib.library.internal.Card;

import java.util.List;

public abstract class GroupCardLoaderModule extends GroupCardComponent {
    private static final String TAG = "GroupCardLoaderModule";
    private static final long RELOAD_RATE_LIMIT = 1000;
    private static final int GROUP_PER_PAGE = 80;
    private GroupCardListModule mListModule;
    private GroupCardDataModule mDataModule;
    private DataSource mDataSource;
    private String mLocalFolder;
    private int mNextOffset;
    private int mPageSize;
    Handler mHandler;

    public GroupCardLoaderModule(Context context,
                          GroupCardState state,
                          GroupCardListModule listModule,
                          GroupCardDataModule dataModule,
                          String localFolder) {
        super(context, state);
        mDataSource = new DataSource(context);
        mListModule = listModule;
        mDataModule = dataModule;
        mLocalFolder = localFolder;
        mNextOffset = 0;
        mPageSize = GROUP_PER_PAGE;
        mHandler = new Handler();
    }

    public void incrementDisplaySize() {
        mPageSize += GROUP_PER_PAGE;
    }

    protected SQLiteDatabase getDB() {
        return mDataSource.getDbHelper().getReadableDatabase();
    }

    protected int getPageSize() {
        return mPageSize;
    }

    protected int getNextOffset() {
        return mNextOffset;
    }

    protected GroupCardDataModule getDataModule() {
        return mDataModule;
    }

    protected DataSource getDataSource() {
        return mDataSource;
    }

    private AsyncTask<Void, Void, List<CardGroupInfo>> asyncReload(final boolean checkSyncStatus) {
        return new AsyncTask<Void, Void, List<CardGroupInfo>>() {
            @Override
            protected List<CardGroupInfo> doInBackground(Void... params) {
                mNextOffset = 0;
                Cursor cursor = getReloadCursor();
                List<CardGroupInfo> cardGroupInfos = getCardGroupInfoListFromCursor(cursor);
                cursor.close();
                return cardGroupInfos;
            }

            @Override
            protected void onPostExecute(List<CardGroupInfo> cardGroupInfos) {
                beforeBuildCardFromCardGroupInfos(cardGroupInfos);
                List<Card> newCards = buildCardFromCardGroupInfos(cardGroupInfos);
                onPostExecuteReloadHook(cardGroupInfos, newCards);
                mDataModule.setPendingReload(newCards);
                mDataModule.setPendingHasNext(cardGroupInfos.size()>=mPageSize);
                postEvent(new AutoloadState(false, checkSyncStatus));
            }
        }.execute();
    }

    protected abstract void beforeBuildCardFromCardGroupInfos(List<CardGroupInfo> cardGroupInfos);

    protected abstract void onPostExecuteReloadHook(List<CardGroupInfo> cardGroupInfos, List<Card> newCards);

    protected abstract List<Card> buildCardFromCardGroupInfos(List<CardGroupInfo> cardGroupInfos);

    protected abstract List<CardGroupInfo> getCardGroupInfoListFromCursor(Cursor cursor);

    protected abstract Cursor getReloadCursor();

    protected abstract boolean isUnreadOnly();

    public void restartLoader() {
        restartLoader(false);
    }

    public void restartLoader(boolean needDelay) {
        restartLoader(needDelay, false);
    }

    public void restartLoaderAndCheckSyncStatus() {
        restartLoader(true, true);
    }

    // true reloads at once; false schedules a reload, replacing any pending one
    private void restartLoader(boolean needDelay, final boolean checkSyncStatus) {
        LogUtil.d(TAG, "restartLoader " + needDelay);
        if (needDelay) {
            asyncReload(checkSyncStatus);
        } else {
            mHandler.removeMessages(0);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    asyncReload(checkSyncStatus);
                }
            }, RELOAD_RATE_LIMIT);
        }
    }
}
