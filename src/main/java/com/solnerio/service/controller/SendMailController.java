/*
 * Turns one locally stored pending-to-send message into a MIME message, submits it over SMTP, and
 * records the outcome back in the DataSource. sendMail loads the pending row by id, rejects a
 * missing account, message or sender, exits if the row already reports sending or sent, then marks
 * it with status 2 before building anything. It assembles the text/HTML alternative and any
 * attachments, downloading missing attachment files over IMAP first. It then hands the message and
 * a listener to SMTPClient. The listener either finishes a success (optional Sent-folder append,
 * broadcast, status 3, timing report) or turns any failure into a draft with a notification. A
 * TimeEvent keyed by action, account and pending id is started at the top of sendMail and removed
 * in each finishing path.
 */
package com.solnerio.service.controller;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;

import android.content.Context;
import android.text.TextUtils;

import com.sun.mail.smtp.SMTPSendFailedException;
import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import com.solnerio.AccountLogReport;
import com.solnerio.CrashReport;
import com.solnerio.analytics.GATrackerManager;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.database.DataSource;
import com.solnerio.exception.CannotConnectToIMAPHostException;
import com.solnerio.exception.CannotConnectToSMTPHostException;
import com.solnerio.exception.DownloadAttachmentsFailedException;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.helper.MessageHelper;
import com.solnerio.helper.NotificationHelper;
import com.solnerio.mail.IMAPClient;
import com.solnerio.mail.IMAPSession;
import com.solnerio.mail.SMTPClient;
import com.solnerio.mail.model.WemailMimeMessage;
import com.solnerio.model.Account;
import com.solnerio.model.Attachment;
import com.solnerio.model.MailHeader;
import com.solnerio.model.Member;
import com.solnerio.model.PendingNewUidMessage;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.service.listener.OnSendMailFinishListener;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.FileUtil;
import com.solnerio.util.LogUtil;
import com.solnerio.util.MailFolderHelper;
import com.solnerio.util.TimeEvent;
import com.solnerio.util.TimerUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;

/**
 * Each send runs through sendMail, and every outcome reaches the DataSource and the UI through the
 * listener built by newSendMailFinishListener.
 */
public class SendMailController extends MailServiceComponent {
    private static final String TAG = "SendMailController";

    public SendMailController(Context context, DataSource ds) {
        super(context, ds);
    }

