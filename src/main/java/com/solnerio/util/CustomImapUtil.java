/*
 * Maps app folder names to the inbox, sent and trash folders configured for a custom IMAP account,
 * all read from AppConfigHelper. matchFolder guesses a server folder for a keyword from folder
 * names and attributes. getFolderMapping translates a single folder name. getSyncFoldersMapping
 * expands a folder into the list of server folders to sync, using a CustomImapFolderMapping
 * snapshot of the three settings.
 */
package com.solnerio.util;

import android.content.Context;
import android.text.TextUtils;

import com.solnerio.constant.MailFolderConst;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.model.MailFolder;

import java.util.ArrayList;

public class CustomImapUtil {
    private static final String TAG = "CustomImapUtil";

    /**
     * A folder counts as configured when its stored name is neither null nor empty; hasSent and
     * hasTrash follow the same rule.
     */
    public static boolean hasInbox(Context ctx, String accountEmail){
        return !TextUtils.isEmpty(AppConfigHelper.getCustomImapInboxFolder(ctx, accountEmail));
    }

    public static boolean hasSent(Context ctx, String accountEmail){
        return !TextUtils.isEmpty(AppConfigHelper.getCustomImapSentFolder(ctx, accountEmail));
    }

    public static boolean hasTrash(Context ctx, String accountEmail){
        return !TextUtils.isEmpty(AppConfigHelper.getCustomImapTrashFolder(ctx,accountEmail));
    }


    /**
     * Returns the name of the folder whose lower-cased name equals the keyword; otherwise
     * the last folder whose name contains it, or the first one with a matching attribute.
     */
    public static String matchFolder( ArrayList<MailFolder> folders, String keyword){
       String name , result = null;
       for(MailFolder folder : folders){
            name = folder.getName();
            if(!TextUtils.isEmpty(name)){
                // Only the name is lower-cased, so a keyword containing capitals never matches by
                // name.
                name = name.toLowerCase();
                if(name.equals(keyword)){
                    return folder.getName();
                }else if(name.contains(keyword)){
                    // A name containing the keyword overwrites any earlier candidate and skips the
                    // attribute check, so later partial name matches win. E.g. for "sent", ["Sent
                    // Items", "Old Sent"] yields "Old Sent", while ["Sent Items", "Sent"] returns
                    // "Sent" at once.
                    result = folder.getName();
                    continue;
                }
            }

            // Attributes are consulted only while no candidate exists, so the first attribute
            // match holds unless a later name match replaces it; folders with an empty name come
            // straight here.
            for (String attribute : folder.getAttributes()) {
                if(!TextUtils.isEmpty(result))
                    break;
                attribute = attribute.toLowerCase();
                if(attribute.contains(keyword)){
                    result = folder.getName();
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns the server folders to sync for the given folder.
     */
    public static ArrayList<String> getSyncFoldersMapping(Context ctx, String account, final String folderName){
        ArrayList<String> folders = new ArrayList<String>();

        //get mapping
        CustomImapFolderMapping mapping = getFolderMappingObj(ctx,account);
        // All-mail, inbox and sent views sync the mapped inbox, which is always added, then the
        // sent folder when one is configured.
        if(folderName.equals(MailFolderConst.WEMAIL_ALL_MAIL)||folderName.equals(MailFolderConst.WEMAIL_INBOX)||folderName.equals(MailFolderConst.WEMAIL_SENT)){
            folders.add(mapping.inbox);
            if(mapping.hasSent())
                folders.add(mapping.sent);
        }else if(folderName.equals(MailFolderConst.WEMAIL_TRASH)||folderName.equals(MailFolderConst.WEMAIL_ARCHIVE)){
            // Trash and archive sync only the mapped trash, so with no trash set the list is
            // empty.
            if(mapping.hasTrash())
                folders.add(mapping.trash);
        }else{
            // Any other folder syncs itself plus the inbox and, when configured, sent, giving two
            // or three entries.
            folders.add(folderName);
            folders.add(mapping.inbox);
            if(mapping.hasSent())
                folders.add(mapping.sent);
        }


        return folders;

    }
    
    public static String getFolderMapping(Context ctx, String account, String folderName)
    {
    	if(TextUtils.equals(folderName, MailFolderConst.WEMAIL_INBOX)){
    		return AppConfigHelper.getCustomImapInboxFolder(ctx, account);
    	}
    	else if(TextUtils.equals(folderName, MailFolderConst.WEMAIL_SENT)){
    		return AppConfigHelper.getCustomImapSentFolder(ctx,account);
    	}
    	else if(TextUtils.equals(folderName,MailFolderConst.WEMAIL_TRASH)){
    		return AppConfigHelper.getCustomImapTrashFolder(ctx,account);
    	}
    	// Names other than inbox, sent and trash, archive included, pass through unchanged.
    	return folderName;
    }

    public static CustomImapFolderMapping getFolderMappingObj(Context ctx, String account){
        String inbox = AppConfigHelper.getCustomImapInboxFolder(ctx, account);
        String sent = AppConfigHelper.getCustomImapSentFolder(ctx, account);
        String trash = AppConfigHelper.getCustomImapTrashFolder(ctx, account);
        return new CustomImapFolderMapping(inbox,sent,trash);
    }

    public static class CustomImapFolderMapping{
        public String inbox,sent,trash;

        public CustomImapFolderMapping(String inbox, String sent, String trash){
            this.inbox = inbox;
            this.sent = sent;
            this.trash = trash;
        }

        /**
         * Null-safe exact comparison against the three mapped names.
         */
        public boolean contains(String folder){
            return TextUtils.equals(folder,inbox)||
                    TextUtils.equals(folder,sent)||
                    TextUtils.equals(folder,trash);
        }

        public boolean hasTrash(){
            return !TextUtils.isEmpty(trash);
        }

        public boolean hasSent(){
            return !TextUtils.isEmpty(sent);
        }
    }
}
