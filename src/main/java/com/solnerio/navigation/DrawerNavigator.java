/*
 * Switches the content fragment of a drawer activity and keeps the side-menu highlight in step
 * with it. Each show method highlights one side-menu item, builds the fragment for that folder or
 * view, and hands it to the activity's changeFragment with the caller's animate flag; the
 * per-account folder methods share showFolder. Several methods also record in AppConfigHelper
 * whether the unified inbox is showing, and resumeInbox later reads that flag to decide which
 * inbox to rebuild. itemTypeForFolder is a stateless mapping from a folder name and a unified flag
 * to the matching menu item.
 */
package com.solnerio.navigation;

import com.solnerio.SolnerioApplication;
import com.solnerio.activity.DrawerFragmentActivity;
import com.solnerio.activity.drawer.SideMenu;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.fragment.BaseFragment;
import com.solnerio.fragment.GroupCardFragment;
import com.solnerio.fragment.MainFragment;
import com.solnerio.fragment.SelfNoteFragment;
import com.solnerio.fragment.UnifiedInboxFragment;
import com.solnerio.fragment.UnifiedSelfNoteFragment;
import com.solnerio.fragment.draft.AccountDraftFragment;
import com.solnerio.fragment.draft.UnifiedDraftFragment;
import com.solnerio.fragment.media.MediaFragment;
import com.solnerio.fragment.media.UnifiedMediaFragment;
import com.solnerio.helper.AppConfigHelper;

public class DrawerNavigator {

    /**
     * Both collaborators are set in the constructor and used by every instance method except
     * itemTypeForFolder; there is no null check, so a null argument fails on first use.
     */
    DrawerFragmentActivity activity;
    SideMenu sideMenu;

    public DrawerNavigator(DrawerFragmentActivity activity, SideMenu sideMenu) {
        this.activity = activity;
        this.sideMenu = sideMenu;
    }

    /**
     * Besides opening the per-account inbox, this clears the unified-inbox flag so that
     * resumeInbox rebuilds this view later, then resets the activity's back state;
     * showUnifiedInbox does the mirror image.
     */
    public void showInbox(boolean animate) {
        sideMenu.highlightSystemItem(SideMenu.ItemType.INBOX);
        showFolder(MailFolderConst.WEMAIL_INBOX, animate);
        AppConfigHelper.setShowingUnifiedInbox(activity, false);
        activity.resetBackState();
    }

    /**
     * The per-account system folders all go through showFolder, which yields a GroupCardFragment
     * for any folder other than the inbox; the stored unified flag is left as it was.
     */
    public void showSocialPromotion(boolean animate) {
        sideMenu.highlightSystemItem(SideMenu.ItemType.SOCIAL_PROMOTION);
        showFolder(MailFolderConst.WEMAIL_SOCIAL_PROMOTION, animate);
    }

    public void showSent(boolean animate) {
        sideMenu.highlightSystemItem(SideMenu.ItemType.SENT);
        showFolder(MailFolderConst.WEMAIL_SENT, animate);
    }

    public void showAllMail(boolean animate) {
        sideMenu.highlightSystemItem(SideMenu.ItemType.ALL_MAIL);
        showFolder(MailFolderConst.WEMAIL_ALL_MAIL, animate);
    }

    public void showArchive(boolean animate) {
        sideMenu.highlightSystemItem(SideMenu.ItemType.ARCHIVE);
        showFolder(MailFolderConst.WEMAIL_ARCHIVE, animate);
    }

    public void showTrash(boolean animate) {
        sideMenu.highlightSystemItem(SideMenu.ItemType.TRASH);
        showFolder(MailFolderConst.WEMAIL_TRASH, animate);
    }

    public void showSpam(boolean animate) {
        sideMenu.highlightSystemItem(SideMenu.ItemType.SPAM);
        showFolder(MailFolderConst.WEMAIL_SPAM, animate);
    }

    /**
     * The folder name both selects the highlighted custom menu entry and goes to showFolder, so a
     * name equal to the inbox constant would open a MainFragment.
     */
    public void showCustomFolder(String folder, boolean animate) {
        sideMenu.highlightCustomFolder(folder);
        showFolder(folder, animate);
    }