    /**
     * Every failure after the initial status guard is reported through the listener rather than
     * thrown: early validation failures call onError directly, and exceptions raised while
     * building are caught below and passed to onError. pendingMsgId is the local id of the
     * pending-to-send row, not an IMAP UID.
     */
    public void sendMail(final IMAPClient imapClient, final Account a,
            final long pendingMsgId) throws AuthenticationFailedException {
    	// The string form of this event is the timer key; onMailSent rebuilds an equal event from
    	// the same action, email, provider and pending id so it can read and clear the duration.
    	TimeEvent timeEvent = new TimeEvent("send_mail", a != null ? a.getEmail() : null,
                a != null ? a.getProvider() : 0);
        timeEvent.setDetails(String.valueOf(pendingMsgId));
        TimerUtil.recordStartTime(timeEvent.toString());

        final DataSource ds = getDS();
        final OnSendMailFinishListener listener = newSendMailFinishListener(imapClient);
        // These early exits call onError, which goes to the draft handler; when the row itself is
        // missing, that handler finds nothing and only logs.
        if (accountNotAvaliable(a)) {
            DebugLogger.e("a:null");
            listener.onError(pendingMsgId, new Exception(
                    "account not available"));
            return;
        }

        SolnerioMessage msg = ds.getPendingToSendMessage(pendingMsgId);
        if (msg == null) {
            DebugLogger.e("msg:null");
            listener.onError(pendingMsgId, new Exception("null message"));
            return;
        }

        if (msg.getFrom() == null) {
            DebugLogger.e("sender:null");
            listener.onError(pendingMsgId, new Exception(
                    "no sender provided"));
            return;
        }
        
        // check whether current thread should exit
     	if (msg.isSending() || msg.isSent()) {
     		DebugLogger.e("sendMail|pending to send m:" + msg.getId()
         			+ " status is already sending or sent. exiting...");
     		TimerUtil.removeTimeEvent(timeEvent.toString());
     		return;
     	}
     	
     	DebugLogger.e("sendMail|setting pending to send m:" + msg.getId()
     			+ " from status:" + msg.getStatus() + " to status:2");
     	// The row is marked before the slow build and download steps, so the status is already
     	// changed while those steps run.
     	ds.updatePendingToSendMessageStatus(msg.getId(), 2);

        MailHeader[] headerArr;
        // The stored Message-ID value and a session for the account's IMAP security type are
        // passed to WemailMimeMessage.
        String mId = msg.getHeader("Message-ID").value;
        try {
            MimeMessage mimeMessage = new WemailMimeMessage(
                    IMAPSession.getSession(a.getImapSecurityType()), mId);
            DebugLogger.e("WemailMimeMessage: " + mId);

            // MimeUtility.encodeText returns plain ASCII text unchanged and wraps non-ASCII text
            // in an RFC 2047 encoded word; it can throw UnsupportedEncodingException, which is
            // caught below.
            InternetAddress from = new InternetAddress();
            from.setPersonal(MimeUtility.encodeText(msg.getFrom().getName()));
            from.setAddress(MimeUtility.encodeText(msg.getFrom().getEmail()));
            mimeMessage.setFrom(from);

            mimeMessage.setSubject(msg.getSubject());
            mimeMessage.setSentDate(new Date());

            InternetAddress[] recipients;
            if (msg.getTo() != null) {
                Member[] to = msg.getTo();
                if (to.length > 0) {
                    recipients = new InternetAddress[to.length];
                    for (int i = 0; i < to.length; i++) {
                        // Each recipient is parsed from a string of the form "Name" <email>, with
                        // only the name encoded, so a non-ASCII name becomes an encoded word
                        // inside the quotes.
                        recipients[i] = new InternetAddress(
                                "\"" + MimeUtility.encodeText(to[i].getName()) + "\" <"
                                        + to[i].getEmail() + ">");
                    }
                    mimeMessage.addRecipients(Message.RecipientType.TO, recipients);
                }
            }

            if (msg.getCc() != null) {
                Member[] cc = msg.getCc();
                if (cc.length > 0) {
                    recipients = new InternetAddress[cc.length];
                    for (int i = 0; i < cc.length; i++) {
                        recipients[i] = new InternetAddress(
                                "\"" + MimeUtility.encodeText(cc[i].getName()) + "\" <"
                                        + cc[i].getEmail() + ">");
                    }
                    mimeMessage.addRecipients(Message.RecipientType.CC, recipients);
                }
            }

            if (msg.getBcc() != null) {
                Member[] bcc = msg.getBcc();
                if (bcc.length > 0) {
                    recipients = new InternetAddress[bcc.length];
                    for (int i = 0; i < bcc.length; i++) {
                        recipients[i] = new InternetAddress(
                                "\"" + MimeUtility.encodeText(bcc[i].getName()) + "\" <"
                                        + bcc[i].getEmail() + ">");
                    }
                    mimeMessage.addRecipients(Message.RecipientType.BCC, recipients);
                }
            }

            // copy the stored headers onto the outgoing message
            headerArr = msg.getHeaders();
            if (headerArr != null) {
                for (MailHeader mHeader : headerArr) {
                    mimeMessage.addHeader(mHeader.field, mHeader.value);
                }
            }

            // TextUtils.isEmpty treats both null and "" as absent, so each flag is true only for
            // non-empty content.
            boolean textMessageExists = !TextUtils.isEmpty(msg.getContent());
            boolean htmlMessageExists = !TextUtils.isEmpty(msg.getHtmlContent());
            MimeBodyPart textPart = null, htmlPart = null;
            MimeMultipart mainContent = new MimeMultipart();
            // In multipart/alternative, readers show the last part they support, so the text part
            // is added before the HTML part.
            mainContent.setSubType("alternative");

            if (textMessageExists) {
                textPart = new MimeBodyPart();
                textPart.setContent(msg.getContent(), "text/plain; charset=UTF-8");
            }

            if (htmlMessageExists) {
                htmlPart = new MimeBodyPart();
                htmlPart.setContent(msg.getHtmlContent(), "text/html; charset=UTF-8");
            }

            if (textMessageExists && htmlMessageExists) {
                mainContent.addBodyPart(textPart);
                mainContent.addBodyPart(htmlPart);
            } else if (textMessageExists) { // if only text message, set text as main content
                mainContent.addBodyPart(textPart);
            } else if (htmlMessageExists) {
                mainContent.addBodyPart(htmlPart);
            } else {
                // With neither text nor HTML, one empty text/plain part is added so the
                // alternative multipart always holds at least one part.
                BodyPart dummyHtml = new MimeBodyPart();
                dummyHtml.setContent("", "text/plain; charset=UTF-8");
                mainContent.addBodyPart(dummyHtml);
            }

            MimeMultipart attachmentContent = null;
            Attachment[] attachmentArray = msg.getAttachments();
            // With attachments, the tree becomes a default multipart holding the alternative
            // multipart, wrapped in one body part, followed by one part per attachment; with none,
            // the alternative multipart is used directly.
            if (attachmentArray != null && attachmentArray.length > 0) {
                attachmentContent = new MimeMultipart();
                MimeBodyPart mimeMainContent = new MimeBodyPart();
                mimeMainContent.setContent(mainContent);
                attachmentContent.addBodyPart(mimeMainContent);
               
                
                // Attachments from the same source message share one UID lookup through this map,
                // keyed by att.getUid().
                HashMap<Long, PendingNewUidMessage> uidMsgMap = new HashMap<Long, PendingNewUidMessage>();
                PendingNewUidMessage uidMsg;
                PendingNewUidMessage[] uidMsgArr;
                // the download result carries over between attachments
                boolean result = false;
                for (Attachment att : attachmentArray) {
                	DebugLogger.e("file " + att.getLocalFilePath());
                    File file = new File(att.getLocalFilePath());
                    DebugLogger.e("file " + file.getName());
                    DebugLogger.e("att " + att.getName());
                    DebugLogger.e("encoding " + att.getEncoding());
                    // A missing local file is fetched into att.getLocalFilePath(), so the
                    // FileDataSource below reads the downloaded copy.
                    if (!file.exists()) {
                    	uidMsg = uidMsgMap.get(att.getUid());
                        if (uidMsg == null) {                    	
	                    	uidMsgArr = ds.getPendingNewUidMsgsByMsgIds(
	                    			att.getAccount(), new long[] {att.getUid()});
	                    	// When no UID mapping exists, the attachment is skipped entirely and
	                    	// is not added to the message.
	                    	if (uidMsgArr == null || uidMsgArr.length == 0) {
	                    		DebugLogger.e("downloadAttachment|transform msgId to uid returns 0");
	                    		continue;
	                    	}
	                    	uidMsg = uidMsgArr[0];
	                    	uidMsgMap.put(att.getUid(), uidMsg);
                        }
                    	
                    	if (null != uidMsg) {
                    		DebugLogger.e("downloadAttachment from u:" + uidMsg.getTempUid() + "|f:" + uidMsg.getFolder());
                    		result = imapClient.downloadAttachment(
                        			AccountHelper.getAccount(getContext(), att.getAccount()),
                        			uidMsg.getFolder(),
                        			uidMsg.getTempUid(),
                        			att.getPartId(),
                        			att.getEncoding(), 
                        			att.getName(), 
                        			att.getLocalFilePath(), 
                        			null);
                    	}                    	
	                    // On a failed download, the partial file is deleted and the exception is
	                    // thrown to the catch below, which reports it through onError and so keeps
	                    // the message as a draft.
	                    if (!result) {
	                    	FileUtil.safeDelete(file);
	                        LogUtil.e(TAG, "FileUtil.safeDelete(file)");
	                        throw new DownloadAttachmentsFailedException(
	                                "Fail to download Attachment");
	                    }
                    }

                    MimeBodyPart attachmentMimePart = new MimeBodyPart();
                    FileDataSource fds = new FileDataSource(file);
                    attachmentMimePart.setDataHandler(new DataHandler(fds));
                    attachmentMimePart.setFileName(att.getName());
                    // An inline part gets Content-ID <name>, so HTML content can reference it as
                    // cid:name; other parts keep the default disposition.
                    if (att.isInline()) {
                        attachmentMimePart.setContentID("<" + att.getName() + ">");
                        attachmentMimePart.setDisposition("inline");
                    }
                    attachmentContent.addBodyPart(attachmentMimePart);
                }
            }

            if (attachmentContent != null) {
                mimeMessage.setContent(attachmentContent);
            } else {
                mimeMessage.setContent(mainContent);
            }
                        
            // Holding the class lock means only one thread in this process is inside this block at
            // a time, across all controller instances.
            synchronized (SendMailController.class) {
            	// skip sending if the message has already been sent
            	if (!msg.isSent()) {
            		SMTPClient.getInstance().sendMail(a, pendingMsgId, mimeMessage,
                            listener);
            	}
            }
        } catch (UnsupportedEncodingException e) {
        	CrashReport.logHandledException(e);
            listener.onError(pendingMsgId, e);
            LogUtil.printStackTrace(e);
        } catch (DownloadAttachmentsFailedException e) {
        	CrashReport.logHandledException(e);
            listener.onError(pendingMsgId, e);
            LogUtil.printStackTrace(e);
        } catch (AuthenticationFailedException e) {
            // This catch must come before MessagingException because AuthenticationFailedException
            // is its subclass; unlike most other failures, it is not sent to CrashReport.
            listener.onError(pendingMsgId, e);
            LogUtil.printStackTrace(e);
        } catch (MessagingException e) {
        	CrashReport.logHandledException(e);
            listener.onError(pendingMsgId, e);
            LogUtil.printStackTrace(e);
        } catch (CannotConnectToSMTPHostException e) {
            // SMTP connection failures also go to onError without a crash report.
            listener.onError(pendingMsgId, e);
            LogUtil.printStackTrace(e);
        }
    }
    
