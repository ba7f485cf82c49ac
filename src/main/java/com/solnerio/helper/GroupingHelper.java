/*
 * Sorts incoming mail messages into threads and threads into groups, and keeps the stored thread
 * and group summaries in step with those changes. assignMessageToThread is the main entry point.
 * It finds or creates a thread, which it matches by Gmail thread id, In-Reply-To or Message-ID
 * plus a subject check. It then calls assignThreadToGroup, which uses findGroup or createNewGroup,
 * and after that calls updateGroup, updateThreadAddMessage and, when two threads merge,
 * updateThread. Group types are small ints and determineGroupType yields 3 or 5. All state lives
 * in the DataSource passed in; only the compiled subscription pattern is cached in a static field.
 */
package com.solnerio.helper;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.solnerio.CrashReport;
import com.solnerio.SolnerioApplication;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.customize.gmail.GmailExtraInfo;
import com.solnerio.database.DataSource;
import com.solnerio.model.Group;
import com.solnerio.model.Member;
import com.solnerio.model.MessageThread;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.service.controller.SPRecordMap;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.JsonUtil;
import com.solnerio.util.LogUtil;
import com.solnerio.util.TextUtil;
import com.solnerio.util.SolnerioUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

public class GroupingHelper {

    //Gmail, Hotmail, etc. All those email provider domains
    private static String emailProviders[] = {
            "gmail",
            "yahoo",
            "hotmail",
            "msn"
    };

    /**
     * Substrings matched against a sender domain by isSentFromSocialNetwork, with the same
     * anywhere-in-the-string rule as emailProviders.
     */
    private static String socialNetworks[] = {
            "facebook",
            "linkedin",
            "twitter",
            "pinterest"
    };

    private static final String TAG = "GroupingHelper";
    /**
     * Case-insensitive keyword alternatives, compiled once by getSubscriptionPattern into
     * subscriptionKeywordPattern.
     */
    private static String subscriptionKeywordRegex = "(unsubscribe)|" +
            "(unsubscribing)|" +
            "(opt-out)|" +
            "(opt out)|" +
            "(取消訂閱)";
    /**
     * Lazily filled cache for the compiled keyword pattern; null until getSubscriptionPattern
     * first runs.
     */
    private static Pattern subscriptionKeywordPattern;

    /**
     * Plain case-sensitive substring test, so "mail.gmail.com" matches but "GMAIL.COM" does not; a
     * null domain throws a NullPointerException.
     */
    public static boolean isSentFromCommonEmailProvider(String senderDomain) {
        for (String emailProvider : emailProviders) {
            if (senderDomain.contains(emailProvider)){
                return true;
            }
        }
        return false;
    }

    /**
     * Same substring test as isSentFromCommonEmailProvider; for example
     * "notifications.linkedin.com" matches "linkedin".
     */
    public static boolean isSentFromSocialNetwork(String senderDomain) {
        for (String socialNetwork : socialNetworks) {
            if (senderDomain.contains(socialNetwork)){
                return true;
            }
        }
        return false;
    }

    /**
     * The result comes only from the account provider: when the provider code is 0, the
     * SPRecordMap lookup for this account, folder and uid decides; for any other provider the
     * result is false.
     */
    public static boolean isSubscription(String account, String folder, long uid, String plainText, HashSet<Member> members) {
        int provider = AccountHelper.getAccountProvider(SolnerioApplication.getInstance(), account);
        boolean isSubscription = false;
        if ( provider == 0){
            isSubscription = SPRecordMap.isInGmailSocialPromotionCategory(account, folder, uid);
        }

        return isSubscription;
    }

    /**
     * Compiles the regex on first call with CASE_INSENSITIVE and returns the cached Pattern on
     * later calls.
     */
    private static Pattern getSubscriptionPattern() {
        if (subscriptionKeywordPattern == null) {
            subscriptionKeywordPattern = Pattern.compile(subscriptionKeywordRegex, Pattern.CASE_INSENSITIVE);
        }
        return subscriptionKeywordPattern;
    }

    /**
     * Returns the local-contacts answer directly; if that lookup throws, the exception is reported
     * and logged and the method answers false.
     */
    public static boolean isSentFromWhiteList(String email) {
        boolean isInLocalContacts = false;
        try {
            return ContactsHelper.isInLocalContacts(SolnerioApplication.getInstance(), email);
        } catch (Exception e) {
            CrashReport.logHandledException(e);
            LogUtil.printStackTrace(e);
        }
        return isInLocalContacts;
    }

    public static boolean isNoReply(String senderMailAddress) {
        return senderMailAddress.toLowerCase().contains("noreply") | senderMailAddress.toLowerCase().contains("no-reply");
    }

    /**
     * Yields 3 when isSubscription says so and 5 otherwise; these are the only two values this
     * method returns, and findGroup and createNewGroup switch on them.
     */
    public static int determineGroupType(String account, String folder, long uid, HashSet<Member> members, Member sender,
                                         String plainText, String html) {
        sender.getEmail();
        return isSubscription(account, folder, uid, plainText, members) ? 3 : 5;
    }

    /**
     * Looks up an existing group id for a message, keyed by group type: types 2 and 3 use the
     * sender's domain, 1 uses the subject matcher, and 0 and 5 use the hash of the member set.
     * Returns -1 when the lookup finds nothing or the type is not handled.
     */
    public static long findGroup(String account,  String folder, long uid, DataSource ds, HashSet<Member> members, Member sender, String plainText,
                                 String html, String matcher) {
        long group_id = -1;
        int GroupType = determineGroupType(account, folder, uid, members, sender, plainText, html);

        switch (GroupType) {
            case 2:
            case 3:
                String senderDomain = TextUtil.getDomainFromAddress(sender.getEmail());
                group_id = ds.findGroupIdByDomain(account, senderDomain);
                break;

            case 1:
                group_id = ds.findSubjectGroupId(account, matcher);
                break;

            case 0:
                // members.hashCode() on a Set is the sum of its elements' hash codes, so the same
                // people in any order give the same key, and the type argument keeps 0 and 5
                // groups apart.
                group_id = ds.findGroupIdByContact(account, members.hashCode(), 0);
                break;

            case 5:
                group_id = ds.findGroupIdByContact(account, members.hashCode(), 5);
                break;

            default:
        }
        return group_id;
    }

