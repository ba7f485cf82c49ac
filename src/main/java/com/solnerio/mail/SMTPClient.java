/*
 * Opens authenticated SMTP connections with JavaMail and sends MimeMessages through them,
 * reporting each outcome to a listener. sendMail asks getConnectedTransport for a transport. That
 * method reads the account's outgoing server and auth type, then calls either connectToSmtp
 * (username and password, with properties built by newProperties from the SecurityType) or
 * connectToSmtpThroughOAuth (XOAUTH2 token), retrying up to a try count. Each connect builds its
 * own Session, so no connection state is shared between calls; only the lazily created singleton
 * is static. testConnection uses the same path with a single try and closes the transport
 * afterwards.
 */
package com.solnerio.mail;

import android.text.TextUtils;

import com.sun.mail.smtp.SMTPSendFailedException;
import com.sun.mail.smtp.SMTPTransport;
import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.IllegalWriteException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;
import com.solnerio.AccountLogReport;
import com.solnerio.CrashReport;
import com.solnerio.LogReport;
import com.solnerio.exception.AccountNotFoundException;
import com.solnerio.exception.CannotConnectToSMTPHostException;
import com.solnerio.helper.OAuthHelper;
import com.solnerio.model.Account;
import com.solnerio.service.listener.OnSendMailFinishListener;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.LogUtil;

import java.util.Properties;

public class SMTPClient {
    private static final String TAG = "SMTPClient";
    /**
     * Created on the first getInstance call; initClient replaces it with a new object every time
     * it is called.
     */
    private static SMTPClient instance = null;
    /**
     * Passed to session.setDebug for every connection getConnectedTransport opens; nothing in this
     * class sets it to true.
     */
    private static boolean DEBUG = false;


    public static void initClient(){
        instance = new SMTPClient();
    }

    public static SMTPClient getInstance(){
        if(instance == null){
            initClient();
        }
        return instance;
    }

    /**
     * Connects with XOAUTH2 SASL over a channel that must upgrade with STARTTLS. The account email
     * is the login name and the token travels in the properties. Unlike newProperties, only the
     * connection timeout is set here, and a timeout of zero or below leaves JavaMail's default.
     */
    public SMTPTransport connectToSmtpThroughOAuth(
            String smtpHost,
            int smtpPort,
            String emailAddress,
            String accessToken,
            int timeout,
            boolean isDebug) throws MessagingException {
        Properties props = new Properties();
        props.put("mail.smtp.starttls.enable", "true");
        props.put("mail.smtp.starttls.required", "true");
        props.put("mail.smtp.sasl.enable", "true");
        props.put("mail.smtp.sasl.mechanisms", "XOAUTH2");
        props.put("mail.imaps.sasl.mechanisms.oauth2.oauthToken", accessToken);
        if (timeout > 0) {
            props.put("mail.smtp.connectiontimeout", timeout);
        }
        Session session = Session.getInstance(props);
        session.setDebug(isDebug);
        // The URLName is null because host, port and credentials come from the connect call below.
        SMTPTransport transport = new SMTPTransport(session, null);
        // The access token is given through the session properties
        final String emptyPassword = "";
        transport.connect(smtpHost, smtpPort, emailAddress, emptyPassword);
        return transport;
    }

    /**
     * Builds the password-login properties, with auth always on. STARTTLS types require the
     * upgrade, SSL types require an SSL socket from the start, and TYPE_NONE or null adds neither.
     * For example, TYPE_STARTTLS_ACCEPT_ALL with timeout 30000 gives auth, starttls.enable and
     * starttls.required, ssl.trust set to "*", and both timeouts set to 30000.
     */
    private Properties newProperties(SecurityType type, int timeout) {
        String host = "mail.smtp";
        Properties props = newBaseProperties(host);
        if (SecurityType.isSTARTTLS(type)) {
            DebugLogger.wtf("isSTARTTLS");
            props.put(host + ".starttls.enable", "true");
            props.put(host + ".starttls.required", "true");
        } else if (SecurityType.isSSL(type)) {
            DebugLogger.wtf("isSSL");
            props.put(host + ".ssl.enable", "true");
            props.put(host + ".ssl.required", "true");
        }
        if (SecurityType.acceptAll(type)) {
            props.put(host + ".ssl.trust", "*");
        }
        // A timeout of 0 or below sets neither the connect nor the read timeout; the sending path
        // passes -1.
        if(timeout > 0){
            props.put(host + ".connectiontimeout", timeout);
            props.put(host + ".timeout", timeout);
        }
        return props;
    }

