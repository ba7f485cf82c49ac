/*
 * Static helpers for the group card list. They derive request codes per account and folder, choose
 * which group types a folder shows, decide whether to ask the social/promotion filter question,
 * and build undo text. They also choose which list actions an adapter enables per folder and
 * provider, and collect the providers of the selected cards. Settings come from AppConfigHelper
 * and providers from AccountHelper.
 */
package com.solnerio.fragment.groupcard.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseBooleanArray;

import com.solnerio.SolnerioApplication;
import com.solnerio.card.GroupCard;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.database.DataSource;
import com.solnerio.fragment.groupcard.state.AccountFolderState;
import com.solnerio.fragment.groupcard.ui.GroupCardListModule;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.model.Group;
import com.solnerio.util.LogUtil;
import com.solnerio.util.MailFolderHelper;
import com.wemail.R;

import it.gmariotti.cardslib.library.internal.Card;

import java.util.HashSet;
import java.util.Set;

public class GroupCardUtil {
    private static final String TAG = "GroupCardUtil";

    /**
     * For a non-label folder the first mapped provider sync folder is hashed, so the mapping must
     * not be empty. For a label the local folder name is hashed instead. Because int addition
     * wraps, the result is not bounded below by 10 and can be negative.
     */
    public static int getRequestCode(String account, int provider, String localFolder) {
        // folder id
        // request code starts from 10
        int requestCode;
        if (!MailFolderConst.isLabel(provider, localFolder)) {
            String syncFolder = MailFolderHelper.getProviderSyncFoldersMapping(SolnerioApplication.getInstance(),
                    provider, account, localFolder).get(0);
            requestCode = 10 + account.hashCode() + syncFolder.hashCode();
        } else { // label
            requestCode = 10 + account.hashCode() + localFolder.hashCode();
        }
        LogUtil.d(TAG, "f:" + localFolder + "|rc:" + requestCode);
        return requestCode;
    }

    /**
     * Reads the per-account filter setting and delegates to the overload below.
     */
    public static int[] getShowGroupTypes(Context context, String account, String localFolder) {
        boolean isFilterSP = isFilterSPInInbox(context, account);
        return getShowGroupTypes(isFilterSP, localFolder);
    }

    // group types shown in the given folder
    public static int[] getShowGroupTypes(boolean isFilterSP, String localFolder) {
        // With filtering on, the inbox shows types 0, 1 and 5 plus type 4 instead of 3 and 2.
        // Without it, 3 and 2 appear in the inbox, and the social-promotion folder shows only 3
        // and 2. Each call returns a new array.
        if (localFolder.equals(MailFolderConst.WEMAIL_INBOX)) {
            if (isFilterSP) {
                int[] showGroupTypes = new int[]{0, 1, 5, 4};
                return showGroupTypes;
            } else {
                int[] showGroupTypes = new int[]{0, 1, 5, 3, 2};
                return showGroupTypes;
            }
        } else {
            if (localFolder.equals(MailFolderConst.WEMAIL_SOCIAL_PROMOTION)) {
                int[] showGroupTypes = new int[]{3, 2};
                return showGroupTypes;
            } else {
                int[] showGroupTypes = new int[]{0, 1, 5, 2, 3};
                return showGroupTypes;
            }
        }
    }

    /**
     * True while the unified-inbox filter question has not been answered yet.
     */
    public static boolean askShowSPInUnifiedInbox(Context context) {
        return !AppConfigHelper.isFilterInUnifiedSPAnswered(context);
    }

    public static boolean askShowSPInInbox(Context context, String account) {
        return !AppConfigHelper.isFilterInSPAnswered(context, account);
    }

    public static String getMessageUndo(Context context, DataSource dataSource, AccountFolderState state, String[] groupIds) {
        return getMessageUndo(context, dataSource, state.getLocalFolder(), groupIds);
    }

    /**
     * Produces text for only the first group that has threads in the folder: groups with a count
     * of 0 are skipped, and the loop breaks after the first match. For example, with ids
     * {"7","9"}, where 7 has 0 threads and 9 has 3, the text uses the plural for 3 and group 9's
     * latest sender. It returns an empty string when no group matches or the folder is not inbox,
     * social-promotion, archive or trash.
     */
    public static String getMessageUndo(Context context, DataSource dataSource, String localFolder, String[] groupIds) {
        StringBuffer stringBuffer = new StringBuffer();
        Resources resources = context.getResources();
        int count;
        String senderName = "";
        int sentPrimary;
        for (String str : groupIds) {
            long l = Long.parseLong(str);
            Group group = dataSource.getGroupByGroupId(l);
            count = dataSource.getThreadCountByGroupId(group.getAccount(), localFolder, l);
            if (count == 0) {
                LogUtil.e("GroupCardFragment", "Fail to getMessageUndo, group not found");
                continue;
            }
            senderName = group.getLatestSenderName();
            if (localFolder.equals(MailFolderConst.WEMAIL_INBOX) || localFolder.equals(MailFolderConst.WEMAIL_SOCIAL_PROMOTION)) {
                sentPrimary = AppConfigHelper.getSwipeAction(SolnerioApplication.getInstance());
                // Archive wording is used only when the swipe action setting is 0 and the group's
                // account provider is 0; every other pair gets the delete wording.
                if (sentPrimary == 0 && AccountHelper.getAccountProvider(context, group
                        .getAccount()) == 0) {
                    stringBuffer.append(resources.getQuantityString(R.plurals.archive_group, count, count, senderName));
                } else {
                    stringBuffer.append(resources.getQuantityString(R.plurals.delete_group, count, count, senderName));
                }
            } else if (localFolder.equals(MailFolderConst.WEMAIL_ARCHIVE) || localFolder.equals(MailFolderConst.WEMAIL_TRASH)) {
                stringBuffer.append(resources.getQuantityString(R.plurals.move_group_to_inbox, count, count, senderName));
            }
            break;
        }

        return stringBuffer.toString();
    }

