/*
 * Outcome of a send, keyed by the original message id; an argument statically typed
 * SMTPSendFailedException selects the narrower onError overload.
 */
package com.solnerio.service.listener;

import com.sun.mail.smtp.SMTPSendFailedException;
import javax.mail.internet.MimeMessage;

public abstract class OnSendMailFinishListener {

	public abstract void onMailSent(long orginalMessageId, MimeMessage mm);

	public abstract void onError(long orginalMessageId, SMTPSendFailedException ex);

	public abstract void onError(long orginalMessageId, Exception ex);
}