    /**
     * Provider codes 1 and 3 always copy, 5 defers to a per-email app setting, and any other code
     * skips the copy; for example, provider 2 returns false.
     */
    private boolean shouldCopyToSentFolder(Account account) {
    	switch (account.getProvider()) {
		case 1:
			return true;
		case 3:
			return true;
		case 5:
			return AppConfigHelper.getCustomImapCopySent(getContext(), account.getEmail());
		default:
			return false;
		}
    }
    
    /**
     * Both onError overloads end in the same draft handling, so SMTP send failures and build
     * failures leave the same state behind.
     */
    private OnSendMailFinishListener newSendMailFinishListener(final IMAPClient imapClient) {
    	return new OnSendMailFinishListener() {
    		@Override
    		public void onMailSent(long msgId, MimeMessage mimeMsg) {
    			DataSource ds = getDS();
                
    			// The pending row is reloaded by id, so its thread, account and attachments come
    			// from the DataSource rather than from the MIME message.
    			SolnerioMessage pendingMsg = ds.getPendingToSendMessage(msgId);
                long msgGId = ds.findGroupIdByThreadId(pendingMsg.getThreadId());
                
                Account account = AccountHelper.getAccount(getContext(),
    	                pendingMsg.getAccount());
                
                // copy the sent message to the sent folder
                if (shouldCopyToSentFolder(account)) {
	                // Append failures are logged and swallowed, so the broadcast, the status
	                // update and the timing below still run when the Sent copy fails.
	                try {
	                	DebugLogger.d("appendMail a:" + account.getEmail()
	                            + "p:" + account.getProvider());
	                	
	                	// An empty folder mapping skips the append without any error.
	                	String sentFolder = getSentFolder(account);
	                	if (!TextUtils.isEmpty(sentFolder)) {
		                    // The copy is appended with the \Seen flag, so it appears as read in
		                    // the Sent folder.
		                    imapClient.appendMail(account, sentFolder, new String[] {"\\Seen"}, mimeMsg);
	                	}
	    			} catch (MessagingException e) {
	    				CrashReport.logHandledException(e);
	    				LogUtil.printStackTrace(e);
	    			} catch (CannotConnectToIMAPHostException e) {
	    				CrashReport.logHandledException(e);
	    				LogUtil.printStackTrace(e);
					}
                }
                
                // send broadcast
                sendMailSentIntent(msgGId, pendingMsg.getThreadId(), pendingMsg.getId());

                // set pending to be sent
                DebugLogger.e("sendMail|setting pending to send m:" + pendingMsg.getId()
            			+ " from status:" + pendingMsg.getStatus() + " to status:3");
                // Status 3 is written only after the broadcast is sent.
                ds.updatePendingToSendMessageStatus(msgId, 3);

                // The fail-to-send notification for this account is refreshed after the status
                // change.
                NotificationHelper.updateFailToSendNotification(getContext(), pendingMsg.getAccount());
                
                // This event must match the one built in sendMail in all four parts; otherwise
                // getDuration looks up a different key.
                TimeEvent timeEvent = new TimeEvent("send_mail", account.getEmail(), 
                		account.getProvider());
                timeEvent.setDetails(String.valueOf(pendingMsg.getId()));
                Integer result = TimerUtil.getDuration(timeEvent.toString());
        		TimerUtil.removeTimeEvent(timeEvent.toString());
        		
        		// The label is the attachment count as a string; for example, three attachments
        		// give "3" and a null array gives "0".
        		GATrackerManager.sendTiming(timeEvent.getAction(), 
        				result, 
        				timeEvent.getProvider(), 
        				pendingMsg.getAttachments() != null ? String.valueOf(pendingMsg.getAttachments().length) : String.valueOf(0));
    		}
    		
    		@Override
    		public void onError(long localMessageId, Exception e) {
    			// Any failure passed here, whether from validation, building, download or
    			// submission, reaches the same draft handler.
    			performOnErrorNotifyAndSetAsDraft(localMessageId, e);
    		}

    		// This overload receives SMTPSendFailedException and treats it exactly like the
    		// generic one.
    		@Override
    		public void onError(long localMessageId, SMTPSendFailedException e) {
    			performOnErrorNotifyAndSetAsDraft(localMessageId, e);
    		}
    	};
    }
    