    // card with addition popup options
    public static boolean isCardWithPopup(String localFolder) {
        return localFolder.equals(MailFolderConst.WEMAIL_ARCHIVE) || localFolder.equals(MailFolderConst.WEMAIL_TRASH);
    }

    /**
     * Only GroupCard instances qualify, and the type-4 check excludes shortcut cards, matching
     * their setLongClickable(false).
     */
    public static boolean cardAllowLongClick(Card card) {
        return (card instanceof GroupCard) && (((GroupCard) card).getGroupInfo().getGroupType() != 4);
    }

    // get selected providers in multi-choice group card list
    public static Set<Integer> getSelectedProviders(Context context, GroupCardListModule listModule) {
        Set<Integer> providers = new HashSet<Integer>();
        SparseBooleanArray selectedItems = listModule.getListView().getCheckedItemPositions();
        int group_count = listModule.getListView().getCount();
        for (int i = 0; i < group_count; i++) {
            if (selectedItems.get(i)) {
                Card card = listModule.getAdapter().getItem(i);
                if (card instanceof GroupCard) {
                    GroupCard groupCard = (GroupCard) card;
                    String account = groupCard.getGroupInfo().getAccount();
                    providers.add(AccountHelper.getAccountProvider(context, account));
                }
            }
        }
        return providers;
    }

    public static boolean isFilterSPInInbox(Context context, String account) {
        return AppConfigHelper.isFilterSP(context, account);
    }

    public static boolean isFilterSPInUnifiedInbox(Context context) {
        return AppConfigHelper.isFilterUnifiedSP(context);
    }

    /**
     * Provider 0 starts with archive and move-to-spam enabled; other providers have both disabled.
     * The folder then switches actions off. Example: provider 0 in trash keeps only move-to-spam
     * and move-to-inbox; provider 1 in the inbox keeps delete and move-to-folder.
     */
    public static AdapterConfig newAccountFolderAdapterConfig(int providerType, String localFolder, boolean shouldShowAnim) {
        AdapterConfig adapterConfig = new AdapterConfig();
        adapterConfig.enableArchive = providerType == 0;
        adapterConfig.enableMoveToSpam = providerType == 0;
        adapterConfig.enableDelete = true;
        adapterConfig.enableMoveToInbox = true;
        adapterConfig.enableMoveToFolder = true;
        adapterConfig.shouldShowAnim = shouldShowAnim;

        if (localFolder.equals(MailFolderConst.WEMAIL_INBOX)) {
            adapterConfig.enableMoveToInbox = false;
        } else if (localFolder.equals(MailFolderConst.WEMAIL_SOCIAL_PROMOTION)) {
            adapterConfig.enableMoveToInbox = false;
        } else if (localFolder.equals(MailFolderConst.WEMAIL_TRASH)) {
            adapterConfig.enableDelete = false;
            adapterConfig.enableArchive = false;
            adapterConfig.enableMoveToFolder = false;
        } else if (localFolder.equals(MailFolderConst.WEMAIL_SPAM)) {
            adapterConfig.enableArchive = false;
            adapterConfig.enableMoveToFolder = false;
            adapterConfig.enableMoveToSpam = false;
        } else if (localFolder.equals(MailFolderConst.WEMAIL_ARCHIVE)) {
            adapterConfig.enableMoveToFolder = false;
            adapterConfig.enableArchive = false;
        } else if (localFolder.equals(MailFolderConst.WEMAIL_SENT)) {
            adapterConfig.enableArchive = false;
        }
        return adapterConfig;
    }

    /**
     * The unified inbox turns off every action, while unified archive and sent allow only delete
     * and move to inbox. Other folders leave each enable flag at its AdapterConfig initial value.
     */
    public static AdapterConfig newUnifiedFolderAdapterConfig(String localFolder) {
        AdapterConfig adapterConfig = new AdapterConfig();
        adapterConfig.shouldShowAnim = false;

        if (localFolder.equals(MailFolderConst.WEMAIL_INBOX)) {
            adapterConfig.enableArchive = false;
            adapterConfig.enableDelete = false;
            adapterConfig.enableMoveToSpam = false;
            adapterConfig.enableMoveToInbox = false;
            adapterConfig.enableMoveToFolder = false;
        } else if (localFolder.equals(MailFolderConst.WEMAIL_ARCHIVE)) {
            adapterConfig.enableArchive = false;
            adapterConfig.enableDelete = true;
            adapterConfig.enableMoveToSpam = false;
            adapterConfig.enableMoveToInbox = true;
            adapterConfig.enableMoveToFolder = false;
        } else if (localFolder.equals(MailFolderConst.WEMAIL_SENT)) {
            adapterConfig.enableArchive = false;
            adapterConfig.enableDelete = true;
            adapterConfig.enableMoveToSpam = false;
            adapterConfig.enableMoveToInbox = true;
            adapterConfig.enableMoveToFolder = false;
        }
        return adapterConfig;
    }
}