    /**
     * Assign message to thread.
     * An existing thread is looked up by the matcher (Gmail thread id or In-Reply-To) and, for non Gmail
     * accounts, by the Message-ID. When both lookups hit different threads with the same subject, the
     * messages of the smaller thread are moved to the bigger one. If no thread fits, a new thread is created.
     *
     * @param msgId        message id
     * @param threadId     thread id
     * @param server_date  message date from header
     * @param folder       folder of the message
     * @return the thread id the message was assigned to
     */
    public static long assignMessageToThread(DataSource ds, String account, String folder, long uid, long msgId, long threadId, Member sender,
                                             Member receivers[], String subject, String plaintext, String html, String snippet,
                                             Date server_date, int messageType, String mimeMessageId, String inReplyTo,
                                             Object opaqueObject, boolean read) {

        // Holds the thread whose messages are moved away during a merge; it is set only in the
        // merge branch.
        long oldThreadId;
        // The stored message row is read up front; its subject feeds the subject checks and its
        // type feeds addThread, and it is passed to updateThreadAddMessage at the end.
        SolnerioMessage solnerioMessage = ds.getMessageByMessageId(msgId);
        long groupId;
        long assignedGroupId;
        String matcher = null;
        // For Gmail the matcher is the Gmail thread id as text; for other accounts it is the
        // In-Reply-To header, which a stored thread matcher may contain.
        if (opaqueObject instanceof GmailExtraInfo) {
            matcher = String.valueOf(((GmailExtraInfo) opaqueObject).gthread_id);
        } else {
            matcher = inReplyTo;
        }

        LogUtil.d(TAG, "assignMessageToThread|m:" + msgId + "|s:" + subject + "|u:" + uid + "|f:" + folder + "|b:" + TextUtil.getLines(plaintext, 1));
        LogUtil.d(TAG, "assignMessageToThread|m:" + msgId + "|mineInReplyTo:" + inReplyTo + "|mimeMessageId:" + mimeMessageId);

        long newThreadId = -1;

        long matcherThreadId = -1;
        long mimeMessageIdThreadId = -1;
        // Thread lookups only run when the caller did not supply a thread (threadId < 0); a given
        // threadId is used as is in the final else branch.
        if (threadId < 0) {
            matcherThreadId = ds.findThreadIdByMatcher(account, matcher);
        }

        if (matcherThreadId < 0) {
            LogUtil.d(TAG, "assignMessageToThread|m:" + msgId  + "|t:" + matcherThreadId + "|" +  "no thread match by mineInReplyTo:" + matcher);
        } else {
            LogUtil.d(TAG, "assignMessageToThread|m:" + msgId  + "|t:" + matcherThreadId + "|" +  "matched by mineInReplyTo:" + matcher);
        }

        // The Message-ID lookup is done only for non-Gmail accounts, so for Gmail
        // mimeMessageIdThreadId stays -1 and the merge branch below never runs.
        if (!(opaqueObject instanceof GmailExtraInfo) && threadId < 0) {
            mimeMessageIdThreadId  = ds.findThreadIdByMatcher(account, mimeMessageId);
            if (mimeMessageIdThreadId < 0) {
                LogUtil.d(TAG, "assignMessageToThread|m:" + msgId  + "|t:" + mimeMessageIdThreadId + "|" +  "no thread match by mimeMessageId:" + mimeMessageId);
            } else {
                LogUtil.d(TAG, "assignMessageToThread|m:" + msgId  + "|t:" + mimeMessageIdThreadId + "|" +  "matched by mimeMessageId:" + mimeMessageId);
            }
        }

        // Both lookups hit different threads, so the message may bridge two conversations.
        // Prefix-stripped subjects decide whether the two threads are merged (case 1) or which one
        // takes the message (case 2).
        if (threadId < 0 && matcherThreadId != -1 && mimeMessageIdThreadId != -1 && matcherThreadId != mimeMessageIdThreadId) {
            LogUtil.d(TAG, "assignMessageToThread|m:" + msgId  + "|MergeThreads" + " t:" + matcherThreadId + " and t:" + mimeMessageIdThreadId);
            MessageThread oldThread = ds.getThreadByThreadId(mimeMessageIdThreadId);
            MessageThread newThread = ds.getThreadByThreadId(matcherThreadId);

            // If a subject is null or empty, its stripped form stays "", so two empty subjects
            // compare as equal.
            String newThreadSubject = solnerioMessage.getSubject();
            // Note the sources: matcherThreadSubject is read from oldThread (found by Message-ID)
            // and mimeMessageThreadSubject from newThread (found by matcher), and the stripped
            // variables keep those sources.
            String matcherThreadSubject = oldThread.getSubject();
            String mimeMessageThreadSubject = newThread.getSubject();
            Pattern removeSubjectPrefixPattern = TextUtil.getRemoveSubjectPrefixPattern();

            String strippedNewSubject = "";
            if (!TextUtils.isEmpty(newThreadSubject)) {
                strippedNewSubject = removeSubjectPrefixPattern.matcher(newThreadSubject).replaceAll("");
            }

            String strippedMatcherSubject = "";
            if (!TextUtils.isEmpty(matcherThreadSubject)) {
                strippedMatcherSubject = removeSubjectPrefixPattern.matcher(matcherThreadSubject).replaceAll("");
            }

            String strippedMimeMessageSubject = "";
            if (!TextUtils.isEmpty(mimeMessageThreadSubject)) {
                strippedMimeMessageSubject = removeSubjectPrefixPattern.matcher(mimeMessageThreadSubject).replaceAll("");
            }

            LogUtil.d(TAG, "assignMessageToThread|m:" + msgId  + "|ms:" + strippedNewSubject + "|1t:" + matcherThreadId + "|1s:" + strippedMatcherSubject + "|2t:" + mimeMessageIdThreadId + "|2s:" + strippedMatcherSubject);

            //case 1
            if (strippedMatcherSubject.equals(strippedMimeMessageSubject)) {

                // Both thread subjects match, so the thread with fewer messages is folded into the
                // other. Ties go to the Message-ID thread: with 3 messages each, the matcher
                // thread's 3 messages move to mimeMessageIdThreadId.
                ArrayList<SolnerioMessage> matchMessages1 = new ArrayList<SolnerioMessage>();

                ArrayList<SolnerioMessage> matchMessages2 = new ArrayList<SolnerioMessage>();
                ds.loadMessages(account, matchMessages1, matcherThreadId, true);
                ds.loadMessages(account, matchMessages2, mimeMessageIdThreadId, true);

                ArrayList<SolnerioMessage> matchMessages;

                //matcherThread has more messages, use matcherThread
                if (matchMessages1.size() > matchMessages2.size()) {
                    newThreadId = matcherThreadId;
                    oldThreadId = mimeMessageIdThreadId;
                    matchMessages = matchMessages2;
                } else { //mimeMessageIdThread has at least as many messages, use mimeMessageIdThread
                    newThreadId = mimeMessageIdThreadId;
                    oldThreadId = matcherThreadId;
                    matchMessages = matchMessages1;
                }

                for (SolnerioMessage match : matchMessages) {
                    LogUtil.d(TAG, "assignMessageToThread|m:" + match.getId() + "|t:" + oldThreadId + " updateToThread t:" + newThreadId);
                    // Each message of the smaller thread is re-pointed to the surviving thread
                    // before the old thread is re-evaluated.
                    ds.updateMessageThreadId(match.getId(), newThreadId, true);
                }

                LogUtil.d(TAG, "assignMessageToThread|update pendingToDeleteThread t:" + oldThreadId);
                // updateThread reloads the old thread's messages; if none are left it deletes the
                // thread, otherwise it refreshes the thread's latest message and labels.
                updateThread(ds, account, oldThreadId);
            }
            //case 2
            else {
                // Given the sources above, a new subject equal to the Message-ID thread's subject
                // picks that thread, and one equal to the matcher thread's subject picks the
                // matcher thread. If neither matches, threadId (negative here) is used and a new
                // thread is created.
                if (strippedNewSubject.equals(strippedMatcherSubject)) {
                    newThreadId = mimeMessageIdThreadId;
                } else if (strippedNewSubject.equals(strippedMimeMessageSubject)) {
                    newThreadId = matcherThreadId;
                } else {
                    newThreadId = threadId;
                }
            }

        } else if (threadId < 0 && matcherThreadId != -1) {
            // Only the matcher lookup hit. Gmail accepts the thread id match outright; other
            // accounts also require equal stripped subjects, or else threadId (negative) is used
            // and a new thread is created.
            newThreadId = matcherThreadId;

            //Only do this for non gmail
            if (!(opaqueObject instanceof GmailExtraInfo)) {
                String newThreadSubject = solnerioMessage.getSubject();
                MessageThread oldThread = ds.getThreadByThreadId(matcherThreadId);
                String oldThreadSubject = oldThread.getSubject();
                Pattern removeSubjectPrefixPattern = TextUtil.getRemoveSubjectPrefixPattern();

                String strippedNewSubject = "";
                if (!TextUtils.isEmpty(newThreadSubject)) {
                    strippedNewSubject = removeSubjectPrefixPattern.matcher(newThreadSubject).replaceAll("");
                }

                String strippedOldSubject = "";
                if (!TextUtils.isEmpty(oldThreadSubject)) {
                    strippedOldSubject = removeSubjectPrefixPattern.matcher(oldThreadSubject).replaceAll("");
                }
                LogUtil.d(TAG, "assignMessageToThread|m:" + msgId  + "|ms:" + strippedNewSubject + "|t:" + newThreadId + "|ts:" + strippedOldSubject);

                //If not the same subject, do not merge
                if (!strippedNewSubject.equals(strippedOldSubject)) {
                    newThreadId = threadId;
                } else {
                    LogUtil.d(TAG, "assignMessageToThread|m:" + msgId  + "merge to t:" + newThreadId);
                }
            }

        } else if (threadId < 0 && mimeMessageIdThreadId != -1) {

            // Only the Message-ID lookup hit, which happens for non-Gmail accounts alone. The
            // message joins that thread only when its stripped subject equals the thread's;
            // otherwise the negative threadId leads to a new thread.
            String newThreadSubject = solnerioMessage.getSubject();
            MessageThread oldThread = ds.getThreadByThreadId(mimeMessageIdThreadId);
            String oldThreadSubject = oldThread.getSubject();
            Pattern removeSubjectPrefixPattern = TextUtil.getRemoveSubjectPrefixPattern();

            String strippedNewSubject = "";
            if (!TextUtils.isEmpty(newThreadSubject)) {
                strippedNewSubject = removeSubjectPrefixPattern.matcher(newThreadSubject).replaceAll("");
            }

            String strippedOldSubject = "";
            if (!TextUtils.isEmpty(oldThreadSubject)) {
                strippedOldSubject = removeSubjectPrefixPattern.matcher(oldThreadSubject).replaceAll("");
            }
            LogUtil.d(TAG, "assignMessageToThread|m:" + msgId  + "|ms:" + strippedNewSubject + "|t:" + mimeMessageIdThreadId + "|ts:" + strippedOldSubject);

            //If not the same subject, do not merge
            if (!strippedNewSubject.equals(strippedOldSubject)) {
                newThreadId = threadId;
            } else {
                LogUtil.d(TAG, "assignMessageToThread|m:" + msgId  + "merge to t:" + mimeMessageIdThreadId);
                newThreadId = mimeMessageIdThreadId;
            }
        } else {
            // Reached when the caller supplied a thread id, or when no lookup found a thread; in
            // the second case threadId is negative and a new thread is created.
            newThreadId = threadId;
        }

        // No usable thread, so a group is chosen first and the thread is then created with that
        // group id, because addThread needs the group.
        if (newThreadId < 0) {
            LogUtil.d(TAG, "assignMessageToThread|m:" + msgId  + "|create new thread");

            boolean showCheck = false;
            String matcherString = null;
            String[] labels = null;
            if (opaqueObject instanceof GmailExtraInfo) {
                GmailExtraInfo gei = (GmailExtraInfo) opaqueObject;

                // For Gmail, showCheck is set only for messages fetched from \AllMail whose labels
                // are null or lack \Inbox, and it is passed on as ifFind when a group has to be
                // created.
                if ((gei.labels == null || !Arrays.asList(gei.labels).contains("\\Inbox")) && folder.equals("\\AllMail")) { //exclude inbox messages
                    showCheck = true;
                }

                // Trash and Spam override the Gmail labels, so such a thread starts with that
                // single label instead of the message's labels.
                if (folder.equals("\\Trash")) {
                    labels = new String[]{"\\Trash"};
                } else if (folder.equals("\\Spam")) {
                    labels = new String[]{"\\Spam"};
                } else {
                    labels = gei.labels;
                }

            } else {

                // For non-Gmail accounts the folder name is the only label.
                labels = new String[1];
                labels[0] = folder;

                if (!folder.equals("Inbox")) {

                }

                // The new thread's matcher becomes a JSON array of whichever of Message-ID and
                // In-Reply-To are present. With both it is [mimeMessageId, inReplyTo]; with
                // neither it stays null.
                if (!TextUtils.isEmpty(inReplyTo) && !TextUtils.isEmpty(mimeMessageId)) {
                    matcherString =  JsonUtil.toJson(new String[] {mimeMessageId, inReplyTo});
                } else if (!TextUtils.isEmpty(inReplyTo)) {
                    matcherString =  JsonUtil.toJson(new String[] {inReplyTo});
                } else if (!TextUtils.isEmpty(mimeMessageId)) {
                    matcherString =  JsonUtil.toJson(new String[] {mimeMessageId});
                }

                LogUtil.d(TAG, "assignMessageToThread|m:" + msgId  + "|creating new match" + matcherString);
                matcher = matcherString;

                showCheck = false;
            }

            LogUtil.d(TAG, "assignMessageToThread|m:" + msgId  + "|b4 assignThreadToGroup t:" + newThreadId);
            // newThreadId is still negative here, so assignThreadToGroup looks the group up by
            // findGroup or creates one; it does not read a group from a thread.
            assignedGroupId = assignThreadToGroup(ds, account, folder, uid, newThreadId, msgId, sender, receivers, subject, plaintext, html, snippet,
                    server_date, opaqueObject, read, showCheck);
            LogUtil.d(TAG, "assignMessageToThread|m:" + msgId  + "|after assignThreadToGroup t:" + newThreadId + " to g:" + assignedGroupId);

            LogUtil.d(TAG, "assignMessageToThread|m:" + msgId  + "|b4 addThread to g:" + assignedGroupId);
            // addThread returns the real id, which replaces the negative placeholder and is used
            // for updateMessageThreadId and updateThreadAddMessage below.
            newThreadId = ds.addThread(account, msgId, uid, sender, subject, snippet, server_date, solnerioMessage.getType(), matcher, assignedGroupId, labels);
            LogUtil.d(TAG, "assignMessageToThread|m:" + msgId  + "|after addThread t:" + newThreadId + " to g:" + assignedGroupId);

            LogUtil.d(TAG, "assignMessageToThread|m:" + msgId  + "|b4 updateGroup g:" + assignedGroupId);
            // Refreshes the group's latest-thread summary, labels and archive flag now that it
            // holds the new thread.
            updateGroup(ds, account, assignedGroupId);
            LogUtil.d(TAG, "assignMessageToThread|m:" + msgId  + "|after updateGroup g:" + assignedGroupId);

        } else {
            LogUtil.d(TAG, "assignMessageToThread|m:" + msgId  + "|update t:" + newThreadId);
            // The existing thread's stored fields are copied first, so only the fields the new
            // message should change are overwritten before updateThread.
            MessageThread oldThread = ds.getThreadByThreadId(newThreadId);

            groupId = oldThread.getGroupId();
            long threadLatestMessageUID = oldThread.getLatestMessageUid();
            long threadLatestMessageId = oldThread.getLatestMessageId();
            Member threadLatestSender = oldThread.getLatestSender();
            String threadLatestSubject = oldThread.getSubject();
            String threadLatestPreview = oldThread.getPreview();
            Date threadLatestDate = oldThread.getTime();
            int threadLatestType = oldThread.getMessageType();

            // A message newer than the thread's latest one, and not in \Trash, becomes the latest
            // message, and the stored subject is kept. Otherwise only the subject takes the new
            // message's value. Example: a thread last updated at 10:00 receiving an 11:00 Inbox
            // message takes that message's id, uid, sender, preview, time and type.
            if (oldThread.getTime().before(server_date) && !folder.equals("\\Trash")) {
                threadLatestMessageId = msgId;
                threadLatestMessageUID = uid;
                threadLatestSender = sender;
                threadLatestPreview = snippet;
                threadLatestDate = server_date;
                threadLatestType = messageType;
            } else {
                threadLatestSubject = subject;
            }

            //merge label
            HashSet<String> labels = new HashSet<String>();
            if (oldThread.getLabels() != null) {
                labels.addAll(Arrays.asList(oldThread.getLabels()));
            }

            if (opaqueObject instanceof GmailExtraInfo && ((GmailExtraInfo) opaqueObject).labels != null) {
                for (String s : ((GmailExtraInfo) opaqueObject).labels) {
                    labels.add(s);
                }
            } else {
                labels.add(folder);
            }

            // Trash and Spam are added as labels even for Gmail messages whose label list lacks
            // them.
            if (folder.equals("\\Trash")) {
                labels.add("\\Trash");
            }

            if (folder.equals("\\Spam")) {
                labels.add("\\Spam");
            }

            boolean ifFind = false;
            if (opaqueObject instanceof GmailExtraInfo) {
                GmailExtraInfo gei = (GmailExtraInfo) opaqueObject;

                // By operator precedence this is true when the Gmail labels are null, or when they
                // lack \Inbox and the folder is \AllMail.
                if (gei.labels == null || !Arrays.asList(((GmailExtraInfo) opaqueObject).labels).contains("\\Inbox") && folder.equals("\\AllMail")) {
                    ifFind = true;
                }
            } else {
                if (!folder.equals("Inbox")) {

                }
            }

            DebugLogger.e("assignThreadToGroup:" + Arrays.toString(receivers) + "|thread_id:" + newThreadId);
            // For an existing thread, assignThreadToGroup reads the group from the thread id and
            // counts the message as new there when it is unread.
            assignedGroupId = assignThreadToGroup(ds, account, folder, uid, newThreadId, msgId, sender, receivers, subject, plaintext, html, snippet,
                    server_date, opaqueObject, read, ifFind);
            DebugLogger.e("after assignThreadToGroup: group_id:" + assignedGroupId + "|original_group_id:" + groupId);

            String inReplyToStorage = null;
            // Gmail keeps the thread id as matcher. For other accounts the stored JSON array is
            // parsed, and the message's Message-ID and In-Reply-To are added to that set and
            // written back as JSON. Example: ["<a>"] plus Message-ID "<b>" and In-Reply-To "<a>"
            // gives a set of "<a>" and "<b>", in HashSet order.
            if (opaqueObject instanceof GmailExtraInfo) {
                inReplyToStorage = matcher;
            } else {
                String[] oldInReplyTo = JsonUtil.parseFromJson(oldThread.getMatcher(), String[].class);

                HashSet<String> match = null;
                if (oldInReplyTo != null) {
                    match = new HashSet<String>(Arrays.asList(oldInReplyTo));
                } else {
                    match = new HashSet<String>();
                }

                if (!TextUtils.isEmpty(mimeMessageId)) {
                    match.add(mimeMessageId);
                }

                if (!TextUtils.isEmpty(inReplyTo)) {
                    match.add(inReplyTo);
                }

                inReplyToStorage =  JsonUtil.toJson(match);
            }

            // Writes the merged latest-message fields, matcher, group and labels back to the
            // thread in one call.
            ds.updateThread(newThreadId, threadLatestMessageId, threadLatestMessageUID, threadLatestSender, threadLatestSubject,
                    threadLatestPreview, threadLatestDate, threadLatestType, inReplyToStorage, assignedGroupId, labels.toArray(new String[labels.size()]));

            LogUtil.d(TAG, "assignMessageToThread|m:" + msgId  + "|b4 updateGroup g:" + assignedGroupId);
            updateGroup(ds, account, assignedGroupId);
            LogUtil.d(TAG, "assignMessageToThread|m:" + msgId  + "|after updateGroup g:" + assignedGroupId);

            // When the thread's group changed, the previous group is refreshed too, so it can be
            // deleted if it has no threads left or re-summarized.
            if (groupId != assignedGroupId) {
                updateGroup(ds, account, groupId);
            }
        }

        LogUtil.d(TAG, "assignMessageToThread|m:" + msgId  + "|b4 updateMessageThreadId t:" + newThreadId);
        // The message row is pointed at the final thread before updateThreadAddMessage reads that
        // thread back, so both the merge and create paths end with a consistent message-to-thread
        // link.
        ds.updateMessageThreadId(msgId, newThreadId, true);

        LogUtil.d(TAG, "assignMessageToThread|m:" + msgId  + "|after updateMessageThreadId t:" + newThreadId);

        LogUtil.d(TAG, "assignMessageToThread|m:" + msgId  + "|b4 updateThread t:" + newThreadId);
        updateThreadAddMessage(ds, account, newThreadId, solnerioMessage);

        LogUtil.d(TAG, "assignMessageToThread|m:" + msgId  + "|after updateThread t:" + newThreadId);

        return newThreadId;
    }


