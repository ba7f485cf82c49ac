/*
 * Maps between the app's localized local folder names and each mail provider's remote IMAP folder
 * names or Gmail attribute labels, with the provider chosen by an integer code: 0 Gmail, 1 Yahoo,
 * 2 Outlook, 3 AOL. The WEMAIL_* names are loaded through SolnerioApplication.getInstance() during
 * class initialization, so touching any member of this class triggers those resource lookups, and
 * the values stay fixed for the life of the process even if the locale changes later. The getters
 * compare a local name against those strings with exact, case-sensitive equals and, when no rule
 * matches, return the name unchanged or a fixed default.
 */
package com.solnerio.constant;

import android.text.TextUtils;

import com.solnerio.SolnerioApplication;
import com.solnerio.util.DebugLogger;
import com.wemail.R;

import java.util.ArrayList;
import java.util.Arrays;

public class MailFolderConst {

    private static final String TAG = "MailFolderConst";

    /**
     * Gmail special-use attributes as IMAP reports them, each starting with a backslash, which is
     * the form isFolderAttribute recognizes.
     */
    public static final String GMAIL_INBOX_LABEL = "\\Inbox";
    public static final String GMAIL_DRAFT_LABEL = "\\Draft";
    public static final String GMAIL_TRASH_LABEL = "\\Trash";
    public static final String GMAIL_SPAM_LABEL = "\\Spam";
    public static final String GMAIL_ALL_LABEL = "\\AllMail";
    public static final String GMAIL_SENT_LABEL = "\\Sent";

    public static final String YAHOO_INBOX = "Inbox";
    public static final String YAHOO_DRAFT = "Draft";
    public static final String YAHOO_SENT = "Sent";
    public static final String YAHOO_SPAM = "Bulk Mail";
    public static final String YAHOO_TRASH = "Trash";

    public static final String OUTLOOK_INBOX = "Inbox";
    public static final String OUTLOOK_DRAFT = "Drafts";
    public static final String OUTLOOK_SENT = "Sent";
    public static final String OUTLOOK_TRASH = "Deleted";

    public static final String AOL_INBOX = "INBOX";
    public static final String AOL_DRAFT = "Drafts";
    public static final String AOL_SENT = "Sent";
    public static final String AOL_TRASH = "Trash";

    /**
     * Plain IMAP inbox name, distinct from the \Inbox attribute above; isSystemFolder matches it
     * ignoring case.
     */
    public static final String GMAIL_INBOX = "INBOX";

    /**
     * isSystemFolder checks this array only with contains, so element order does not matter.
     */
    public static final String[] GMAIL_DEFAULT_FOLDERS = {GMAIL_ALL_LABEL,
            GMAIL_DRAFT_LABEL,
            GMAIL_INBOX_LABEL,
            GMAIL_SENT_LABEL,
            GMAIL_TRASH_LABEL,
            GMAIL_SPAM_LABEL};
    /**
     * YAHOO_SPAM is not in this array, so isSystemFolder returns false for Bulk Mail.
     */
    public static final String[] YAHOO_DEFAULT_FOLDERS = {YAHOO_INBOX,
            YAHOO_SENT,
            YAHOO_TRASH,
            YAHOO_DRAFT};
    public static final String[] OUTLOOK_DEFAULT_FOLDERS = {OUTLOOK_INBOX,
            OUTLOOK_SENT,
            OUTLOOK_TRASH,
            OUTLOOK_DRAFT};

    public static final String[] AOL_DEFAULT_FOLDERS = {AOL_INBOX,
            AOL_SENT,
            AOL_TRASH,
            AOL_DRAFT};

    // localized local folder names
    public static final String WEMAIL_INBOX = SolnerioApplication.getInstance().getString(R.string.inbox);
    /**
     * Like WEMAIL_INBOX above, each name is read once when the class initializes; every mapping
     * below compares against these texts with equals, so if two resources resolved to the same
     * text, the earlier branch in each chain would win.
     */
    public static final String WEMAIL_SOCIAL_PROMOTION = SolnerioApplication.getInstance().getString(R.string.social_promotion);
    public static final String WEMAIL_SENT = SolnerioApplication.getInstance().getString(R.string.sent);
    public static final String WEMAIL_ALL_MAIL = SolnerioApplication.getInstance().getString(R.string.all_mail);
    public static final String WEMAIL_ARCHIVE = SolnerioApplication.getInstance().getString(R.string.archive);
    public static final String WEMAIL_TRASH = SolnerioApplication.getInstance().getString(R.string.trash);
    public static final String WEMAIL_DRAFT = SolnerioApplication.getInstance().getString(R.string.draft);
    public static final String WEMAIL_SPAM = SolnerioApplication.getInstance().getString(R.string.spam);

