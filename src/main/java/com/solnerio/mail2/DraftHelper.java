/*
 * Saves, updates and deletes outgoing drafts and pending-to-send messages through the DataSource.
 * saveDraft resolves the sender account, then feeds buildDraftHeaders, getSentFolderName and
 * buildExtraInfo into one addDraftMessage call, so each new draft gets fresh headers, one target
 * folder name and provider-specific extra info. updatePendingMessage rewrites the editable parts
 * of a stored pending message and keeps the rest. deleteDrafts cancels notifications before
 * removing drafts, then refreshes the thread and its group.
 */
package com.solnerio.mail2;

import android.content.Context;

import com.solnerio.constant.MailFolderConst;
import com.solnerio.customize.gmail.GmailExtraInfo;
import com.solnerio.database.DataSource;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.GroupingHelper;
import com.solnerio.helper.NotificationHelper;
import com.solnerio.model.Account;
import com.solnerio.model.Attachment;
import com.solnerio.model.MailExtraInfo;
import com.solnerio.model.MailHeader;
import com.solnerio.model.Member;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.util.CustomImapUtil;
import com.solnerio.util.DebugLogger;

import java.util.ArrayList;
import java.util.Date;

public class DraftHelper {

  public static void saveDraft(Context context, String fromEmail, DataSource db,
      ArrayList<Member> to, ArrayList<Member> cc, ArrayList<Member> bcc, SolnerioMessage quoteData,
      String subject, String previewContent, String htmlContent,
      ArrayList<Attachment> attachments, ArrayList<Attachment> imagesToEmbed, Date date,
      int messageType, int messageStatus) {
    // -1 means no quoted message; buildExtraInfo looks up a stored thread id only when this is 0
    // or more.
    long quoteThreadId = -1;
    if (quoteData != null) {
      quoteThreadId = quoteData.getThreadId();
    }
    Account account = AccountHelper.getAccount(context, fromEmail);
    // Without an account there is no sender name, address or provider, so nothing is stored and
    // the caller gets no signal beyond the log line.
    if (account == null) {
      DebugLogger.e("save with null account error");
      return;
    }
    // The sender is always the account itself, passed as a one-element from array.
    Member from = new Member(account.getDisplayName(), account.getEmail());
    // The same placeholder UID goes to the row and to its extra info, and the folder list holds
    // exactly one name, the one chosen for the provider.
    db.addDraftMessage(
        account.getEmail(), new Member[] {
            from
        }, to.toArray(new Member[to.size()]),
        cc.toArray(new Member[cc.size()]),
        bcc.toArray(new Member[bcc.size()]),
        buildDraftHeaders(account, quoteData, date), subject, previewContent, htmlContent,
        attachments, imagesToEmbed, date, -10000,  // negative placeholder UID
            quoteThreadId, messageType, new String[] {
            getSentFolderName(
                context, account)
        }, buildExtraInfo(db, account, -10000,// negative placeholder UID
            quoteThreadId),
        messageStatus);
  }

  /**
   * Only recipients, subject, preview and HTML content, attachments and date come from the
   * arguments; headers, thread id, type, extra info and status are copied from pendingMessage, so
   * the message keeps its Message-ID and thread.
   */
  public static void updatePendingMessage(Account account, DataSource db,
      ArrayList<Member> to, ArrayList<Member> cc, ArrayList<Member> bcc, String subject,
      String maskContent, String htmlContent,
      ArrayList<Attachment> attachments, ArrayList<Attachment> imagesToEmbed, Date date,
      SolnerioMessage pendingMessage) {
    if (account == null) {
      DebugLogger.e("save with null account error");
      return;
    }
    Member from = new Member(account.getDisplayName(), account.getEmail());
    db.updatePendingToSendMessage(
        pendingMessage.getId(),
        account.getEmail(), new Member[] {
            from
        }, to.toArray(new Member[to.size()]),
        cc.toArray(new Member[cc.size()]),
        bcc.toArray(new Member[bcc.size()]),
        pendingMessage.getHeaders(), subject, maskContent, htmlContent, attachments, imagesToEmbed,
        date, pendingMessage.getThreadId(), pendingMessage.getType(),
        pendingMessage.getGmailExtraInfo(), pendingMessage.getStatus());
  }

  public static SolnerioMessage getPendingMessage(DataSource db, long latestThreadId,
      String fromEmail) {
    return db.getPendingToSendMessageByThreadId(latestThreadId, fromEmail);
  }

