/*
 * Declares the operations a group-card screen can request: bulk actions on selected card groups,
 * opening a group's thread, and new-mail checks, syncs and sync-status checks.
 * AccountFolderActionController implements it for a single account folder. The error flag is an
 * int in checkNewEmail but a boolean in syncLatestEmail.
 */
package com.solnerio.fragment.groupcard;

import android.view.ActionMode;

import com.solnerio.activity.BaseActivity;
import com.solnerio.model.cards.CardGroupInfo;

public interface ActionController {

    void archiveGroups(CardGroupInfo[] groupInfos);

    void deleteGroups(CardGroupInfo[] groupInfos);

    void moveGroupsToInbox(CardGroupInfo[] groupInfos);

    void moveGroupsToSocialPromotion(CardGroupInfo[] groupInfos);

    void markGroupsAsRead(CardGroupInfo[] groupInfos);

    void markGroupsAsUnreadForLatestThreads(CardGroupInfo[] groupInfos);

    void moveGroupsToSpam(CardGroupInfo[] groupInfos);

    void moveGroupsToFolder(CardGroupInfo[] groupInfos, String destinationFolder);

    void moveGroupsToSelected(ActionMode actionMode, String selectedFolder);

    void openThreadCard(BaseActivity baseActivity, CardGroupInfo cardGroupInfo, long focusConvId, long selectedMessageId);

    void checkNewEmail(String email, String folder, int showError);

    void syncLatestEmail(String email, String folder, boolean showError);

    void checkSyncStatus();

}