    @SuppressWarnings("unused")
	private void performOnErrorNotifyAndSetAsFailToSendMessage(long msgId, Exception e) {
    	
    	DebugLogger.e("Failed to send message, m:" + msgId + "|e:" + e.toString());
    	
    	DataSource ds = getDS();
    	SolnerioMessage pendingMsg = ds.getPendingToSendMessage(msgId);
    	if (pendingMsg != null) {
    		
    		// set pending to be fail to send
    		DebugLogger.e("sendMail|setting pending to send m:" + pendingMsg.getId()
        			+ " from status:" + pendingMsg.getStatus() + " to status:4");
    		ds.updatePendingToSendMessageStatus(msgId, 4);
    		
	        NotificationHelper.updateFailToSendNotification(getContext(), pendingMsg.getAccount());
	
	        long msgGId = ds.findGroupIdByThreadId(pendingMsg.getThreadId());
	        sendFailToSendMailIntent(msgGId, pendingMsg.getThreadId(),
	                pendingMsg.getId(), pendingMsg.getSubject());
	
	        TimeEvent timeEvent = new TimeEvent("send_mail", pendingMsg.getAccount());
	        timeEvent.setDetails(String.valueOf(pendingMsg.getId()));
	        TimerUtil.removeTimeEvent(timeEvent.toString());
	        
	        String logMessage = "failToSend|msgId:" + pendingMsg.getId() + "|subject:" + pendingMsg.getSubject();
	        if (pendingMsg.getAttachments() != null) {
	        	logMessage += ("|attachments:" + pendingMsg.getAttachments().length);
	        }
	    	logMessage += ("|e:" + e.toString());
	        
	        AccountLogReport.e(TAG, pendingMsg.getAccount(), logMessage);
    	} 	
    }
    
