/*
 * Finds working IMAP and SMTP settings for an email address on a background AsyncTask and reports
 * the outcome to a FetchServerConfigListener. The task tries sources in a fixed order: autoconfig,
 * autodiscover, Mozilla's ISP database, then guessing imap. and smtp. host names. Each candidate
 * is accepted only when logins to both servers succeed with the user's credentials. One task at a
 * time is held in mFetchConfigTask, and stopFetchServerConfig cancels it. The MozillaISPDBParser
 * turns the database's XML reply into a MailServerConfig.
 */
package com.solnerio.mail.autoconfig;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import javax.mail.MessagingException;
import com.solnerio.exception.CannotConnectToIMAPHostException;
import com.solnerio.exception.FolderNotFoundException;
import com.solnerio.mail.IMAPClient;
import com.solnerio.mail.MailServerConfig;
import com.solnerio.mail.Protocol;
import com.solnerio.mail.SMTPClient;
import com.solnerio.mail.SecurityType;
import com.solnerio.mail.ServerInformation;
import com.solnerio.mailapi.HttpRequest;
import com.solnerio.model.Account;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.TextUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MailServerAutoConfigAgent {
    public static final int SMTP_NON_ENCRYPTED_PORT = 25;
    public static final int IMAP_NON_ENCRYPTED_PORT = 143;
    public static final int SMTP_SSL_PORT = 465;
    public static final int IMAP_SSL_PORT = 993;
    /**
     * Same value as IMAP_NON_ENCRYPTED_PORT; guessFromDomain tells the two probes apart only by
     * the SecurityType paired with the port.
     */
    public static final int IMAP_STARTTLS_PORT = 143;
    public static final int SMTP_STARTTLS_PORT = 587;

    /**
     * A setting (system property) for the base of Mozilla's ISP database, so that a run can point
     * the lookup at this machine.
     */
    public static final String ISPDB_URL_PROPERTY = "com.solnerio.autoconfig.url";
    /**
     * Default base used by lookupISPDB when the ISPDB_URL_PROPERTY system property is not set.
     */
    private static final String ISPDB_URL = "https://live.mozillamessaging.com";

    Context mContext;
    /**
     * Created once and shared by every task this agent starts; the parser keeps no fields, so
     * reusing it carries no state between lookups.
     */
    MozillaISPDBParser mMozillaISPDBParser;

    public MailServerAutoConfigAgent(Context context) {
        mContext = context;
        mMozillaISPDBParser = new MozillaISPDBParser();
    }

    /**
     * Holds the last task started, whether running or done; fetchServerConfig checks its status
     * before starting another, and stopFetchServerConfig cancels it.
     */
    private AsyncTask<Void, Integer, MailServerConfig> mFetchConfigTask;

    public void fetchServerConfig(final String email, final String password,
                                  final FetchServerConfigListener listener) {
        // While a task is pending or running the call does nothing and the given listener is never
        // called, so a second request during a lookup is dropped rather than queued.
        if (mFetchConfigTask == null || mFetchConfigTask.getStatus() == AsyncTask.Status.FINISHED) {
            mFetchConfigTask = new AsyncTask<Void, Integer, MailServerConfig>() {

                @Override
                protected MailServerConfig doInBackground(Void... params) {
                    MailServerConfig config = null;
                    String domain = TextUtil.getDomainFromAddress(email);
                    try {
                        // Cancellation is checked around each step so a cancel stops the chain
                        // between network calls; the null returned then is discarded because
                        // AsyncTask calls onCancelled instead of onPostExecute.
                        if (isCancelled()) return null;
                        config = lookupAutoConfig(domain);
                        if (isCancelled()) return null;
                        if (isValidConfig(email, password, config)) {
                            publishProgress(4);
                            return config;
                        } else {
                            publishProgress(1);
                        }

                        if (isCancelled()) return null;
                        config = lookupAutoDiscover(domain);
                        if (isCancelled()) return null;
                        if (isValidConfig(email, password, config)) {
                            publishProgress(4);
                            return config;
                        } else {
                            publishProgress(2);
                        }

                        if (isCancelled()) return null;
                        config = lookupISPDB(domain);
                        if (isCancelled()) return null;
                        if (isValidConfig(email, password, config)) {
                            publishProgress(4);
                            return config;
                        } else {
                            publishProgress(3);
                        }

                        if (isCancelled()) return null;
                        config = guessFromDomain(email, password, domain);
                        if (isCancelled()) return null;
                        if (config != null) {
                            publishProgress(4);
                            return config;
                        } else {
                            publishProgress(4);
                            return null;
                        }
                    } catch (Exception e) {
                        DebugLogger.wtf("e:" + e);
                    }
                    return null;
                }

                @Override
                protected void onProgressUpdate(Integer... values) {
                    // Only the first value is forwarded because publishProgress is always called
                    // with exactly one value.
                    listener.onProgressUpdate(values[0]);
                }

                @Override
                protected void onPostExecute(MailServerConfig config) {
                    // Runs on the main thread only when the task was not cancelled; null covers
                    // both an exhausted chain and an exception.
                    if (config == null) {
                        listener.onConfigNotAvailable();
                    } else {
                        listener.onConfigReady(config);
                    }
                }

                @Override
                protected void onCancelled(MailServerConfig result) {
                    listener.onCancelled();
                }

                // Not implemented; always returns null.
                private MailServerConfig lookupAutoConfig(String domain) {
                    return null;
                }

                // Not implemented; always returns null.
                private MailServerConfig lookupAutoDiscover(String domain) {
                    return null;
                }

                /**
                 * Looks up the domain in Mozilla's ISP database.
                 */
                private MailServerConfig lookupISPDB(String domain) {
                    MailServerConfig config = null;
                    // Builds base/autoconfig/v1.1/<domain>, so with the default base and domain
                    // example.com the path becomes /autoconfig/v1.1/example.com; appendPath
                    // encodes the domain as one segment.
                    Uri.Builder uriBuilder = Uri.parse(System.getProperty(ISPDB_URL_PROPERTY, ISPDB_URL)).buildUpon();
                    uriBuilder
                            .appendPath("autoconfig").appendPath("v1.1").appendPath(domain);
                    Uri uri = uriBuilder.build();

                    String urlAddress = uri.toString();
                    try {
                        HttpRequest request = HttpRequest.get(urlAddress);
                        InputStream stream = request.stream();
                        config = mMozillaISPDBParser.parse(stream);
                    } catch (Exception e) {
                        DebugLogger.e(e.toString());
                    }
                    return config;
                }

                /**
                 * Tries the usual imap./smtp. host names of the domain with each security type.
                 */
                private MailServerConfig guessFromDomain(String email, String password, String domain) {
                    MailServerConfig config = null;

                    // For domain example.com this probes imap.example.com on 993 with SSL/TLS,
                    // then 143 with STARTTLS, then 143 unencrypted, and smtp.example.com on 465,
                    // 587 and 25 in the same security order; the first success on each side wins.
                    String inServerName = "imap." + domain;
                    String outServerName = "smtp." + domain;
                    //check IMAP config
                    List<ServerInformation> imapTestConfigs = new ArrayList<>();
                    imapTestConfigs.add(new ServerInformation(Protocol.IMAP, inServerName, IMAP_SSL_PORT, SecurityType.TYPE_SSL_TLS));
                    imapTestConfigs.add(new ServerInformation(Protocol.IMAP, inServerName, IMAP_STARTTLS_PORT, SecurityType.TYPE_STARTTLS));
                    imapTestConfigs.add(new ServerInformation(Protocol.IMAP, inServerName, IMAP_NON_ENCRYPTED_PORT, SecurityType.TYPE_NONE));

                    List<ServerInformation> smtpTestConfigs = new ArrayList<>();
                    smtpTestConfigs.add(new ServerInformation(Protocol.SMTP, outServerName, SMTP_SSL_PORT, SecurityType.TYPE_SSL_TLS));
                    smtpTestConfigs.add(new ServerInformation(Protocol.SMTP, outServerName, SMTP_STARTTLS_PORT, SecurityType.TYPE_STARTTLS));
                    smtpTestConfigs.add(new ServerInformation(Protocol.SMTP, outServerName, SMTP_NON_ENCRYPTED_PORT, SecurityType.TYPE_NONE));

                    // One Account is reused for every probe: its servers start null and each loop
                    // overwrites the incoming or outgoing server before testing, while user names
                    // stay the full email address and the password stays fixed.
                    Account account = Account.Builder.newBuilder().fill(email, email, 5, 0, false).setIncomingServer(null)
                            .setOutgoingServer(null).build();

                    account.setIncomingServerUsername(email);
                    account.setIncomingServerPassword(password);
                    account.setOutgoingServerUsername(email);
                    account.setOutgoingServerPassword(password);

                    ServerInformation foundConfigIncoming = null;
                    ServerInformation foundConfigOutgoing = null;
                    for (ServerInformation incomingServerConfig : imapTestConfigs) {
                        account.setIncomingServer(incomingServerConfig);
                        DebugLogger.d("test incoming config:" + incomingServerConfig);
                        // Checked before each probe so cancel(true), which interrupts this thread,
                        // stops further connection attempts; breaking here leaves
                        // foundConfigIncoming null, so no config can result.
                        if (Thread.currentThread().isInterrupted()) {
                            break;
                        }
                        if (isLoginIMAPSuccess(account)) {
                            foundConfigIncoming = incomingServerConfig;
                            DebugLogger.d("IMAP Success incoming config:" + incomingServerConfig);
                            break;
                        }
                    }

                    for (ServerInformation outgoingServerConfig : smtpTestConfigs) {
                        account.setOutgoingServer(outgoingServerConfig);
                        DebugLogger.d("test outgoing config:" + outgoingServerConfig);
                        // Here an interrupt returns null at once instead of finishing the
                        // remaining SMTP probes.
                        if (Thread.currentThread().isInterrupted()) {
                            return null;
                        }
                        if (isLoginSMTPSuccess(account)) {
                            foundConfigOutgoing = outgoingServerConfig;
                            DebugLogger.d("SMTP Success outgoing config:" + outgoingServerConfig);
                            break;
                        }
                    }

                    // Both sides must have succeeded; a working IMAP server with no working SMTP
                    // server still yields null.
                    if (foundConfigIncoming != null && foundConfigOutgoing != null) {
                        config = new MailServerConfig(foundConfigIncoming, foundConfigOutgoing);
                        DebugLogger.d("success config:" + config);
                    }
                    return config;
                }
            };
            mFetchConfigTask.execute();
        }
    }

    public void stopFetchServerConfig() {
        // cancel(true) interrupts the background thread, which guessFromDomain's loops watch, and
        // routes the outcome to onCancelled; on a task that already finished it has no effect.
        if (mFetchConfigTask != null) {
            mFetchConfigTask.cancel(true);
        }
    }

    /**
     * For each started lookup, callbacks arrive on the main thread: zero or more onProgressUpdate
     * calls with values 1 to 4, then exactly one of onConfigReady, onConfigNotAvailable or
     * onCancelled.
     */
    public interface FetchServerConfigListener {
        void onProgressUpdate(int value);

        void onConfigReady(MailServerConfig config);

        void onConfigNotAvailable();

        void onCancelled();
    }

    /**
     * Builds a throwaway Account from the candidate's two servers, with the email as both user
     * names, and logs in to each; both tests always run and the result is true only when both
     * succeed. A null config returns false without any network call.
     */
    private boolean isValidConfig(String email, String password, MailServerConfig config) {
        boolean result = false;

        if (config != null) {
            DebugLogger.d(config.toString());
            Account account = Account.Builder.newBuilder().fill(email, email, 5, 0, false).setIncomingServer(config.getIncomingServerInformation())
                    .setOutgoingServer(config.getOutgoingServerInformation()).build();

            account.setIncomingServerUsername(email);
            account.setIncomingServerPassword(password);
            account.setOutgoingServerUsername(email);
            account.setOutgoingServerPassword(password);

            boolean incomingSuccess = isLoginIMAPSuccess(account);
            boolean outgoingSuccess = isLoginSMTPSuccess(account);
            DebugLogger.d("incomingSuccess: " + incomingSuccess);
            DebugLogger.d("outgoingSuccess: " + outgoingSuccess);

            if (incomingSuccess && outgoingSuccess) {
                result = true;
            }
        }

        return result;
    }

    private boolean isLoginSMTPSuccess(Account account) {
        // The 2000 is the timeout argument handed to the client's connection test, the same for
        // every probe.
        return SMTPClient.getInstance().testConnection(account, 2000);
    }

    private boolean isLoginIMAPSuccess(Account account) {
        try {
            // The IMAP client is looked up by the account's email; the three checked failures are
            // printed and turned into false so the caller moves on, while other exceptions
            // propagate to doInBackground's catch.
            IMAPClient imapClient = IMAPClient.getInstance(account.getEmail());
            return imapClient.testConnection(account, 2000);
        } catch (CannotConnectToIMAPHostException e) {
            e.printStackTrace();
        } catch (MessagingException e) {
            e.printStackTrace();
        } catch (FolderNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    private String getString(int stringId) {
        return mContext.getString(stringId);
    }

}