    /**
     * Assign Thread to Group
     *
     * @return group id
     */
    private static long assignThreadToGroup(DataSource ds, String account, String folder, long uid, long threadId, long msgId, Member sender,
                                            Member receivers[], String subject, String plaintext, String html, String snippet,
                                            Date server_date, Object opaqueObject, boolean read, boolean ifFind) {
        // Stays -1 only if neither the lookup nor createNewGroup produces an id; in that case
        // incrementGroupContainNewValue also receives -1.
        long group_id = -1;
        String matcher = null;

        // The member set is the sender plus all receivers; its hash becomes the contact key for
        // group types 0 and 5.
        HashSet<Member> members = new HashSet<Member>();
        members.add(sender);
        if (receivers != null) {
            members.addAll(Arrays.asList(receivers));
        }


        // Gmail uses the Gmail thread id as the subject matcher and other accounts use the raw
        // subject; findGroup uses it only for type 1.
        if (opaqueObject instanceof GmailExtraInfo) {
            matcher = String.valueOf(((GmailExtraInfo) opaqueObject).gthread_id);
        } else {
            matcher = subject;
        }

        // A negative thread id means the thread is about to be created, so the group comes from
        // matching rules; otherwise the group already recorded for the thread is used.
        if (threadId < 0) {
            LogUtil.d(TAG, "assignThreadToGroup|m:" + msgId  + "|t:" + threadId + "|matcher:" + matcher);
            // With the current group types, only account, folder, uid, members, sender and matcher
            // affect the result.
            group_id = findGroup(account, folder, uid, ds, members, sender, plaintext, html, matcher);
            if (group_id < 0) {
                group_id = createNewGroup(ds, account, folder, uid, threadId, msgId, members, sender, subject, plaintext, html, snippet, server_date, opaqueObject, read, ifFind);
            }
        } else {
            group_id = ds.findGroupIdByThreadId(threadId);
            ds.getGroupByGroupId(group_id);
        }

        // Unread messages raise the group's new-message counter by one, on both the lookup and
        // creation paths.
        if (!read) {
            ds.incrementGroupContainNewValue(group_id);
        }

        return group_id;
    }

