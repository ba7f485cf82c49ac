/*
 * Turns a cursor of card groups into CardGroupInfo objects, each filled with its expand threads.
 * Both methods first read every row and collect the group ids, then fetch the expand threads in
 * bulk through ExpandThreadUtil, then attach each group's list and set its has-more flag. The
 * group cursor is read forward and is never closed here, so the caller keeps ownership of it. The
 * unified inbox variant splits the ids by account and runs one bulk query per account.
 */
package com.solnerio.fragment.groupcard.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solnerio.helper.AccountHelper;
import com.solnerio.model.MessageThread;
import com.solnerio.model.cards.CardGroupInfo;
import com.solnerio.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Factory class to make CardGroupInfo from cursor.
 * Expand threads of all groups are queried in one statement.
 */
public class CardGroupInfoFactory {
    private static final String TAG = "CardGroupInfoFactory";

    /**
     * Query all groups, then expand each group's threads using one statement
     */
    public static ArrayList<CardGroupInfo> getCardGroupInfoFromCursor(
            Context context,
            Cursor cardGroups,
            SQLiteDatabase db,
            String account,
            int provider,
            String folder,
            boolean includeTimeLessThan) {
        // (1) : parse group cursor to list groups
        List<CardGroupInfo> listCardGroups = new ArrayList<>();
        List<Long> listGroupIds = new ArrayList<>();
        LogUtil.d(TAG, "getCardGroupInfoFromCursor");
        // Reads from the cursor's current position onward; a cursor that is already at its end
        // gives an empty result list.
        while (cardGroups.moveToNext()) {
            CardGroupInfo cardGroupInfo = new CardGroupInfo(cardGroups);
            listCardGroups.add(cardGroupInfo);
            listGroupIds.add(cardGroupInfo.getId());
        }
        LogUtil.d(TAG, "- getCardGroupInfoFromCursor done");
        // (2) query all expand threads in one statement
        Map<Long, ArrayList<MessageThread>> mapExpandThreads = ExpandThreadUtil.getExpandThreadsMapByGroupIds(context, db, account, provider, folder, listGroupIds, includeTimeLessThan);
        // (3) add expand threads to parent groups
        ArrayList<CardGroupInfo> listOutputCardGroups = new ArrayList<>();
        for (CardGroupInfo cardGroupInfo : listCardGroups) {
            ArrayList<MessageThread> listExpandThreads = mapExpandThreads.get(cardGroupInfo.getId());
            // Absent groups get an empty list, so addThreads never receives null and hasMore ends
            // up false for them.
            if (listExpandThreads == null) {
                listExpandThreads = new ArrayList<>();
            }
            cardGroupInfo.addThreads(listExpandThreads);
            // check this group has more threads that expanded or not
            {
                int MAX_CHILDREN_THREAD_SIZE = 3; // this code help hide/show view "more..."
                // ExpandThreadUtil keeps at most four threads per group, so hasMore is true only
                // when exactly four came back: 4 > 3 sets true, while 3 or fewer sets false.
                if (listExpandThreads.size() > MAX_CHILDREN_THREAD_SIZE) {
                    cardGroupInfo.setHasMore(true);
                } else {
                    cardGroupInfo.setHasMore(false);
                }
            }
            listOutputCardGroups.add(cardGroupInfo);
        }
        return listOutputCardGroups;
    }

    /**
     * Unified inbox form: groups may belong to several accounts, so the account is read from each
     * row instead of being passed in.
     */
    public static ArrayList<CardGroupInfo> getUnifiedInboxCardGroupInfoFromCursor(
            Context context,
            Cursor cardGroups,
            SQLiteDatabase db,
            String folder,
            boolean includeTimeLessThan) {
        // (1) : parse group cursor to list groups
        List<CardGroupInfo> listCardGroups = new ArrayList<>();
        // Ids are bucketed by account because each expand-thread query binds a single account and
        // that account's label pattern.
        Map<String, List<Long>> mapListGroupIds = new HashMap<>();
        LogUtil.d(TAG, "getUnifiedInboxCardGroupInfoFromCursor");
        while (cardGroups.moveToNext()) {
            CardGroupInfo cardGroupInfo = new CardGroupInfo(cardGroups);
            listCardGroups.add(cardGroupInfo);
            String account = cardGroupInfo.getAccount();
            List<Long> listIdsByAccount = mapListGroupIds.get(account);
            if (listIdsByAccount == null) {
                listIdsByAccount = new ArrayList<>();
                mapListGroupIds.put(account, listIdsByAccount);
            }
            listIdsByAccount.add(cardGroupInfo.getId());

        }
        Map<Long, ArrayList<MessageThread>> mapListThreadsGroupByIds = new HashMap<>();
        // One query per distinct account; the results are merged into a single map keyed by group
        // id, so a later account's entry would replace an earlier one that has the same id.
        for (Map.Entry<String, List<Long>> entry : mapListGroupIds.entrySet()) {
            String account = entry.getKey();
            // The provider is looked up per account because the label argument depends on it.
            int provider = AccountHelper.getAccountProvider(context, account);
            mapListThreadsGroupByIds.putAll(ExpandThreadUtil.getExpandThreadsMapByGroupIds(context, db, account, provider, folder, entry.getValue(), includeTimeLessThan));
        }

        // (3) add expand threads to parent groups
        ArrayList<CardGroupInfo> listOutputCardGroups = new ArrayList<>();
        for (CardGroupInfo cardGroupInfo : listCardGroups) {
            // Same attachment and hasMore rule as in getCardGroupInfoFromCursor, applied to the
            // merged map.
            ArrayList<MessageThread> listExpandThreads = mapListThreadsGroupByIds.get(cardGroupInfo.getId());
            if (listExpandThreads == null) {
                listExpandThreads = new ArrayList<>();
            }
            cardGroupInfo.addThreads(listExpandThreads);
            // check this group has more threads that expanded or not
            {
                int MAX_CHILDREN_THREAD_SIZE = 3; // this code help hide/show view "more..."
                if (listExpandThreads.size() > MAX_CHILDREN_THREAD_SIZE) {
                    cardGroupInfo.setHasMore(true);
                } else {
                    cardGroupInfo.setHasMore(false);
                }
            }
            listOutputCardGroups.add(cardGroupInfo);
        }
        LogUtil.d(TAG, "- getUnifiedInboxCardGroupInfoFromCursor done");
        return listOutputCardGroups;
    }

}