    // provider codes: 0 = Gmail, 1 = Yahoo, 2 = Outlook, 3 = AOL
    public static boolean isSystemFolder(int providerCode, String folder) {
        // Starts false, so a provider code that matches no case yields false.
        boolean isSystemFolder = false;
        switch (providerCode) {
            case 0:
                // Gmail also accepts any name prefixed [Gmail] or [GoogleMail] and INBOX in any
                // case, e.g. [Gmail]/Starred and inbox are both true; this branch calls
                // startsWith, so a null folder throws NullPointerException here, whereas the
                // contains checks for codes 1 to 3 return false for null.
                isSystemFolder = folder.startsWith("[Gmail]") || folder.startsWith("[GoogleMail]") || folder.equalsIgnoreCase(GMAIL_INBOX) || Arrays.asList(GMAIL_DEFAULT_FOLDERS).contains(folder);
                break;
            case 1:
                // Yahoo, Outlook and AOL need an exact, case-sensitive match, e.g. Inbox is a
                // Yahoo system folder but INBOX is not.
                isSystemFolder = Arrays.asList(YAHOO_DEFAULT_FOLDERS).contains(folder);
                break;
            case 2:
                isSystemFolder = Arrays.asList(OUTLOOK_DEFAULT_FOLDERS).contains(folder);
                break;
            case 3:
                isSystemFolder = Arrays.asList(AOL_DEFAULT_FOLDERS).contains(folder);
                break;
        }

        return isSystemFolder;
    }

    public static boolean isFolderAttribute(String folderName) {
        // Null or empty gives false; otherwise true only when the name starts with a backslash,
        // e.g. \Trash is true and Trash is false.
        return TextUtils.isEmpty(folderName) ? false : folderName.startsWith("\\");
    }

    public static boolean isLabel(int providerCode, String folderName) {
        // Logs the provider code and folder name on every call.
        DebugLogger.d("provider:" + providerCode + "|folder:" + folderName);
        // Only Gmail (code 0) can yield true; every other code returns false.
        boolean isLabel = false;
        switch (providerCode) {
            case 0:
                // A Gmail name is a label when it equals none of these seven localized built-in
                // names; WEMAIL_DRAFT is not among them, so it yields true, and a null name throws
                // NullPointerException.
                isLabel = !(folderName.equals(WEMAIL_ALL_MAIL) || folderName.equals(WEMAIL_ARCHIVE) || folderName.equals(WEMAIL_INBOX) || folderName.equals(WEMAIL_SENT) || folderName.equals(WEMAIL_TRASH) || folderName.equals(WEMAIL_SOCIAL_PROMOTION) || folderName.equals(WEMAIL_SPAM));
                break;
        }
        return isLabel;
    }

    public static String getGmailRemoteFolderAttributeMapping(String folderName) {
        // Only trash and spam get their own attribute: null, all-mail, inbox, sent,
        // social-promotion, archive and any other name end at GMAIL_ALL_LABEL, e.g. WEMAIL_TRASH
        // gives \Trash while a custom label gives \AllMail.
        if (folderName != null && !folderName.equals(WEMAIL_ALL_MAIL) && !folderName.equals(WEMAIL_INBOX)
                && !folderName.equals(WEMAIL_SENT) && !folderName.equals(WEMAIL_SOCIAL_PROMOTION)) {
            if (folderName.equals(WEMAIL_TRASH)) {
                return GMAIL_TRASH_LABEL;
            } else if (folderName.equals(WEMAIL_SPAM)) {
                return GMAIL_SPAM_LABEL;
            } else if (folderName.equals(WEMAIL_ARCHIVE)) {
                return GMAIL_ALL_LABEL;
            } else {
                return GMAIL_ALL_LABEL;
            }
        } else {
            return GMAIL_ALL_LABEL;
        }
    }