    /**
     * Creates a group for a message. The group matcher mirrors the keys findGroup looks up, so a
     * later message with the same domain, member set or subject finds this group. Also builds the
     * avatar and labels.
     */
    private static long createNewGroup(DataSource ds, String account, String folder, long uid, long threadId, long msgId, HashSet<Member> members, Member sender, String subject, String plaintext,
                                       String html, String snippet, Date server_date, Object opaqueObject, boolean read, boolean ifFind) {
        DebugLogger.d("before createNewGroup");
        int GroupType = determineGroupType(account, folder, uid, members, sender, plaintext, html);
        String groupMatcher = "";

        switch (GroupType) {
            case 2:
                String senderDomain = TextUtil.getDomainFromAddress(sender.getEmail());
                groupMatcher = senderDomain;
                break;
            // The decimal hash of the member set is stored as the matcher, which is the same value
            // findGroupIdByContact receives.
            case 0:
                int memberHashCode = members.hashCode();
                groupMatcher = String.valueOf(memberHashCode);
                break;
            case 5:
                groupMatcher = String.valueOf(members.hashCode());
                break;
            case 3:
                String senderDomain2 = TextUtil.getDomainFromAddress(sender.getEmail());
                groupMatcher = senderDomain2;
                break;
            case 1:
                if (opaqueObject instanceof GmailExtraInfo) {
                    groupMatcher = String.valueOf(((GmailExtraInfo) opaqueObject).gthread_id);
                } else {
                    groupMatcher = subject;
                }
                break;
            default:
        }

        // Stands in for the account owner so getMemberListWithoutMe can leave the account's own
        // address out of the avatar members.
        Member me = new Member("", account);

        List<Member> membersList = Group.getMemberListWithoutMe(members.toArray(new Member[0]), me);

        LogUtil.d(TAG, "before avatar");
        Bitmap groupAvatarBitmap = null;
        // Two or more other members get a composite avatar, exactly one gets that member's avatar,
        // and when only the account owner remains the sender's avatar is used.
        if (membersList != null && membersList.size() > 0) {
            if (membersList.size() > 1) {
                groupAvatarBitmap = SolnerioUtil.getGroupAvatarBitmap(membersList);
            } else {
                groupAvatarBitmap = SolnerioUtil.getAvatarBitmap(membersList.get(0));
            }
        } else if (members != null && members.size() > 0) {
            groupAvatarBitmap = SolnerioUtil.getAvatarBitmap(sender);
        }

        LogUtil.d(TAG, "after avatar");

        // Same label rule as a new thread: Gmail uses \Trash, \Spam or the message's labels, and
        // other accounts use the folder.
        String labels[] = null;
        if (opaqueObject instanceof GmailExtraInfo) { //gmail
            if (folder.equals("\\Trash")) {
                labels = new String[1];
                labels[0] = "\\Trash";
            } else if (folder.equals("\\Spam")) {
                labels = new String[1];
                labels[0] = "\\Spam";
            } else {
                labels = ((GmailExtraInfo) opaqueObject).labels;
            }
        } else { // all imap
            labels = new String[1];
            labels[0] = folder;
        }

        LogUtil.d(TAG, "Labels " + Arrays.toString(labels));

        // The sender's display name, snippet and date become the group's initial latest-message
        // summary, and ifFind is stored with the group.
        long groupId = ds.addGroup(
                account,
                GroupType,
                msgId,
                uid,
                subject,
                sender.getName(), snippet, server_date, groupMatcher, members.toArray(new Member[0]), ifFind, labels, groupAvatarBitmap);
        // The bitmap is recycled as soon as addGroup returns, so it cannot be used after this
        // point.
        if (groupAvatarBitmap != null) {
            groupAvatarBitmap.recycle();
        }

        LogUtil.d(TAG, "after createNewGroup|g:" + groupId);
        return groupId;
    }