    /**
     * The inbox gets a MainFragment and every other folder a GroupCardFragment, both with null as
     * the first argument. Example: showFolder(WEMAIL_SENT, true) builds
     * GroupCardFragment.newInstance(null, WEMAIL_SENT) and swaps it in with animation.
     */
    private void showFolder(String folder, boolean animate) {
        BaseFragment fragment = MailFolderConst.WEMAIL_INBOX.equals(folder) ? MainFragment.newInstance(null, MailFolderConst.WEMAIL_INBOX) : GroupCardFragment.newInstance(null, folder);
        activity.changeFragment(fragment, animate);
    }

    public void showSelfNote(boolean animate) {
        sideMenu.highlightSystemItem(SideMenu.ItemType.SELF_NOTE);
        SelfNoteFragment fragment = SelfNoteFragment.newInstance(null, null);
        activity.changeFragment(fragment, animate);
    }

    /**
     * Uses the email of whichever account the application reports as active at the moment of the
     * call.
     */
    public void showMedia(boolean animate) {
        sideMenu.highlightSystemItem(SideMenu.ItemType.MEDIA);
        MediaFragment fragment = MediaFragment.newInstance(SolnerioApplication.getInstance().getActiveAccount().getEmail());
        activity.changeFragment(fragment, animate);
    }


    /**
     * Passes false to newUnifiedInboxInstance whatever animate is, so animate only drives the
     * fragment transition; the flag is set and back state reset afterwards, as in showInbox.
     */
    public void showUnifiedInbox(boolean animate) {
        sideMenu.highlightSystemItem(SideMenu.ItemType.UNIFIED_INBOX);
        MainFragment fragment = MainFragment.newUnifiedInboxInstance(false);
        activity.changeFragment(fragment, animate);
        AppConfigHelper.setShowingUnifiedInbox(activity, true);
        activity.resetBackState();

    }

    /**
     * Highlights the same SELF_NOTE item as showSelfNote and leaves the stored unified flag
     * unchanged.
     */
    public void showUnifiedSelfNote(boolean animate) {
        sideMenu.highlightSystemItem(SideMenu.ItemType.SELF_NOTE);
        UnifiedSelfNoteFragment fragment = UnifiedSelfNoteFragment.newInstance();
        activity.changeFragment(fragment, animate);
    }

    /**
     * Closes the drawer before swapping the fragment, which the other show methods leave to the
     * caller.
     */
    public void showUnifiedMedia(boolean animate) {
        sideMenu.highlightSystemItem(SideMenu.ItemType.UNIFIED_MEDIA);
        activity.closeDrawer();
        UnifiedMediaFragment fragment = UnifiedMediaFragment.newInstance();
        activity.changeFragment(fragment, animate);
    }

    /**
     * The unified folder views share one pattern: a UnifiedInboxFragment for the folder with both
     * extra flags false, then the unified flag set to true; unlike showUnifiedInbox, they do not
     * reset back state.
     */
    public void showUnifiedSocialPromotion(boolean animate) {
        sideMenu.highlightSystemItem(SideMenu.ItemType.UNIFIED_SOCIAL_PROMOTION);
        UnifiedInboxFragment fragment = UnifiedInboxFragment.newUnifiedInboxInstance(MailFolderConst.WEMAIL_SOCIAL_PROMOTION, false, false);
        activity.changeFragment(fragment, animate);
        AppConfigHelper.setShowingUnifiedInbox(activity, true);
    }

    public void showUnifiedSent(boolean animate) {
        sideMenu.highlightSystemItem(SideMenu.ItemType.UNIFIED_SENT);
        UnifiedInboxFragment fragment = UnifiedInboxFragment.newUnifiedInboxInstance(MailFolderConst.WEMAIL_SENT, false, false);
        activity.changeFragment(fragment, animate);
        AppConfigHelper.setShowingUnifiedInbox(activity, true);
    }

    public void showUnifiedArchive(boolean animate) {
        sideMenu.highlightSystemItem(SideMenu.ItemType.UNIFIED_ARCHIVE);
        UnifiedInboxFragment fragment = UnifiedInboxFragment.newUnifiedInboxInstance(MailFolderConst.WEMAIL_ARCHIVE, false, false);
        activity.changeFragment(fragment, animate);
        AppConfigHelper.setShowingUnifiedInbox(activity, true);
    }

    public void showUnifiedTrash(boolean animate) {
        sideMenu.highlightSystemItem(SideMenu.ItemType.UNIFIED_TRASH);
        UnifiedInboxFragment fragment = UnifiedInboxFragment.newUnifiedInboxInstance(MailFolderConst.WEMAIL_TRASH, false, false);
        activity.changeFragment(fragment, animate);
        AppConfigHelper.setShowingUnifiedInbox(activity, true);
    }

