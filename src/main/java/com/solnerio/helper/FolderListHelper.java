/*
 * Converts folders fetched from an IMAP server into MailFolder records, stores them through
 * DataSource under the account email, and answers folder-list queries from that store.
 * saveFolderList has to run before the getters reflect a new server listing; for custom IMAP
 * accounts it also resolves which server folders serve as inbox, sent and trash and writes those
 * names into the app configuration. The non-system lists filter stored names through
 * MailFolderConst for the account's provider.
 */
package com.solnerio.helper;

import android.content.Context;
import android.text.TextUtils;

import com.sun.mail.imap.IMAPFolder;
import javax.mail.MessagingException;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.database.DataSource;
import com.solnerio.model.Account;
import com.solnerio.model.MailFolder;
import com.solnerio.util.CustomImapUtil;
import com.solnerio.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class FolderListHelper {
	private static final String TAG = "FolderListHelper";
	
	public static void saveFolderList(final Context context, final DataSource ds, final Account account, ArrayList<IMAPFolder> foldersList) 
	{
		ArrayList<MailFolder> convertFolders = convertIMAPFolderList(account, foldersList);
		// The whole converted list goes to the data source in one call, keyed by the account
		// email.
		ds.updateMailFolderList(account.getEmail(), convertFolders);		
		
		// provider 5: custom IMAP
		if( account.getProvider() == 5)
		{
			matchFolderForCustomIMAP(context, account, convertFolders);
		}
	}	
	
	private static ArrayList<MailFolder> convertIMAPFolderList (Account account, ArrayList<IMAPFolder> foldersList)
	{
		ArrayList<MailFolder> convertFolders = new ArrayList<MailFolder>(foldersList.size());
		MailFolder f;
		
		for(IMAPFolder folder : foldersList)
		{
			// A folder whose name, attributes or UID validity cannot be read throws
			// MessagingException and is left out, so the result can be shorter than the input.
			try {
				f = new MailFolder( folder.getFullName(), account.getEmail(), folder.getAttributes(), folder.getUIDValidity());
				convertFolders.add(f);
				LogUtil.d(TAG, "- " + folder.getFullName());
			} catch (MessagingException e) {
			}					
		}
		
		return convertFolders;
	}
	
	/**
	 * update app config to match the solnerio folder name with the mail folder name
	 */
	private static void matchFolderForCustomIMAP(final Context context, final Account account, ArrayList<MailFolder> convertFolders)
	{
		String inboxFolderName = CustomImapUtil.matchFolder(convertFolders, "inbox");
		String sentFolderName = CustomImapUtil.matchFolder(convertFolders, "sent");
		String trashFolderName = CustomImapUtil.matchFolder(convertFolders, "trash");
		String trashFolderName2 = CustomImapUtil.matchFolder(convertFolders, "deleted messages");
		// An empty or null "trash" match falls back to the "deleted messages" match, which then
		// becomes the stored trash folder.
		if(!TextUtils.isEmpty(trashFolderName))
		{
			
		}
		else
			trashFolderName = trashFolderName2; //maybe null
		
		String accountId = account.getEmail();
		// All three names are stored with the account email as id, and null names for unmatched
		// roles are passed on as they are.
		AppConfigHelper.setCustomImapInboxFolder(context, accountId, inboxFolderName);
		AppConfigHelper.setCustomImapSentFolder(context, accountId, sentFolderName);
		AppConfigHelper.setCustomImapTrashFolder(context, accountId, trashFolderName);	
	}
	
	public static ArrayList<String> getFolderList(DataSource ds, String accountEmail) 
	{			
		return ds.getFolderList(accountEmail);				
	}
	
	public static ArrayList<String> getNonSystemFolderList(DataSource ds, String accountEmail, int provider) 
	{		
		ArrayList<String> allFolders = getFolderList(ds, accountEmail);
		
		// Keeps the stored order and drops each name MailFolderConst classifies as a system folder
		// for this provider.
		ArrayList<String> nonSystemFolders = new ArrayList<String>(allFolders.size());
		
 		for(String folder : allFolders)
		{
			if (!MailFolderConst.isSystemFolder(provider, folder))
			{
				nonSystemFolders.add(folder);
			}
		}
		
		return nonSystemFolders;		
	}
	
	public static ArrayList<String> getNonSystemFolderList(DataSource ds, Account account) 
	{	
		return getNonSystemFolderList(ds, account.getEmail(), account.getProvider());
	}
	
	public static boolean isAllMailExist(DataSource ds, Account account)
	{
		// only provider 0 (Gmail) needs the lookup
		if(account.getProvider() != 0)
			return true;
		else
			return ds.isAllMailExist(account.getEmail());
	}
	
	public static HashMap<String, ArrayList<String>> getNonSystemFolderList(DataSource ds, ArrayList<Account> accounts, HashMap<String, ArrayList<String>> map)
	{	
		// Delegates straight to DataSource.getFolderList with the accounts and the caller's map;
		// no filtering happens in this method.
		return ds.getFolderList(accounts, map);
	}
}