    /**
     * Mirrors the newest group of types 3 and 2 in the social-promotion folder into a shortcut
     * group of type 4, creating that shortcut if none exists and otherwise refreshing its summary.
     */
    public static void updateSocialPromotionShortcutGroup(String account, DataSource dataSource, Date serverDate) {
        List<Group> groupList = new ArrayList<Group>();
        dataSource.loadGroups(account, groupList, new int[]{3, 2},
                MailFolderConst.WEMAIL_SOCIAL_PROMOTION, 4106911344000L, false,
                1);
        // With no matching group there is nothing to mirror, so the method only logs.
        if (groupList.size() <= 0) {
            LogUtil.d(TAG, "group size == 0 ");
        } else {
            Group socialPromotionGroup = groupList.get(0);
            // A serverDate older than the group's latest message time leaves the shortcut
            // untouched.
            if (serverDate.before(socialPromotionGroup.getLatestMessageTime())) {
                LogUtil.d(TAG, "new social promotion is older, escape from update social promotion logic");
                return;
            }
            long shortcutGroupIDs[] = dataSource.findGroupIdByType(account, 4);

            //no shortcut group for social promotion yet
            if (shortcutGroupIDs == null || shortcutGroupIDs.length == 0) {
                // The new type 4 group gets the source group's id in the uid position, an empty
                // matcher, no members or avatar, and a single \Inbox label.
                dataSource.addGroup(account, 4, socialPromotionGroup.getLatestMessageId(),
                        socialPromotionGroup.getId(),
                        socialPromotionGroup.getLatestSubject(),

                        socialPromotionGroup.getLatestSenderName(),
                        socialPromotionGroup.getLatestMessagePreview(),
                        socialPromotionGroup.getLatestMessageTime(), "", null, false, new String[]{"\\Inbox"}, null);
            } else {

                // Only the first type 4 group id found is updated.
                long shortcutGroupID = shortcutGroupIDs[0];
                dataSource.updateGroup(shortcutGroupID,
                        socialPromotionGroup.getLatestMessageId(),
                        socialPromotionGroup.getId(),
                        socialPromotionGroup.getLatestSubject(),

                        socialPromotionGroup.getLatestSenderName(),
                        socialPromotionGroup.getLatestMessagePreview(),
                        socialPromotionGroup.getLatestMessageTime());
                // The shortcut's new-message count is set to the source group's count plus one.
                dataSource.updateGroupContainNewValue(shortcutGroupID, socialPromotionGroup.getNewCount() + 1);
            }
        }

    }