  public static void deleteDrafts(Context context, DataSource db, String fromEmail, long threadId) {
    // Draft ids are read before deletion so the failure notification for each draft can still be
    // cancelled.
    long[] results = db.getDraftMessageIds(fromEmail, threadId);
    if (results != null && results.length > 0) {
      int length = results.length;
      for (int i = 0; i < length; i++) {
        long messageId = results[i];
        NotificationHelper.cancelNotificationForFailToSendSaveAsDraft(
            context, fromEmail, messageId);
      }
    }
    // The group id is read before the drafts are removed; afterwards the thread is recounted first
    // and then its group.
    long groupId = db.findGroupIdByThreadId(threadId);
    db.deleteDraftInThread(fromEmail, threadId);

    GroupingHelper.updateThread(db, fromEmail, threadId);
    GroupingHelper.updateGroup(db, fromEmail, groupId);
  }


  public static void deletePendingMessage(Context context, DataSource db,
      String fromEmail, long threadId) {
    // Cancels the failure notification keyed by this thread id, then removes the pending message
    // stored for that thread.
    NotificationHelper.cancelNotificationForFailToSendSaveAsDraft(context, fromEmail,
        threadId);
    db.deletePendingToSendMessage(threadId);
  }

  /**
   * Each call creates a new Message-ID and a pending-send header holding date in epoch
   * milliseconds. When the quoted message has a Message-ID, In-Reply-To and References are both
   * set to that single id, so a reply to <a@b> gets References <a@b> with no earlier ancestors;
   * otherwise only the two base headers are returned.
   */
  private static MailHeader[] buildDraftHeaders(Account account, SolnerioMessage quoteData,
      Date date) {
    String messageId = MessageContentHelper.generateMessageId(account.getEmail());
    String inReplyTo = null;
    long quoteGmailThreadId = -1;
    if (quoteData != null) {
      MailHeader header = quoteData.getHeader("Message-ID");
      inReplyTo = header != null ? header.value : null;
      quoteGmailThreadId = quoteData.getThreadId();
    }
    if (inReplyTo != null) {
      return new MailHeader[] {
          new MailHeader("Message-ID", messageId),
          new MailHeader("In-Reply-To", inReplyTo),
          new MailHeader("References", inReplyTo),
          new MailHeader("X-WEMAIL-PENDING-SEND-MESSAGE-ID", String.valueOf(date.getTime()))
      };
    } else {
      return new MailHeader[] {
          new MailHeader("Message-ID", messageId),
          new MailHeader("X-WEMAIL-PENDING-SEND-MESSAGE-ID", String.valueOf(date.getTime()))
      };
    }
  }

  /**
   * Maps the provider code to a folder name: 0 gives the literal \Sent, 1 to 3 give Sent, 5 uses
   * the account's custom IMAP mapping when it has a sent folder and Sent otherwise, and any other
   * code, 4 included, gets MailFolderConst.WEMAIL_SENT.
   */
  private static String getSentFolderName(Context context, Account account) {
    String sentFolderName = "";
    switch (account.getProvider()) {
      case 0:
        sentFolderName = "\\Sent";
        break;
      case 1:
        sentFolderName = "Sent";
        break;
      case 2:
        sentFolderName = "Sent";
        break;
      case 3:
        sentFolderName = "Sent";
        break;
      case 5:
        CustomImapUtil.CustomImapFolderMapping mapping = CustomImapUtil.getFolderMappingObj(context,
            account.getEmail());
        if (mapping != null && mapping.hasSent()) {
          sentFolderName = mapping.sent;
        } else {
          sentFolderName = "Sent";
        }
        break;
      default:
        sentFolderName = MailFolderConst.WEMAIL_SENT;
        break;
    }
    return sentFolderName;
  }

  private static MailExtraInfo buildExtraInfo(DataSource db,
      Account account, long uid, long quoteThreadId) {
    MailExtraInfo extraInfo = null;
    // Only provider 0 gets a GmailExtraInfo; every other code gets a plain MailExtraInfo with the
    // same uid and flags.
    switch (account.getProvider()) {
      case 0:
        // Math.random() is in [0,1), so both generated ids fall in the range from -Long.MAX_VALUE
        // up to 0.
        long gmailMessageId = (long) -(Math.random() * Long.MAX_VALUE);
        long gmailThreadId = (long) -(Math.random() * Long.MAX_VALUE);
        // A reply replaces the random thread id with the one stored for the quoted thread, so the
        // draft joins that thread.
        if (quoteThreadId >= 0) {
          gmailThreadId = db.getGmailThreadIdByThreadId(quoteThreadId);
        }
        extraInfo = new GmailExtraInfo(uid, gmailMessageId, gmailThreadId, new String[] {
            "\\Sent"
        }, true, false);
        break;
      case 1:
        extraInfo = new MailExtraInfo(uid, true, false);
        break;
      case 2:
        extraInfo = new MailExtraInfo(uid, true, false);
        break;
      case 3:
        extraInfo = new MailExtraInfo(uid, true, false);
        break;
      case 5:
        extraInfo = new MailExtraInfo(uid, true, false);
        break;
      default:
        extraInfo = new MailExtraInfo(uid, true, false);
        break;
    }
    return extraInfo;
  }
}