    private Properties newBaseProperties(String host) {
        Properties props = new Properties();
        props.put(host + ".auth", "true");
        return props;
    }

    /**
     * Opens a password-authenticated transport. On failure, connect throws MessagingException (for
     * example AuthenticationFailedException) rather than returning, so any transport returned here
     * is connected.
     */
    public SMTPTransport connectToSmtp(
            String smtpHost,
            int smtpPort,
            SecurityType securityType,
            String username,
            String password,
            int timeout,
            boolean isDebug) throws MessagingException {
        Properties props = newProperties(securityType, timeout);
        Session session = Session.getInstance(props);
        session.setDebug(isDebug);
        SMTPTransport transport = new SMTPTransport(session, null);
        transport.connect(smtpHost, smtpPort, username, password);
        return transport;
    }

    /**
     * Makes a single attempt with the given timeout and reports whether the transport came back
     * connected. The state is read before close, and any MessagingException from connecting yields
     * false.
     */
    public boolean testConnection(Account account, int timeout){
        try {
            Transport transport = getConnectedTransport(account, timeout, 1);
            boolean connected = null != transport ? transport.isConnected() : false;
            if (null != transport) {
                try {
                    transport.close();
                } catch (MessagingException e) {
                    e.printStackTrace();
                }
            }
            return connected;
        } catch (MessagingException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sending path: no explicit timeout (-1) and up to two attempts.
     */
    private Transport getConnectedTransport(Account account) throws  MessagingException{
        return getConnectedTransport(account, -1, 2);
    }


    /**
     * Retries the connection up to tryCount times, rereading the account's outgoing server on each
     * pass. It returns the transport on success and null after the last failed try, except that an
     * AuthenticationFailedException recorded as the latest cause is rethrown. A non-SMTP server
     * throws UnsupportedOperationException on the first pass, with no retry.
     */
    private Transport getConnectedTransport(Account account, int connectionTimeout, int tryCount)
            throws  MessagingException {
        int count = 0;
        Transport t = null;
        MessagingException cause = null;
        while (true) {
            ServerInformation serverInformation = account.getOutgoingServer();
            if (serverInformation.getProtocol() != Protocol.SMTP) {
                String errorMsg = "SMTPClient Only Support SMTP protocol";
                AccountLogReport.e(TAG,
                        account.getEmail(), "SMTPClient Only Support SMTP protocol, input protocol:"+serverInformation.getProtocol());
                throw new UnsupportedOperationException(errorMsg);
            }

            // Auth types other than 0 and 1 match no case; t stays null and the pass counts as a
            // failed try with no new cause recorded.
            switch (account.getAuthType()){
                case 0: // password login
                    try{
                        t = connectToSmtp(serverInformation.getHostname(), serverInformation.getPort(),
                                serverInformation.getSecurityType(), account.getOutgoingServerUsername(),
                                account.getOutgoingServerPassword(), connectionTimeout, DEBUG);
                    } catch (MessagingException e) {
                        cause = e;
                        LogReport.e(TAG,
                                "Password login|MessagingException|a:"+account.getEmail()+"| " +cause.toString());

                    }
                    break;
                case 1: // OAuth login
                    try {
                        t = connectToSmtpThroughOAuth(serverInformation.getHostname(),
                                serverInformation.getPort(), account.getEmail(),
                                account.getAccessToken(), connectionTimeout, DEBUG);
                    } catch (MessagingException e) {
                        cause = e;
                        DebugLogger.e("MessagingException|a:"+account.getEmail()+"| " +cause.toString());
                        DebugLogger.e("Trying to refresh Accessing Token... |a:"+account.getEmail());
                        // The next loop pass calls account.getAccessToken() again, so it can use a
                        // new token if the refresh stores it on the account. The outcome of the
                        // refresh is only logged.
                        if(OAuthHelper.refreshAccessToken(account)){
                            LogReport.d(TAG, "refresh token success|a:"+account.getEmail());
                        }else{
                            LogReport.e(TAG, "refresh token unsuccessful|a:"+account.getEmail()+"|MessagingException|" + cause.toString());
                        }
                    }
                    break;
            }
            if(null != t){
                DebugLogger.wtf(" t != null, try count:"+ count);
                break;
            }else{
                DebugLogger.wtf(" t == null, try count:"+count);
                count++;
            }
            // Example with tryCount 2: a first failure makes count 1 and loops again; a second
            // failure makes count 2 and stops here.
            if(count >= tryCount){
                break;
            }
        }

        // Reached only when every try failed, because success breaks out before count reaches
        // tryCount. cause holds the latest recorded MessagingException, so only an authentication
        // failure is rethrown. Any other failure returns null, which sendMail turns into
        // CannotConnectToSMTPHostException.
        if (count == tryCount) {
            // We could not recover from a bad server or bad account information.
            t = null;
            LogReport.e(TAG, "getConnectedTransport|account:"+account.getEmail()+"|"
                    +"login retry limit reached "+tryCount);

            if(cause instanceof AuthenticationFailedException){
                LogReport.e(TAG, "getConnectedTransport|account:"+account.getEmail()+"|"
                        +"AuthenticationFailedException:"+cause.getMessage());
                throw cause;
            }
        }
        return t;
    }

    /**
     * Connects, tags the message, sends it to all recipients and calls onMailSent; every failure
     * goes to onError. A missing account and SMTP send failures are reported only, while
     * connection failures and other MessagingExceptions are reported and then rethrown. The
     * transport is closed in every case, and close errors are logged and swallowed.
     */
    public void sendMail(Account account, long requestId, MimeMessage message, OnSendMailFinishListener onSendMailFinishListener)
            throws MessagingException, CannotConnectToSMTPHostException {
        Transport transport = null;
        try {

            if(null == account)
                throw new AccountNotFoundException("Account not available");

            transport = getConnectedTransport(account);
            if (transport == null) {
                throw new CannotConnectToSMTPHostException();
            }
            // The request id becomes the Message-ID header value, tying the sent message to the id
            // passed to the listener.
            message.addHeader("Message-ID", String.valueOf(requestId));

            // BCC addresses are copied into a BCC header joined with a comma and two spaces. They
            // are still delivered, because getAllRecipients includes BCC recipients.
            Address[] bcc = message.getRecipients(Message.RecipientType.BCC);
            if (bcc != null && bcc.length > 0) {
                message.addHeader("BCC", TextUtils.join(",  ", bcc));
            }
            transport.sendMessage(message, message.getAllRecipients());

            onSendMailFinishListener.onMailSent(requestId, message);
        } catch (AccountNotFoundException e) {
            CrashReport.logHandledException(e);
            onSendMailFinishListener.onError(requestId, e);
            LogUtil.printStackTrace(e);
        } catch (CannotConnectToSMTPHostException e) {
            onSendMailFinishListener.onError(requestId, e);
            LogUtil.printStackTrace(e);
            throw e;
        } catch (SMTPSendFailedException e) {
            LogReport.e(TAG, "sendMail|account:"+account.getEmail()+"|"
                    +"SMTPSendFailedException:"+e.getMessage());
            CrashReport.logHandledException(e);
            onSendMailFinishListener.onError(requestId, e);
            LogUtil.printStackTrace(e);
        } catch (MessagingException e) {
            CrashReport.logHandledException(e);
            onSendMailFinishListener.onError(requestId, e);
            LogUtil.printStackTrace(e);
            throw e;
        } finally {
            if (transport != null) {
                try {
                    transport.close();
                } catch (Exception e) {
                    CrashReport.logHandledException(e);
                    DebugLogger.e("sendMail unable to close. just ignore it for now");
                    LogUtil.printStackTrace(e);
                }
            }
        }
    }
}