    /**
     * delete or update thread base on the existing messages
     *
     * @param ds
     * @param threadId
     */
    public static void updateThread(DataSource ds, String account, long threadId) {
        // Ids of zero or below are rejected with only a log entry.
        if (threadId <= 0) {
            DebugLogger.e("updateThread|invalid thread t:" + threadId);
            return;
        }

        ArrayList<SolnerioMessage> messageList = new ArrayList<SolnerioMessage>();
        HashSet<String> labels = new HashSet<String>();
        ds.loadMessages(account, messageList, threadId, false);
        SolnerioMessage latestVisibleMessage = null;

        // A thread whose message load returns nothing is deleted; the label update at the end
        // still runs, with an empty array.
        if (messageList.size() == 0) {
            //if thread does not have messages, delete the empty thread.
            DebugLogger.d("updateThread|deleteThread t:" + threadId);
            ds.deleteThread(account, threadId);
        } else {

            DebugLogger.d("updateThread|t:" + threadId + "|");

            int provider = AccountHelper.getAccountProvider(SolnerioApplication.getInstance(), account);
            // The provider's own name for the trash folder, compared against each message's remote
            // folder.
            String trashString = MailFolderConst.getProviderDefaultFolderMapping(provider, MailFolderConst.WEMAIL_TRASH);

            for (SolnerioMessage message : messageList) {
                String[] messageLabels = message.getLabels();
                if (messageLabels != null) {
                    for (String s : messageLabels) {
                        labels.add(s);
                    }
                }

                if (latestVisibleMessage == null) {
                    // A message qualifies when it is neither in sync nor pending a new uid, or
                    // when its remote folder differs from the trash folder. The first qualifying
                    // message seeds the pick, and later ones replace it only if their time is
                    // strictly later.
                    if (!message.isInSync() && !message.isPendingNewUid() || !message.getRemoteFolder().equals(trashString)) { //do not use trash message
                        latestVisibleMessage = message;
                    }
                } else if ((!message.isInSync() && !message.isPendingNewUid() || !message.getRemoteFolder().equals(trashString)) && message.getTime().after(latestVisibleMessage.getTime())) {
                    latestVisibleMessage = message;
                }
            }

            DebugLogger.d("updateThread|t:" + threadId + "|before ds.updateThreadLatestMessageByThreadId ");

            if (latestVisibleMessage != null) {
                // Messages in the pending-to-send table are fetched by their negated id; the fresh
                // copy's content is what gets written as the thread's latest message.
                latestVisibleMessage = ds.getMessageByMessageId(latestVisibleMessage.isInPendingToSendTable() ? -latestVisibleMessage.getId() : latestVisibleMessage.getId());
                if (latestVisibleMessage != null) {
                    ds.updateThreadLatestMessageByThreadId(account, threadId, latestVisibleMessage, latestVisibleMessage.getContent());
                }
            }

            DebugLogger.d("updateThread|t:" + threadId + "|after ds.updateThreadLatestMessageByThreadId ");
        }

        LogUtil.d(TAG, "updateThread|t:" + threadId + "|l:" + labels);
        // Thread labels are rebuilt as the union of all loaded messages' labels, so labels
        // belonging only to removed messages drop out.
        ds.updateThreadLabelByThreadId(account, threadId, labels.toArray(new String[labels.size()]));
    }