    /**
     * Returns a fresh list of one or two remote folders to sync for a local folder. Gmail
     * delegates to the attribute mapping, and unknown codes or unmatched names pass through
     * unchanged. For codes 1 to 3 a null name throws NullPointerException on the first equals
     * call.
     */
    public static ArrayList<String> getProviderSyncFoldersMapping(int providerCode, String local_folder_name) {
        ArrayList<String> remoteFolderNames = new ArrayList<String>();
        switch (providerCode) {
            case 0:
                remoteFolderNames.add(getGmailRemoteFolderAttributeMapping(local_folder_name));
                break;
            case 1:
                // Yahoo expands inbox-like views and sent into both folders, e.g. WEMAIL_SENT
                // gives [Inbox, Sent].
                if (local_folder_name.equals(WEMAIL_ALL_MAIL) || local_folder_name.equals(WEMAIL_INBOX) || local_folder_name.equals(WEMAIL_SENT) || local_folder_name.equals(WEMAIL_SOCIAL_PROMOTION)) {
                    remoteFolderNames.add("Inbox");
                    remoteFolderNames.add("Sent");
                } else if (local_folder_name.equals(WEMAIL_TRASH) || local_folder_name.equals(WEMAIL_ARCHIVE)) {
                    remoteFolderNames.add("Trash");
                } else if (local_folder_name.equals(WEMAIL_SPAM)) {
                    // Same text as YAHOO_SPAM.
                    remoteFolderNames.add("Bulk Mail");
                } else {
                    remoteFolderNames.add(local_folder_name);
                }
                break;
            // Outlook keeps Sent apart from the inbox-like views and has no spam rule, so
            // WEMAIL_SPAM passes through as its localized text.
            case 2:
                if (local_folder_name.equals(WEMAIL_ALL_MAIL) || local_folder_name.equals(WEMAIL_INBOX) || local_folder_name.equals(WEMAIL_SOCIAL_PROMOTION)) {
                    remoteFolderNames.add("Inbox");
                } else if (local_folder_name.equals(WEMAIL_SENT)) {
                    remoteFolderNames.add("Sent");
                } else if (local_folder_name.equals(WEMAIL_TRASH) || local_folder_name.equals(WEMAIL_ARCHIVE)) {
                    remoteFolderNames.add("Deleted");
                } else {
                    remoteFolderNames.add(local_folder_name);
                }
                break;
            case 3:
                // As with Yahoo, inbox-like views and sent give [INBOX, Sent]; spam has no rule
                // and passes through.
                if (local_folder_name.equals(WEMAIL_ALL_MAIL) || local_folder_name.equals(WEMAIL_INBOX) || local_folder_name.equals(WEMAIL_SENT) || local_folder_name.equals(WEMAIL_SOCIAL_PROMOTION)) {
                    remoteFolderNames.add("INBOX");
                    remoteFolderNames.add("Sent");
                } else if (local_folder_name.equals(WEMAIL_SENT)) {
                    remoteFolderNames.add("INBOX");
                    remoteFolderNames.add("Sent");
                } else if (local_folder_name.equals(WEMAIL_TRASH) || local_folder_name.equals(WEMAIL_ARCHIVE)) {
                    remoteFolderNames.add("Trash");
                } else {
                    remoteFolderNames.add(local_folder_name);
                }
                break;
            default:
                remoteFolderNames.add(local_folder_name);
                break;
        }

        return remoteFolderNames;
    }

    /**
     * Returns the plain IMAP inbox name; Yahoo and Outlook use Inbox, while AOL, Gmail and any
     * unknown code use INBOX.
     */
    public static String getInboxFolderName(int providerCode) {
        String inboxLabel;
        switch (providerCode) {
            case 0:
                inboxLabel = GMAIL_INBOX;
                break;
            case 1:
                inboxLabel = YAHOO_INBOX;
                break;
            case 2:
                inboxLabel = OUTLOOK_INBOX;
                break;
            case 3:
                inboxLabel = AOL_INBOX;
                break;
            default:
                inboxLabel = GMAIL_INBOX;
        }
        return inboxLabel;
    }

    /**
     * Differs from getInboxFolderName only for Gmail, which gets the \Inbox attribute; the default
     * still returns plain INBOX, so an unknown code never gets the attribute form.
     */
    public static String getInboxLabelName(int providerCode) {
        String inboxLabel;
        switch (providerCode) {
            case 0:
                inboxLabel = GMAIL_INBOX_LABEL;
                break;
            case 1:
                inboxLabel = YAHOO_INBOX;
                break;
            case 2:
                inboxLabel = OUTLOOK_INBOX;
                break;
            case 3:
                inboxLabel = AOL_INBOX;
                break;
            default:
                inboxLabel = GMAIL_INBOX;
        }
        return inboxLabel;
    }