    /**
     * Uses its own UnifiedDraftFragment rather than UnifiedInboxFragment, but still sets the
     * unified flag like the other unified views.
     */
    public void showUnifiedDraft(boolean animate) {
        sideMenu.highlightSystemItem(SideMenu.ItemType.UNIFIED_DRAFT);
        UnifiedDraftFragment fragment = UnifiedDraftFragment.newInstance();
        activity.changeFragment(fragment, animate);
        AppConfigHelper.setShowingUnifiedInbox(activity, true);
    }

    /**
     * The given email goes straight to the fragment; the stored unified flag is not touched.
     */
    public void showAccountDraft(String accountEmail, boolean animate) {
        sideMenu.highlightSystemItem(SideMenu.ItemType.DRAFT);
        AccountDraftFragment fragment = AccountDraftFragment.newInstance(accountEmail);
        activity.changeFragment(fragment, animate);
    }

    /**
     * Always passes true to the activity's goToSettings.
     */
    public void goToSettings() {
        activity.goToSettings(true);
    }

    /**
     * Installs the inbox through setCurrentFragment instead of changeFragment, with no menu
     * highlight and no change to the stored unified flag.
     */
    public void showDefaultInbox() {
        MainFragment fragment = MainFragment.newInstance(null, MailFolderConst.WEMAIL_INBOX);
        activity.setCurrentFragment(fragment);
    }

    /**
     * Rebuilds whichever inbox the stored flag says was last shown, via setCurrentFragment.
     * animate reaches only the unified branch, as the argument to newUnifiedInboxInstance.
     */
    public void resumeInbox(boolean animate) {
        MainFragment fragment = null;
        if (AppConfigHelper.isShowingUnifiedInbox(activity)) {
            sideMenu.highlightSystemItem(SideMenu.ItemType.UNIFIED_INBOX);
            fragment = MainFragment.newUnifiedInboxInstance(animate);
        } else {
            sideMenu.highlightSystemItem(SideMenu.ItemType.INBOX);
            fragment = MainFragment.newInstance(null, MailFolderConst.WEMAIL_INBOX);
        }

        activity.setCurrentFragment(fragment);
    }

    /**
     * Tests the folder constants in order and returns the first match. ALL_MAIL and SPAM ignore
     * unified, and an unmatched name gives CUSTOM_FOLDER, or UNIFIED_INBOX when unified is true.
     * Example: (WEMAIL_TRASH, true) yields UNIFIED_TRASH, and ("Work", false) yields
     * CUSTOM_FOLDER. folder must not be null, because equals is called on it.
     */
    public static SideMenu.ItemType itemTypeForFolder(String folder, boolean unified) {
        return folder.equals(MailFolderConst.WEMAIL_INBOX)
                ? unified
                ? SideMenu.ItemType.UNIFIED_INBOX
                : SideMenu.ItemType.INBOX
                : folder.equals(MailFolderConst.WEMAIL_SOCIAL_PROMOTION)
                ? unified
                ? SideMenu.ItemType.UNIFIED_SOCIAL_PROMOTION
                : SideMenu.ItemType.SOCIAL_PROMOTION
                : folder.equals(MailFolderConst.WEMAIL_SENT)
                ? unified
                ? SideMenu.ItemType.UNIFIED_SENT
                : SideMenu.ItemType.SENT
                : folder.equals(MailFolderConst.WEMAIL_ALL_MAIL)
                ? SideMenu.ItemType.ALL_MAIL
                : folder.equals(MailFolderConst.WEMAIL_ARCHIVE)
                ? unified ? SideMenu.ItemType.UNIFIED_ARCHIVE : SideMenu.ItemType.ARCHIVE
                : folder.equals(MailFolderConst.WEMAIL_TRASH)
                ? unified
                ? SideMenu.ItemType.UNIFIED_TRASH
                : SideMenu.ItemType.TRASH
                : folder.equals(MailFolderConst.WEMAIL_SPAM)
                ? SideMenu.ItemType.SPAM
                : folder.equals(MailFolderConst.WEMAIL_DRAFT)
                ? unified
                ? SideMenu.ItemType.UNIFIED_DRAFT
                : SideMenu.ItemType.DRAFT
                : unified ? SideMenu.ItemType.UNIFIED_INBOX : SideMenu.ItemType.CUSTOM_FOLDER;
    }

}