    /**
     * Refreshes a thread after one message was added, without reloading all its messages. It
     * compares the message against the thread's stored latest message and adds the message's
     * labels to the thread's labels.
     */
    public static void updateThreadAddMessage(DataSource ds, String account, long threadId, SolnerioMessage addMessage) {

        HashSet<String> labels = new HashSet<String>();
        MessageThread thread = ds.getThreadByThreadId(threadId);
        // The stored latest message may be missing; in that case, or when addMessage is strictly
        // newer, addMessage is picked at once, whatever its folder.
        SolnerioMessage latestVisibleMessage = ds.getMessageByMessageId(thread.getLatestMessageId());

        if (latestVisibleMessage == null || addMessage.getTime().after(latestVisibleMessage.getTime())) {
            latestVisibleMessage = addMessage;
        }

        // Existing thread labels are kept and the message's labels are added, so labels only grow
        // here; removing labels needs updateThread.
        if (thread.getLabels() != null) {
            labels.addAll(Arrays.asList(thread.getLabels()));
        }

        LogUtil.d(TAG, "updateThread|t:" + threadId + "|");

        String[] messageLabels = addMessage.getLabels();
        if (messageLabels != null) {
            for (String s : messageLabels) {
                labels.add(s);
            }
        }

        int provider = AccountHelper.getAccountProvider(SolnerioApplication.getInstance(), account);
        String trashString = MailFolderConst.getProviderDefaultFolderMapping(provider, MailFolderConst.WEMAIL_TRASH);

        // Applies the trash-aware test from updateThread to addMessage as a second selection step;
        // addMessage replaces the pick only when it qualifies and is strictly later than the
        // current pick.
        if (latestVisibleMessage == null) {
            if (!addMessage.isInSync() && !addMessage.isPendingNewUid() || !addMessage.getRemoteFolder().equals(trashString)) { //do not use trash message
                latestVisibleMessage = addMessage;
            }
        } else if ((!addMessage.isInSync() && !addMessage.isPendingNewUid() || !addMessage.getRemoteFolder().equals(trashString)) && addMessage.getTime().after(latestVisibleMessage.getTime())) {
            latestVisibleMessage = addMessage;
        }


        LogUtil.d(TAG, "updateThread|t:" + threadId + "|before ds.updateThreadLatestMessageByThreadId ");
        if (latestVisibleMessage != null) {
            ds.updateThreadLatestMessageByThreadId(account, threadId, latestVisibleMessage, latestVisibleMessage.getContent());
        }
        LogUtil.d(TAG, "updateThread|t:" + threadId + "|after ds.updateThreadLatestMessageByThreadId ");

        LogUtil.d(TAG, "updateThread|t:" + threadId + "|l:" + labels);
        ds.updateThreadLabelByThreadId(account, threadId, labels.toArray(new String[labels.size()]));
    }