    /**
     * Reassigns the parameter and returns it, so unmatched names and unknown codes come back
     * unchanged. Archive maps to Gmail's inbox label but to the trash folder for the other three,
     * e.g. WEMAIL_ARCHIVE gives \Inbox on Gmail and Deleted on Outlook.
     */
    public static String getProviderDefaultFolderMapping(int providerCode, String local_folder_name) {
        switch (providerCode) {
            case 0:
                if (local_folder_name.equals(WEMAIL_INBOX) || local_folder_name.equals(WEMAIL_SOCIAL_PROMOTION)) {
                    local_folder_name = GMAIL_INBOX_LABEL;
                } else if (local_folder_name.equals(WEMAIL_SENT)) {
                    local_folder_name = GMAIL_SENT_LABEL;
                } else if (local_folder_name.equals(WEMAIL_TRASH)) {
                    local_folder_name = GMAIL_TRASH_LABEL;
                } else if (local_folder_name.equals(WEMAIL_SPAM)) {
                    local_folder_name = GMAIL_SPAM_LABEL;
                } else if (local_folder_name.equals(WEMAIL_ALL_MAIL)) {
                    local_folder_name = GMAIL_ALL_LABEL;
                } else if (local_folder_name.equals(WEMAIL_ARCHIVE)) {
                    local_folder_name = GMAIL_INBOX_LABEL;
                }
                break;
            case 1:
                if (local_folder_name.equals(WEMAIL_INBOX) || local_folder_name.equals(WEMAIL_SOCIAL_PROMOTION)) {
                    local_folder_name = YAHOO_INBOX;
                } else if (local_folder_name.equals(WEMAIL_SENT)) {
                    local_folder_name = YAHOO_SENT;
                } else if (local_folder_name.equals(WEMAIL_TRASH)) {
                    local_folder_name = YAHOO_TRASH;
                } else if (local_folder_name.equals(WEMAIL_ARCHIVE)) {
                    local_folder_name = YAHOO_TRASH;
                } else if (local_folder_name.equals(WEMAIL_SPAM)) {
                    local_folder_name = YAHOO_SPAM;
                }
                break;
            case 2:
                if (local_folder_name.equals(WEMAIL_INBOX) || local_folder_name.equals(WEMAIL_SOCIAL_PROMOTION)) {
                    local_folder_name = OUTLOOK_INBOX;
                } else if (local_folder_name.equals(WEMAIL_SENT)) {
                    local_folder_name = OUTLOOK_SENT;
                } else if (local_folder_name.equals(WEMAIL_TRASH)) {
                    local_folder_name = OUTLOOK_TRASH;
                } else if (local_folder_name.equals(WEMAIL_ARCHIVE)) {
                    local_folder_name = OUTLOOK_TRASH;
                }
                break;
            case 3:
                if (local_folder_name.equals(WEMAIL_INBOX) || local_folder_name.equals(WEMAIL_SOCIAL_PROMOTION)) {
                    local_folder_name = AOL_INBOX;
                } else if (local_folder_name.equals(WEMAIL_SENT)) {
                    local_folder_name = AOL_SENT;
                } else if (local_folder_name.equals(WEMAIL_TRASH)) {
                    local_folder_name = AOL_TRASH;
                } else if (local_folder_name.equals(WEMAIL_ARCHIVE)) {
                    local_folder_name = AOL_TRASH;
                }
                break;
        }

        return local_folder_name;
    }

    /**
     * Single-folder counterpart of getProviderSyncFoldersMapping: Gmail uses the same attribute
     * mapping, while Yahoo and AOL map inbox-like views to the inbox alone and sent to Sent alone.
     * Unlike getProviderDefaultFolderMapping, archive here never reaches a Gmail inbox, and no
     * provider maps spam or all-mail except through Gmail's attribute mapping. Unknown codes and
     * unmatched names return unchanged.
     */
    public static String getRemoteFolderForSyncing(int providerCode, String local_folder_name) {
        switch (providerCode) {
            case 0:
                local_folder_name = getGmailRemoteFolderAttributeMapping(local_folder_name);
                break;
            case 1:
                if (local_folder_name.equals(WEMAIL_INBOX) || local_folder_name.equals(WEMAIL_SOCIAL_PROMOTION)) {
                    local_folder_name = "Inbox";
                } else if (local_folder_name.equals(WEMAIL_SENT)) {
                    local_folder_name = "Sent";
                } else if (local_folder_name.equals(WEMAIL_TRASH)) {
                    local_folder_name = "Trash";
                } else if (local_folder_name.equals(WEMAIL_ARCHIVE)) {
                    local_folder_name = "Trash";
                }
                break;
            case 2:
                if (local_folder_name.equals(WEMAIL_INBOX) || local_folder_name.equals(WEMAIL_SOCIAL_PROMOTION)) {
                    local_folder_name = "Inbox";
                } else if (local_folder_name.equals(WEMAIL_SENT)) {
                    local_folder_name = "Sent";
                } else if (local_folder_name.equals(WEMAIL_TRASH)) {
                    local_folder_name = "Deleted";
                } else if (local_folder_name.equals(WEMAIL_ARCHIVE)) {
                    local_folder_name = "Deleted";
                }
                break;
            case 3:
                if (local_folder_name.equals(WEMAIL_INBOX) || local_folder_name.equals(WEMAIL_SOCIAL_PROMOTION)) {
                    local_folder_name = "INBOX";
                } else if (local_folder_name.equals(WEMAIL_SENT)) {
                    local_folder_name = "Sent";
                } else if (local_folder_name.equals(WEMAIL_TRASH)) {
                    local_folder_name = "Trash";
                } else if (local_folder_name.equals(WEMAIL_ARCHIVE)) {
                    local_folder_name = "Trash";
                }
                break;
        }
        return local_folder_name;
    }
}