    // after a failed send, keep the pending message as a draft and notify the user
    private void performOnErrorNotifyAndSetAsDraft(long msgId, Exception e) {    	
    	// When the pending row no longer exists, this log line is the only effect.
    	DebugLogger.e("Failed to send message, m:" + msgId + "|e:" + e.toString());
    	
    	DataSource ds = getDS();
    	SolnerioMessage pendingMsg = ds.getPendingToSendMessage(msgId);
    	if (pendingMsg != null) {
    		
    		// keep pending as draft
    		DebugLogger.e("sendMail|setting pending to send m:" + pendingMsg.getId()
        			+ " from status:" + pendingMsg.getStatus() + " to status:8");
    		// The row is kept through updatePendingToSendAsDraft rather than a plain status write,
    		// and no file or row is deleted here.
    		ds.updatePendingToSendAsDraft(msgId);
    		
	        // The notification carries the pending id and subject, so it can refer to this
	        // specific draft.
	        NotificationHelper.showFailToSendSaveAsDraftNotification(getContext(),
	                pendingMsg.getAccount(), pendingMsg.getId(), pendingMsg.getSubject());

	        // The group id is looked up from the thread so the failure broadcast can address the
	        // conversation as well as the pending id.
	        long msgGId = ds.findGroupIdByThreadId(pendingMsg.getThreadId());
	        sendFailToSendMailIntent(msgGId, pendingMsg.getThreadId(),
	                pendingMsg.getId(), pendingMsg.getSubject());
	
	        // This event is built from the account field with a two-argument constructor, and its
	        // key is then removed from the timer.
	        TimeEvent timeEvent = new TimeEvent("send_mail", pendingMsg.getAccount());
	        timeEvent.setDetails(String.valueOf(pendingMsg.getId()));
	        TimerUtil.removeTimeEvent(timeEvent.toString());
	        
	        // The report line records the id, the subject, the attachment count when attachments
	        // are present, and the exception text.
	        String logMessage = "failToSend|deletePending|msgId:" + pendingMsg.getId() + "|subject:" + pendingMsg.getSubject();
	        if (pendingMsg.getAttachments() != null) {
	        	logMessage += ("|attachments:" + pendingMsg.getAttachments().length);
	        }
	    	logMessage += ("|e:" + e.toString());
	        
	        AccountLogReport.e(TAG, pendingMsg.getAccount(), logMessage);
    	} 	
    }
    
