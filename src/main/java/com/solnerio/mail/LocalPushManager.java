/*
 * Starts and stops IDLE loops per account through IdleController, tracking which folders each
 * account watches. monitor checks that local push is on and asks asynchronously whether the
 * account supports IDLE. Only in that callback does it record the inbox and start its loop, and
 * remove stops every recorded loop and forgets the account.
 */
package com.solnerio.mail;

import android.content.Context;

import com.solnerio.constant.MailFolderConst;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.LocalPushHelper;
import com.solnerio.model.Account;
import com.solnerio.service.controller.IdleController;
import com.solnerio.util.DebugLogger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * @description launch idle thread when idle is supported
 */
public class LocalPushManager {

    /**
     * Maps an account email to its watched folder names; an entry exists only once a loop has been
     * started, and isMonitoring reads just that.
     */
    private HashMap<String, Set<String>> mAccountFolderMapping;
    private IdleController mIdleController;
    private Context mContext;

    public LocalPushManager(Context context, IdleController idleController) {
        mContext = context;
        mIdleController = idleController;
        mAccountFolderMapping = new HashMap<>();
    }

    public void monitor(final String accountEmail) {
        // isMonitoring stays false until the callback runs, so a second call before then asks
        // IdleController again.
        if (isMonitoring(accountEmail)) return;
        if (!LocalPushHelper.isEnableLocalPush(accountEmail)) {
            DebugLogger.wtf("got push from server, skip monitor: " + accountEmail);
            return;
        }
        final Account account = AccountHelper.getAccount(mContext, accountEmail);
        mIdleController.isSupportIdle(account, new IdleController.IsSupportIdleListener() {
            @Override
            public void onResult(boolean isSupportIdle) {
                if (!isSupportIdle) {
                    DebugLogger.wtf("idle not supported:" + accountEmail);
                    return;
                }
                Set<String> folderSet = mAccountFolderMapping.get(account.getEmail());
                if (folderSet == null) {
                    folderSet = new HashSet<>();
                }
                // Only the provider's inbox folder is watched, and adding it to a set makes a
                // repeated add harmless.
                String inboxFolderName = MailFolderConst.getInboxFolderName(account.getProvider());
                folderSet.add(inboxFolderName);
                mAccountFolderMapping.put(account.getEmail(), folderSet);
                mIdleController.startIdleLoop(account, inboxFolderName);
            }
        });
    }

    public void remove(String accountEmail) {
        Set<String> folders = mAccountFolderMapping.get(accountEmail);
        if (folders != null) {
            for (String folderName : folders) {
                mIdleController.stopIdleLoop(accountEmail, folderName);
            }
        }
        // The entry is removed after stopping, so an account with no entry stops nothing.
        mAccountFolderMapping.remove(accountEmail);
    }

    public void reset(String accountEmail) {
        // Existing loops are stopped first so that monitor's isMonitoring check does not return
        // early.
        remove(accountEmail);
        monitor(accountEmail);
    }

    public boolean isMonitoring(String accountEmail) {
        return mAccountFolderMapping.get(accountEmail) != null;
    }

}