    /**
     * Try to delete or update group
     *
     * @param ds
     * @param groupId
     */
    public static void updateGroup(DataSource ds, String account, long groupId) {

        // Ids of zero or below are rejected with only a log entry.
        if (groupId <= 0) {
            DebugLogger.e("updateGroup|invalid group g:" + groupId);
            return;
        }

        // The group row is read before any change so updateGroupMemberName below receives it.
        Group group = ds.getGroupByGroupId(groupId);
        HashSet<String> labels = new HashSet<String>();

        LogUtil.d(TAG, "updateGroup|g:" + groupId + "|before ds.getLatestThreadByGroupId");
        // The latest thread of this group is looked up in each of Inbox, Archive and Trash; a
        // group absent from all three is deleted.
        MessageThread latestThreadInInbox = ds.getLatestThreadByGroupId(account, MailFolderConst.WEMAIL_INBOX, groupId);
        MessageThread latestThreadInArchive = ds.getLatestThreadByGroupId(account, MailFolderConst.WEMAIL_ARCHIVE, groupId);
        MessageThread latestThreadInTrash = ds.getLatestThreadByGroupId(account, MailFolderConst.WEMAIL_TRASH, groupId);
        LogUtil.d(TAG, "updateGroup|g:" + groupId + "|after ds.getLatestThreadByGroupId");

        LogUtil.d(TAG, "updateGroup|g:" + groupId + "|latestThreadInInbox t:" + ((latestThreadInInbox != null) ? latestThreadInInbox.getId() : "null"));
        LogUtil.d(TAG, "updateGroup|g:" + groupId + "|latestThreadInArchive t:" + ((latestThreadInArchive != null) ? latestThreadInArchive.getId() : "null"));
        LogUtil.d(TAG, "updateGroup|g:" + groupId + "|latestThreadInTrash t:" + ((latestThreadInTrash != null) ? latestThreadInTrash.getId() : "null"));

        //delete group if all threads are deleted
        if (latestThreadInInbox == null && latestThreadInArchive == null && latestThreadInTrash == null) {
            LogUtil.e(TAG, "updateGroup|g:" + groupId + "|deleteGroup");
            ds.deleteGroup(groupId);
        } else {
            LogUtil.d(TAG, "updateGroup|g:" + groupId + "|updateGroup");
            // The group shows in Archive when it has an archived thread whose latest message is
            // not in \Spam. A missing message or remote folder also counts as showing; having no
            // archived thread hides the group.
            if (latestThreadInArchive != null) {
                SolnerioMessage message = ds.getMessageByMessageId(latestThreadInArchive.getLatestMessageId());
                if (message != null && message.getRemoteFolder() != null && message.getRemoteFolder().equals("\\Spam")) {
                    ds.updateGroupShowInArchiveValue(groupId, false);
                } else {
                    ds.updateGroupShowInArchiveValue(groupId, true);
                }

            } else {
                ds.updateGroupShowInArchiveValue(groupId, false);
            }

            LogUtil.d(TAG, "before ds.loadGroupLabelsFromThreads");
            // Group labels are rebuilt from the labels of its threads and written back.
            ds.loadGroupLabelsFromThreads(groupId, labels);
            LogUtil.d(TAG, "updateGroup g:" + groupId + "|labels:" + labels.toString());
            LogUtil.d(TAG, "after ds.loadGroupLabelsFromThreads");

            LogUtil.d(TAG, "before ds.updateGroupLabels");
            ds.updateGroupLabels(groupId, labels.toArray(new String[labels.size()]));
            LogUtil.d(TAG, "after ds.updateGroupLabels");

            // Only an Inbox thread refreshes the group's latest-message summary and member name; a
            // group left only in Archive or Trash keeps its previous summary.
            if (latestThreadInInbox != null) {
                LogUtil.d(TAG, "before ds.updateGroup");
                ds.updateGroup(groupId, latestThreadInInbox.getLatestMessageId(), latestThreadInInbox.getId(), latestThreadInInbox.getSubject(), latestThreadInInbox.getLatestSenderName(),
                        latestThreadInInbox.getPreview(), latestThreadInInbox.getTime());
                ds.updateGroupMemberName(group,latestThreadInInbox.getLatestSender());
                LogUtil.d(TAG, "after ds.updateGroup");
            }
        }
    }

}
