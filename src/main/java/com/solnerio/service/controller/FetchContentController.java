/*
 * Downloads full message bodies for a list of local message ids. Ids are turned into stored
 * messages and filtered, and the qualifying ones are grouped by remote folder. One content request
 * per folder is sent to the IMAP client. Its callbacks either store the fetched content and
 * broadcast the update with a timing report, or delete the local copy when the server has no
 * content, or broadcast an error. A timer key is built per message when the request is queued and
 * rebuilt from the same fields on success to measure the duration.
 */
package com.solnerio.service.controller;

import android.content.Context;

import javax.mail.AuthenticationFailedException;
import com.solnerio.AccountLogReport;
import com.solnerio.analytics.GATrackerManager;
import com.solnerio.database.DataSource;
import com.solnerio.helper.GroupingHelper;
import com.solnerio.helper.MessageHelper;
import com.solnerio.listener.OnContentFetchedListener;
import com.solnerio.mail.IMAPClient;
import com.solnerio.model.Account;
import com.solnerio.model.PartResult;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.LogUtil;
import com.solnerio.util.TimeEvent;
import com.solnerio.util.TimerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class FetchContentController extends MailServiceComponent {
    public FetchContentController(Context context, DataSource ds) {
        super(context, ds);
    }

    /**
     * Runs nothing when msgIds is null or no message qualifies; otherwise issues one fetch per
     * distinct remote folder.
     */
    public void fetchContent(IMAPClient client, final Account a, ArrayList<Long> msgIds) {
        final DataSource dataSource = getDS();
        final Context context = getContext();

        final HashMap<Long, SolnerioMessage> msgMap = new HashMap<>();
        final HashMap<String, List<SolnerioMessage>> folderMsgsMap = new HashMap<>();
        SolnerioMessage message;
        if (msgIds != null) {
            for (Long id : msgIds) {
                message = dataSource.getMessageByMessageId(id);
                // Only messages that exist, are in sync or unassigned, and are not yet fully
                // fetched are requested; others are skipped silently.
                if (message != null && (message.isInSync() || message.isUnassigned()) && !message.isCompleteFetch()) {
                    // The key combines account, provider, folder and the message id as detail, so
                    // each message has its own timer entry.
                    TimeEvent timeEvent = new TimeEvent(
                            "fetch_mail_content", a.getEmail(), a.getProvider(), message.getRemoteFolder());
                    timeEvent.setDetails(String.valueOf(message.getId()));
                    TimerUtil.recordStartTime(timeEvent.toString());

                    // Messages are bucketed by remote folder, since the fetch call below takes one
                    // folder and a list of UIDs within it.
                    String folder = message.getRemoteFolder();
                    List<SolnerioMessage> list = folderMsgsMap.get(folder);
                    if (list == null) {
                        list = new ArrayList<>();
                        list.add(message);
                        folderMsgsMap.put(message.getRemoteFolder(), list);
                    } else {
                        list.add(message);
                    }
                    // This map only records whether anything qualifies; callbacks look messages
                    // up by UID within their own folder.
                    msgMap.put(message.getUid(), message);
                }
            }
        }

        if (msgMap.size() == 0) return;

        try {
            for (String folder : (Set<String>) folderMsgsMap.keySet()) {
                ArrayList<Long> uids = getUidsFromMsgs(folderMsgsMap.get(folder));
                // A per-folder map is needed because UIDs are only looked up within the folder
                // being fetched; the callback finds each message by the UID the server returns.
                final HashMap<Long, SolnerioMessage> folderMsgMap = new HashMap<>();
                for (SolnerioMessage m : folderMsgsMap.get(folder)) {
                    folderMsgMap.put(m.getUid(), m);
                }
                DebugLogger.d("u:" + uids.toString() + "f:" + folder);
                // Passes 0 as the fourth argument; results arrive through the listener, one
                // callback per UID.
                client.fetchMailContentByUids(a, folder, uids, 0, new OnContentFetchedListener() {

                    @Override
                    public void onResponseOkButNoContent(long uid) {
                        // The group id is read before the message is deleted, then the thread and
                        // the group are recomputed so they no longer count the removed message.
                        SolnerioMessage msg = folderMsgMap.get(uid);
                        long tid = msg.getThreadId();
                        long gid = dataSource.findGroupIdByThreadId(tid);
                        String account = a.getEmail();
                        dataSource.deleteMessage(account, msg);
                        GroupingHelper.updateThread(dataSource, account, tid);
                        GroupingHelper.updateGroup(dataSource, account, gid);
                        AccountLogReport.e("onResponseOkButNoContent", a.getEmail(), "deleted uid:" + uid);
                    }

                    @Override
                    public void onContentFetched(long uid, PartResult result) {

                        DebugLogger.d("onContentFetched|u:" + uid);

                        // Stores the content, then broadcasts both a content-fetched and an
                        // authentication-success intent, since a successful fetch shows the login
                        // works.
                        SolnerioMessage msg = folderMsgMap.get(uid);
                        long mid = msg.getId();
                        long tid = msg.getThreadId();
                        long gid = dataSource.findGroupIdByThreadId(tid);
                        MessageHelper.updateMessageContent(context, dataSource, msg, result);
                        AccountLogReport.d("fetchMailContentByUids", a.getEmail(), "onContentFetched", "uid:" + uid);
                        getResultIntentHelper().sendMailContentFetchedIntent(gid, tid, mid);
                        getResultIntentHelper().sendAuthenticationSuccessIntent(a.getEmail());


                        // Built from the same action, account, provider, folder and id as the key
                        // recorded when the request was queued, so it finds that start time.
                        TimeEvent tmpTimeEvent = new TimeEvent(
                                "fetch_mail_content", a.getEmail(), a.getProvider(), msg.getRemoteFolder());
                        tmpTimeEvent.setDetails(String.valueOf(msg.getId()));
                        Integer duration = TimerUtil.getDuration(tmpTimeEvent.toString());
                        TimerUtil.removeTimeEvent(tmpTimeEvent.toString());

                        GATrackerManager.sendTiming(
                                tmpTimeEvent.getAction(), duration, tmpTimeEvent.getProvider(), String.valueOf(1));
                    }

                    @Override
                    public void onFailed(Exception e) {
                        AccountLogReport.e("fetchMailContentByUids", a.getEmail(), "onFailed", "error:" + e.getMessage());
                        // An authentication failure gets its own intent in addition to the general
                        // service error intent.
                        if (e instanceof AuthenticationFailedException) {
                            getResultIntentHelper().sendAuthenticationErrorIntent(a.getEmail(), e.getMessage());
                        }
                        getResultIntentHelper().sendMailServiceErrorIntent(e.getMessage());
                    }
                });
            }
        } catch (InterruptedException e1) {
            LogUtil.printStackTrace(e1);
            Thread.interrupted();
        }
    }

    /**
     * Returns the UIDs in the same order as the given messages.
     */
    private ArrayList<Long> getUidsFromMsgs(List<SolnerioMessage> msgs) {
        ArrayList<Long> uids = new ArrayList<Long>();
        for (SolnerioMessage message : msgs) {
            uids.add(message.getUid());
        }
        return uids;
    }
}