    @SuppressWarnings("unused")
	private void performOnErrorNotifyAndDeletePendingToSendMessage(long msgId, Exception e) {
    	
    	DebugLogger.e("Failed to send message, m:" + msgId + "|e:" + e.toString());
    	
    	DataSource ds = getDS();
    	SolnerioMessage pendingMsg = ds.getPendingToSendMessage(msgId);
    	if (pendingMsg != null) {
    		
    		// set pending to be fail to send no retry
    		DebugLogger.e("sendMail|setting pending to send m:" + pendingMsg.getId()
        			+ " from status:" + pendingMsg.getStatus() + " to status:8");
    		ds.updatePendingToSendMessageStatus(msgId, 8);
    		
	        NotificationHelper.showFailToSendNoRetryNotification(getContext(),
	                pendingMsg.getAccount(), pendingMsg.getId(), pendingMsg.getSubject(), e.getMessage());

	        MessageHelper.deletePendingToSendMessage(ds, pendingMsg);

	        TimeEvent timeEvent = new TimeEvent("send_mail", pendingMsg.getAccount());
	        timeEvent.setDetails(String.valueOf(pendingMsg.getId()));
	        TimerUtil.removeTimeEvent(timeEvent.toString());
	        
	        String logMessage = "failToSend|deletePending|msgId:" + pendingMsg.getId() + "|subject:" + pendingMsg.getSubject();
	        if (pendingMsg.getAttachments() != null) {
	        	logMessage += ("|attachments:" + pendingMsg.getAttachments().length);
	        }
	    	logMessage += ("|e:" + e.toString());
	        
	        AccountLogReport.e(TAG, pendingMsg.getAccount(), logMessage);
    	} 	
    }
    
    /**
     * Broadcasting goes through the result intent helper that this class inherits.
     */
    private void sendFailToSendMailIntent(long groupId, long threadId,
            long pendingId, String subject) {
    	getResultIntentHelper().sendFailToSendMailIntent(groupId, threadId, pendingId, subject);
    }
    
    /**
     * Only onMailSent calls this, and only after the optional Sent-folder append.
     */
    private void sendMailSentIntent(long groupId, long threadId,
            long pendingId) {
    	getResultIntentHelper().sendMailSentIntent(groupId, threadId, pendingId);
    }
 
    /**
     * The app-wide Sent constant is mapped to this provider's folder name for this email; an empty
     * result makes onMailSent skip the append.
     */
    private String getSentFolder(Account account) {
    	
    	int provider = account.getProvider();
        String accountEmail = account.getEmail();
        
        return MailFolderHelper.getProviderDefaultFolderMapping(
        		getContext(), provider, accountEmail, MailFolderConst.WEMAIL_SENT);
    }
}
