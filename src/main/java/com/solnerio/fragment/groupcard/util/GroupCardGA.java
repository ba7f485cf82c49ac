/*
 * Sends analytics for the group list screen through GATrackerManager. The public constants are the
 * labels passed to trackButtonClick, which always reports them under the fixed screen name.
 */
package com.solnerio.fragment.groupcard.util;

import android.content.Context;

import com.solnerio.analytics.GATrackerManager;

public class GroupCardGA {
    /* GA LABELS */
    //ui-action
    public final static String SOCIAL_PROMOTION_SHORTCUT_CARD = "social_promotion_shortcut_card";
    public final static String SELF_NOTE_CARD_THREAD = "self_note_card_thread";
    public final static String GROUP_CARD_THREAD = "group_card_thread";
    public final static String SWIPE_GROUP_DELETE_OTHER_PROVIDER = "swipe_group_delete_other_provider";
    public final static String SWIPE_GROUP_ARCHIVE_GMAIL = "swipe_group_archive_gmail";
    public final static String UNDO_GROUP_DELETE_OTHER_PROVIDERS = "undo_group_delete_other_provider";
    public final static String UNDO_GROUP_ARCHIVE_GMAIL = "undo_group_archive_gmail";
    public final static String EXPAND_CARD = "expand_card";
    public final static String COLLAPSE_CARD = "collapse_card";
    public final static String SYNC_MORE = "sync_more";
    public final static String SEE_MORE = "see_more";
    public final static String PULL_TO_REFRESH = "pull_to_refresh";

    // menu
    public final static String MENU_BUTTON_COMPOSE = "menu_compose";
    public final static String MENU_BUTTON_COMPOSE_VOICE_MAIL = "menu_compose_voice_mail";
    public final static String MENU_BUTTON_SETTINGS = "menu_settings";
    public final static String MENU_BUTTON_SEARCH = "menu_search";
    public final static String MENU_BUTTON_EMPTY_TRASH = "menu_empty_trash";

    // screen
    private final static String SCREEN_NAME = "GroupListView";

    /**
     * Only trackButtonClick uses the context; sendScreen does not need it.
     */
    Context mContext;

    public GroupCardGA(Context context) {
        mContext = context;
    }

    public void trackButtonClick(String labelProperty) {
        GATrackerManager.sendButtonClickEvent(mContext, SCREEN_NAME, labelProperty);
    }

    /**
     * The folder name is appended after an underscore; for example, sendScreen("trash") reports
     * "GroupListView_trash".
     */
    public void sendScreen(String folderName) {
        GATrackerManager.sendScreen(SCREEN_NAME + "_" + folderName);
    }
}
