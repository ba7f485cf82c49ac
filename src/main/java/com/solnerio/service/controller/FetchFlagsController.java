/*
 * Brings local seen, flagged and Gmail label state in line with the server for chosen messages. It
 * keeps only in-sync messages whose flagged state is not yet initialized and asks the IMAP client
 * for the flags of their UIDs in the folder used for syncing. The listener writes any changes
 * inside one database transaction, then updates per-thread cached values and regroups threads
 * whose labels changed. Each outcome, whether info arrived, none came back, or an error occurred,
 * ends with a flags-fetched intent for the given thread. That intent says whether anything
 * changed.
 */
package com.solnerio.service.controller;

import android.content.Context;
import android.database.SQLException;

import javax.mail.MessagingException;
import com.solnerio.CrashReport;
import com.solnerio.customize.gmail.GmailExtraInfo;
import com.solnerio.database.DataSource;
import com.solnerio.exception.CannotConnectToIMAPHostException;
import com.solnerio.helper.GroupingHelper;
import com.solnerio.helper.MessageHelper;
import com.solnerio.mail.IMAPClient;
import com.solnerio.model.Account;
import com.solnerio.model.MailExtraInfo;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.service.listener.OnFetchMailInfoFinishListener;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.LogUtil;
import com.solnerio.util.MailFolderHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public class FetchFlagsController extends MailServiceComponent {
    public FetchFlagsController(Context context, DataSource ds) {
        super(context, ds);
    }

    /**
     * tid only tags the completion intent; with onlyFlaggedFlag set only the flagged state is
     * compared, otherwise seen state and Gmail labels are too.
     */
    public void fetchFlags(IMAPClient client, final Account a, final String f, final long tid, ArrayList<Long> msgIds, final boolean onlyFlaggedFlag) {
        final DataSource dataSource = getDS();
        final Context context = getContext();

        final HashMap<Long, SolnerioMessage> msgMap = new HashMap<>();
        SolnerioMessage message;
        if (msgIds != null) {
            for (Long id : msgIds) {
                message = dataSource.getMessageByMessageId(id);
                // Messages are keyed by UID, so the server reply can be matched back to local
                // rows.
                if (message != null && message.isInSync() && !message.isFlaggedFlagInitialized()) {
                    msgMap.put(message.getUid(), message);
                }
            }
        }

        if (msgMap.size() == 0) return;

        // The folder argument is mapped to the remote folder name used for syncing with this
        // provider and account.
        final String remoteFolder = MailFolderHelper.getRemoteFolderForSyncing(context, a.getProvider(), a.getEmail(), f);
        Collection<SolnerioMessage> msgs = msgMap.values();
        final ArrayList<Long> uidList = getUidsFromMsgs(msgs);
        // The UIDs are copied into a primitive array in the order the map's values were iterated,
        // because the client call takes long[].
        final long[] uids = new long[uidList.size()];
        for (int i = 0; i < uidList.size(); i++) {
            uids[i] = uidList.get(i);
        }

        // Shared by the callbacks and cleared at the start of each, so a reply never mixes with an
        // earlier one.
        final HashMap<Long, MailExtraInfo> infoMap = new HashMap<Long, MailExtraInfo>();
        OnFetchMailInfoFinishListener onOnFetchMailInfoFinishListener = new OnFetchMailInfoFinishListener() {
            @Override
            public void onInfoFetched(Object[] infoObjs) {
                DebugLogger.d("amount:" + infoObjs.length + "|a:" + a.getEmail() + "|f:" + remoteFolder + "|u:" + Arrays.toString(uids));
                boolean changed = false;
                // All row updates for one reply commit together; on an SQLException
                // setTransactionSuccessful is skipped, endTransaction rolls the work back, and the
                // intent reports no change.
                dataSource.getDbHelper().getWritableDatabase().beginTransactionNonExclusive();
                try {
                    infoMap.clear();
                    // The reply objects are expected to be MailExtraInfo instances keyed by their
                    // uid.
                    MailExtraInfo[] mailExtraInfos = (MailExtraInfo[]) infoObjs;
                    for (MailExtraInfo info : mailExtraInfos) {
                        infoMap.put(info.uid, info);
                    }

                    changed = updateMessages(a.getEmail(), msgMap.values(), infoMap, onlyFlaggedFlag);
                    dataSource.getDbHelper().getWritableDatabase().setTransactionSuccessful();
                } catch (SQLException e) {
                    CrashReport.logHandledException(e);
                    LogUtil.printStackTrace(e);
                    changed = false;
                } finally {
                    dataSource.getDbHelper().getWritableDatabase().endTransaction();
                }
                // Sent after the transaction has ended, whether it committed or rolled back.
                sendSyncMailFlagsCompleteIntent(a, tid, onlyFlaggedFlag, changed);
            }

            @Override
            public void onNoInfoFetched() {
                DebugLogger.d("a:" + a.getEmail() + "|f:" + remoteFolder + "|u:" + Arrays.toString(uids));
                infoMap.clear();
                sendSyncMailFlagsCompleteIntent(a, tid, onlyFlaggedFlag, false);
            }

            @Override
            public void onError(Exception e) {
                DebugLogger.e("_syncIMAPFolder.onError a:" + a.getEmail() + "|f:" + remoteFolder + "|u:" + Arrays.toString(uids));
                infoMap.clear();
                LogUtil.printStackTrace(e);
                sendSyncMailFlagsCompleteIntent(a, tid, onlyFlaggedFlag, false);
            }
        };
        try {
            DebugLogger.d("request flagged flag from mail server!!!");
            DebugLogger.d("a:" + a.getEmail() + "|f:" + remoteFolder + "|u:" + Arrays.toString(uids));
            // A failure to reach the server or a messaging error still sends a completion intent
            // with updated set to false, so receivers waiting on this thread are answered.
            client.fetchMailFlag(a, remoteFolder, false, uids, onOnFetchMailInfoFinishListener);
        } catch (MessagingException e) {
            CrashReport.logHandledException(e);
            LogUtil.printStackTrace(e);
            sendSyncMailFlagsCompleteIntent(a, tid, onlyFlaggedFlag, false);
        } catch (CannotConnectToIMAPHostException e1) {
            LogUtil.printStackTrace(e1);
            sendSyncMailFlagsCompleteIntent(a, tid, onlyFlaggedFlag, false);
        }
    }

    private ArrayList<Long> getUidsFromMsgs(Collection<SolnerioMessage> msgs) {
        ArrayList<Long> uids = new ArrayList<Long>();
        for (SolnerioMessage message : msgs) {
            uids.add(message.getUid());
        }
        return uids;
    }

    // Return true if updated
    private boolean updateMessages(String a,
                                   Collection<SolnerioMessage> msgs,
                                   HashMap<Long, MailExtraInfo> infoMap,
                                   boolean onlyFlaggedFlag) {
        DebugLogger.d("update DB for flagged flag initialized!!!");
        DebugLogger.d("a:" + a + "|msgs count:" + msgs.size());
        HashSet<Long> threadsNeedGroupUpdate = new HashSet<Long>();
        HashSet<Long> gids = new HashSet<Long>();
        HashSet<Long> tidsNeedAddUpdate = new HashSet<Long>();
        DataSource ds = getDS();
        GmailExtraInfo localGmailExtraInfo = null;
        GmailExtraInfo remoteGmailExtraInfo = null;
        MailExtraInfo info = null;
        boolean updated = false;
        for (SolnerioMessage msg : msgs) {
            info = infoMap.get(msg.getUid());
            // A message the server did not return is only logged; no local row is changed for it.
            if (info == null) {
                DebugLogger.d("a:" + a + "|u:" + msg.getUid() + "|deleteMsg");
            } else {
                if (!onlyFlaggedFlag) {
                    boolean remoteSeen = info.isSeen();
                    if (msg.isSeen() != remoteSeen) {
                        DebugLogger.d("a:" + a + "|u:" + msg.getUid() + "|update seen:" + remoteSeen);
                        ds.updateMessageSeenStatus(msg.getId(), msg.getThreadId(), remoteSeen);
                        tidsNeedAddUpdate.add(msg.getThreadId());
                        updated = true;
                    }
                }

                boolean remoteFlagged = info.isFlagged();
                // Flagged state is written when it has not been initialized yet, even if the
                // values already match, or when local and remote values differ.
                if (!msg.isFlaggedFlagInitialized() ||
                        msg.isImportant() != remoteFlagged) {
                    DebugLogger.d("a:" + a + "|u:" + msg.getUid() + "|update flagged:" + remoteFlagged);
                    ds.updateMessageImportantStatus(msg.getId(), msg.getThreadId(), remoteFlagged);
                    tidsNeedAddUpdate.add(msg.getThreadId());
                    updated = true;
                }

                if (!onlyFlaggedFlag) {
                    if (info instanceof GmailExtraInfo) {
                        remoteGmailExtraInfo = (GmailExtraInfo) info;
                        localGmailExtraInfo = msg.getGmailExtraInfo();
                        // Arrays.equals compares labels element by element and in order, so the
                        // same labels in a different order also count as a change.
                        if (!Arrays.equals(localGmailExtraInfo.labels, remoteGmailExtraInfo.labels)) {
                            DebugLogger.d("a:" + a + "|u:" + remoteGmailExtraInfo.uid + "|local labels:" + Arrays.toString(localGmailExtraInfo.labels) + "|update labels:" + Arrays.toString(remoteGmailExtraInfo.labels));
                            MessageHelper.updateMessage(a, ds, msg, remoteGmailExtraInfo);

                            threadsNeedGroupUpdate.add(msg.getThreadId());
                            updated = true;
                        }
                    }
                }
            }
        }

        // Add onlyFlaggedFlag cache
        for (long tid : tidsNeedAddUpdate) {
            // Each thread touched by a seen or flagged change gets its cached value updated once,
            // with the value chosen by onlyFlaggedFlag.
            ds.updateThreadCachedValue(
                    tid,
                    false,
                    onlyFlaggedFlag ?
                            4096
                            : 4097);
        }
        // A single group-change notification covers all the thread updates above.
        if (!tidsNeedAddUpdate.isEmpty()) {
            ds.notifyGroupChange();
        }

        // Only Gmail messages have labels
        long gid;
        // The gids set removes duplicate groups: two changed threads in the same group lead to one
        // updateGroup call for it.
        for (long tid : threadsNeedGroupUpdate) {
            DebugLogger.d("a:" + a + "|t:" + tid + " updating affected thread");
            gid = ds.findGroupIdByThreadId(tid);
            gids.add(gid);
            GroupingHelper.updateThread(ds, a, tid);
        }
        for (long g : gids) {
            DebugLogger.d("a:" + a + "|g:" + g + " updating affected group");
            GroupingHelper.updateGroup(ds, a, g);
        }
        return updated;
    }

    private void sendMailDeletedIntent(long gid, long tid, long mid) {

    }

    private void sendSyncMailFlagsCompleteIntent(Account a, long threadId, boolean onlyFlaggedFlag, boolean updated) {
        getResultIntentHelper().sendMailFlagsFetchedIntent(threadId, onlyFlaggedFlag, updated);
    }
}
