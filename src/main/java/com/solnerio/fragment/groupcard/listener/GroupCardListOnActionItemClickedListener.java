/*
 * Turns each action-mode menu choice into an event on the scope channel that carries the selected
 * group infos. Archive, delete, move to social promotion and move to folder also post a
 * RefreshCardsEvent. Move to inbox, mark read, mark unread, move to spam and move to selected post
 * only their own event.
 */
package com.solnerio.fragment.groupcard.listener;

import android.view.ActionMode;

import com.solnerio.card.GroupCardArrayMultiChoiceAdapter;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.logging.events.RefreshCardsEvent;
import com.solnerio.logging.events.GroupsLoaded;
import com.solnerio.logging.events.GroupsChanged;
import com.solnerio.logging.events.GroupsUpdated;
import com.solnerio.logging.events.GroupsRefreshed;
import com.solnerio.logging.events.GroupsWithTitle;
import com.solnerio.logging.events.GroupsSynced;
import com.solnerio.logging.events.GroupsReset;
import com.solnerio.logging.events.ActionModeTitle;
import com.solnerio.model.cards.CardGroupInfo;

public class GroupCardListOnActionItemClickedListener extends ScopedListener implements
        GroupCardArrayMultiChoiceAdapter.OnActionItemClickedListener {

    public GroupCardListOnActionItemClickedListener(String scope) {
        super(scope);
    }

    @Override
    public void onArchive(CardGroupInfo[] cards) {
        postEvent(new GroupsLoaded(cards));
        postEvent(new RefreshCardsEvent());
    }

    @Override
    public void onDelete(CardGroupInfo[] cards) {
        postEvent(new GroupsChanged(cards));
        postEvent(new RefreshCardsEvent());
    }

    @Override
    public void onMoveToInbox(CardGroupInfo[] cards) {
        postEvent(new GroupsSynced(cards));
    }

    @Override
    public void onMoveToSocialPromotion(CardGroupInfo[] cards) {
        postEvent(new GroupsReset(cards));
        postEvent(new RefreshCardsEvent());
    }

    @Override
    public void onMarkAsRead(CardGroupInfo[] cards) {
        postEvent(new GroupsUpdated(cards));
    }

    @Override
    public void onMarkAsUnread(CardGroupInfo[] cards) {
        postEvent(new GroupsRefreshed(cards));
    }

    @Override
    public void onMoveToFolder(CardGroupInfo[] cards, String folder) {
        postEvent(new GroupsWithTitle(cards, folder));
        postEvent(new RefreshCardsEvent());
    }

    @Override
    public void onMoveToSelected(ActionMode mode, String folderName) {
        postEvent(new ActionModeTitle(mode, folderName));
    }

    @Override
    public void onMoveToSpam(CardGroupInfo[] cards) {
        // Spam reuses the move-to-folder event with the spam folder constant, but unlike
        // onMoveToFolder it posts no refresh.
        postEvent(new GroupsWithTitle(cards, MailFolderConst.WEMAIL_SPAM));
    }
}
