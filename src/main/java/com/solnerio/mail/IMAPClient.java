/*
 * Performs the IMAP work for mail accounts on top of JavaMail: listing folders, searching,
 * fetching headers and bodies, downloading attachments, changing flags and labels, moving,
 * deleting, appending and testing connections. Nearly every public operation follows one cycle.
 * getConnectedStore takes a store from the client's IMAPStoreManager or logs in anew,
 * getOpenedFolder opens the folder and turns Gmail attribute names such as \Inbox into real folder
 * names, command objects run through IMAPFolder.doCommand, and a finally block calls releaseFolder
 * before releaseStore. Results and errors mostly reach listener callbacks rather than return
 * values, and several methods both notify the listener and rethrow. Clients are shared per key
 * through getInstance, each with its own store manager and Gmail attribute cache, and accounts
 * whose provider is 0 take the Gmail paths throughout.
 */
package com.solnerio.mail;

import android.text.TextUtils;
import android.util.Log;

import com.sun.mail.gimap.GmailSSLStore;
import com.sun.mail.iap.ProtocolException;
import com.sun.mail.iap.Response;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPSSLStore;
import com.sun.mail.imap.IMAPStore;
import com.sun.mail.imap.protocol.IMAPProtocol;
import com.sun.mail.imap.protocol.IMAPResponse;
import com.sun.mail.imap.protocol.ListInfo;
import javax.mail.AuthenticationFailedException;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.FolderClosedException;
import javax.mail.FolderNotFoundException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.event.MessageCountEvent;
import javax.mail.event.MessageCountListener;
import javax.mail.internet.MimeMessage;
import com.solnerio.AccountLogReport;
import com.solnerio.CrashReport;
import com.solnerio.LogReport;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.customize.gmail.GmailExtraInfo;
import com.solnerio.exception.CannotConnectToIMAPHostException;
import com.solnerio.exception.FetchGmailExtraInfoException;
import com.solnerio.exception.FetchMailFlagException;
import com.solnerio.exception.MoveMailByCopyDeleteException;
import com.solnerio.helper.OAuthHelper;
import com.solnerio.listener.OnAttachmentDownloadListener;
import com.solnerio.listener.OnContentFetchedListener;
import com.solnerio.listener.OnMessageFetchedListener;
import com.solnerio.listener.OnMultiAttachmentDownloadListener;
import com.solnerio.mail.imapcmd.CopyCommand;
import com.solnerio.mail.imapcmd.DownloadPartCommand;
import com.solnerio.mail.imapcmd.FetchGmailCommand;
import com.solnerio.mail.imapcmd.FetchGmailContentCommand;
import com.solnerio.mail.imapcmd.FetchGmailExtraInfoCommand;
import com.solnerio.mail.imapcmd.FetchMailCommand;
import com.solnerio.mail.imapcmd.FetchMailContentCommand;
import com.solnerio.mail.imapcmd.FetchMailFlagCommand;
import com.solnerio.mail.imapcmd.LabelGmailCommand;
import com.solnerio.mail.imapcmd.MoveMailCommand;
import com.solnerio.mail.imapcmd.SearchCommand;
import com.solnerio.mail.imapcmd.SetFlagsCommand;
import com.solnerio.model.Account;
import com.solnerio.model.Attachment;
import com.solnerio.model.MailExtraInfo;
import com.solnerio.model.MailMessageInfo;
import com.solnerio.service.MailService;
import com.solnerio.service.listener.IdleEventListener;
import com.solnerio.service.listener.OnFetchMailFinishListener;
import com.solnerio.service.listener.OnFetchMailInfoFinishListener;
import com.solnerio.service.listener.OnFetchOldMailFinishListener;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.LogUtil;
import com.solnerio.util.T;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.SneakyThrows;

/**
 * Instances come only from getInstance, which keeps one per key. All state of an instance, meaning
 * its store manager, listener and Gmail folder cache, is shared by every thread that calls it with
 * that key.
 */
public class IMAPClient {

  private static final String TAG = "IMAPClient";
  /**
   * Passed as enableDebug to every session this class creates, which turns on JavaMail's session
   * debug output; nothing in this class changes it.
   */
  private static boolean DEBUG = false;

  // One client instance per key
  private static HashMap<String, IMAPClient> sClientMap =
      new HashMap<String, IMAPClient>();

  /**
   * Maps Gmail folder attributes such as \Trash to the server's full folder name. It is filled in
   * one pass by gmailFolderAttributeToFolderName on a lookup miss, and nothing in this class
   * clears it, so a mapping found once is kept for the life of the client.
   */
  private HashMap<String, String> mSystemFolderMapping =
      new HashMap<String, String>();

  /**
   * Called after any change to what the store manager monitors: when a folder is opened or
   * released, and when a store is released.
   */
  public interface IMAPClientListener {
    public void onMonitorFolderChanged(IMAPClient client);
  }

  /**
   * Created lazily by getStoreManager; it hands out cached stores and folders, takes them back and
   * tracks the ones currently in use.
   */
  private IMAPStoreManager mStoreManager;
  /**
   * Holds a single listener; setListener replaces any earlier one, and null turns the callbacks
   * off because every call site checks for null.
   */
  private IMAPClientListener mListener;

  private IMAPClient() {
  }

  /**
   * Looks up or creates the client for key while holding the map's lock, so two threads asking for
   * the same new key get the same instance; this class never removes an entry.
   */
  public static IMAPClient getInstance(String key) {
    synchronized (sClientMap) {
      IMAPClient client = sClientMap.get(key);
      if (client == null) {
        client = new IMAPClient();
        sClientMap.put(key, client);
      }
      return client;
    }
  }

  public void setListener(IMAPClientListener listener) {
    mListener = listener;
  }

  /**
   * Returns the folder's UIDVALIDITY, or -1 when no store could be obtained or another
   * MessagingException occurs. FolderNotFoundException is the only error passed to the caller,
   * after it is logged, so a caller can tell a missing folder from a connection problem.
   */
  public long getUIDValidity(Account account, String folder)
      throws FolderNotFoundException {

    Store store = null;
    IMAPFolder _folder = null;

    try {
      store = getConnectedStore(account);
      if (store != null) {
        _folder = getOpenedFolder(store, account, folder, Folder.READ_ONLY);
        return _folder.getUIDValidity();
      }

    } catch (FolderNotFoundException fe) {
      CrashReport.logHandledException(fe);
      throw fe;

    } catch (MessagingException em) {
      CrashReport.logHandledException(em);
      LogUtil.printStackTrace(em);

    } finally {
      // The folder is released before the store it came from, and every method below keeps this
      // order.
      releaseFolder(_folder, false, false);
      releaseStore(store);
    }

    return -1;
  }

  /**
   * Builds an OAuth session and connects through it, handing the access token to
   * IMAPSession.getOAuthSession rather than to connect. Gmail accounts always get a GmailSSLStore;
   * other accounts get whatever store the session's configuration names.
   */
  private IMAPStore connectToImapThroughOAuth(String host, int port,
                                              String username, String token,
                                              int connectionTimeout,
                                              boolean enableDebug, boolean gmail)
      throws MessagingException {
    long t1 = T.now();
    Session sess =
        IMAPSession.getOAuthSession(token, connectionTimeout, gmail);
    sess.setDebug(enableDebug);
    LogUtil.d(TAG, "Session.getInstance " + T.diffNow(t1));

    IMAPStore store = gmail ? new GmailSSLStore(sess, null) : (IMAPStore) sess.getStore();
    String OAUTHMAIL_KEY_OAUTH_TOKEN = "";
    store.connect(host, port, username, OAUTHMAIL_KEY_OAUTH_TOKEN);

    // The logged time covers both session creation and the connect, because it is measured from
    // t1.
    AccountLogReport.d(TAG, username,
                       "store.connect() " + T.diffNow(t1), "imap");

    return store;
  }

  /**
   * Password login, where the store class follows the security type. Secure Gmail gets
   * GmailSSLStore, other secure servers get IMAPSSLStore, and any insecure server gets a plain
   * IMAPStore, Gmail included.
   */
  private IMAPStore connectToImap(String host, int port,
                                  SecurityType securityType,
                                  String username, String password, int connectionTimeout,
                                  boolean enableDebug, boolean gmail) throws MessagingException {
    long t1 = T.now();
    Session sess = IMAPSession.getSession(securityType, connectionTimeout, gmail);
    sess.setDebug(enableDebug);

    // Connect to the store
    IMAPStore store;
    if (gmail && SecurityType.isSecure(securityType)) {
      store = new GmailSSLStore(sess, null);
    } else if (SecurityType.isSecure(securityType)) {
      store = new IMAPSSLStore(sess, null);
    } else {
      store = new IMAPStore(sess, null);
    }

    // Bad credentials surface here as AuthenticationFailedException, and getConnectedStore checks
    // for that type after its retries.
    store.connect(host, port, username, password);

    AccountLogReport.d(TAG, username,
                       "store.connect() " + T.diffNow(t1), "pw");

    return store;
  }

  private void releaseStore(Store store) {
    releaseStore(store, true);

  }

  /**
   * Hands the store back to the manager instead of closing it; only testConnection passes
   * keepAlive false. The listener is told because the set of monitored stores has changed.
   */
  private void releaseStore(Store store, boolean keepAlive) {
    if (store != null) {
      LogUtil.d(TAG, "releaseStore " + store.hashCode());

      getStoreManager().recycleStore(store, keepAlive);

      if (mListener != null) {
        mListener.onMonitorFolderChanged(this);
      }
    }
  }

  /**
   * Ends the use of a folder. A folder not opened READ_WRITE goes back to the manager for reuse
   * only when allowRecycle is true; otherwise it is closed, and expunged when expunge is true.
   * Every call in this class passes allowRecycle false, so each folder is closed here.
   */
  private void releaseFolder(Folder folder, boolean expunge,
                             boolean allowRecycle) {
    if (folder != null) {
      LogUtil.d(TAG, "releaseFolder " + folder.getName() + " " + folder
          .getFullName());

      try {
        // getMode throws IllegalStateException on a folder that is no longer open, for example
        // after the connection dropped. That is only logged, and the finally block still stops
        // monitoring the folder and notifies the listener.
        if (folder.getMode() != Folder.READ_WRITE && allowRecycle) {
          LogUtil.d(TAG, "- release READ_ONLY");
          getStoreManager().recycleFolder(folder);
        } else {
          LogUtil.d(TAG, "- release READ_WRITE");
          try {
            folder.close(expunge);
          } catch (MessagingException ex) {
            CrashReport.logHandledException(ex);
            LogUtil.printStackTrace(ex);
          }
        }
      } catch (IllegalStateException ie) {
        DebugLogger.e(ie.getMessage());

      } finally {
        getStoreManager().stopMonitorFolder(folder);
        if (mListener != null) {
          mListener.onMonitorFolderChanged(this);
        }
      }
    }
  }

  private Store getConnectedStore(Account account) throws MessagingException {
    return getConnectedStore(account, -1);
  }

  /**
   * Allows two login attempts and lets a cached store be reused.
   */
  private Store getConnectedStore(Account account,
                                  int connectionTimeout) throws MessagingException {
    return getConnectedStore(account, connectionTimeout, 2, true);
  }

  /**
   * Handles getting the account's configured protocol's store object,
   * and connecting
   *
   * @param account to connect.
   * @return the connected store
   */
  private Store getConnectedStore(Account account, int connectionTimeout,
                                  int loginRetryAmount,
                                  boolean useCachedStore)
      throws MessagingException {

    // Returns null when the account has no incoming server. It also returns null when every login
    // attempt failed without an AuthenticationFailedException, or when the auth type is neither 0
    // nor 1, and callers treat null as a connection failure.
    Store store = null;
    LogUtil.d(TAG, "getConnectedStore|a:" + account.getEmail() +
                   " connectionTimeout:" + connectionTimeout);

    ServerInformation incomingServer = account.getIncomingServer();
    if (incomingServer != null) {
      // Any protocol other than IMAP ends in UnsupportedOperationException. That exception is
      // unchecked, so it passes through callers that catch only MessagingException.
      if (incomingServer.getProtocol() == Protocol.IMAP) {

        long t1 = T.now();
        String email = account.getEmail();

        IMAPStoreManager storeManager = getStoreManager();
        // With useCachedStore false, as testConnection passes it, a fresh login is always made.
        if (useCachedStore) {
          store = storeManager.getStore();
        }

        if (store == null) {

          MessagingException lastException = null;
          int i = 0;
          // The login loop. With loginRetryAmount 2, a failed attempt leaves store null, i becomes
          // 1 and a second attempt runs; if that fails too, i becomes 2, the loop ends and the
          // limit branch runs. A success breaks out with i still below the limit, which skips that
          // branch.
          do {
            if (account.getAuthType() == 1) {
              // OAuth login
              try {
                store = connectToImapThroughOAuth(
                    incomingServer.getHostname(), incomingServer.getPort(),
                    account.getEmail(), account.getAccessToken(),
                    connectionTimeout, DEBUG, account.getProvider() == 0);

              } catch (MessagingException me) {
                AccountLogReport
                    .e(TAG, email, me.toString(), storeManager.dumpMonitorInfo());
                DebugLogger.e("Trying to refresh Accessing Token... |a:" +
                              account.getEmail());

                // After an OAuth failure the token is refreshed, and the next attempt reads
                // account.getAccessToken() again; the refresh result is only logged and does not
                // stop the retry.
                if (OAuthHelper.refreshAccessToken(account)) {
                  AccountLogReport.d(TAG, email, "refresh token success");

                } else {
                  AccountLogReport.e(TAG, email, "refresh token unsuccessful");
                }

                lastException = me;
              }

            } else if (account.getAuthType() == 0) {
              // Password login
              try {
                store = connectToImap(
                    incomingServer.getHostname(), incomingServer.getPort(),
                    incomingServer.getSecurityType(),
                    account.getIncomingServerUsername(),
                    account.getIncomingServerPassword(), connectionTimeout,
                    DEBUG, account.getProvider() == 0);

              } catch (MessagingException me) {
                AccountLogReport.e(TAG, email, "Password login", me.toString());
                lastException = me;
              }
            }

            if (store != null) {
              break;
            }
            LogReport.setLogLevel(Log.DEBUG);
          } while (++i < loginRetryAmount);

          // Only an AuthenticationFailedException from the last attempt is thrown. Other
          // connection errors are logged, and the method goes on with a null store.
          if (i == loginRetryAmount) {
            AccountLogReport.e(TAG, email,
                               "login retry limit reached " + loginRetryAmount);
            if (lastException instanceof AuthenticationFailedException) {
              AccountLogReport.e(TAG, email, "getConnectedStore",
                                 "exception cls:" +
                                 lastException.getClass().getSimpleName(),
                                 lastException.getMessage(),
                                 storeManager.dumpMonitorInfo());

              if (!lastException.getMessage().equals("[ALERT] Too many simultaneous connections. (Failure)")) {
              }

              throw lastException;
            }
          }
          // A freshly connected store and a cached one are both registered with the manager as in
          // use; releaseStore later hands them back through recycleStore.
          storeManager.monitorStore(store);

          AccountLogReport.d(TAG, email, "getConnectedStore",
                             "t:" + T.diffNow(t1), "store:" + store,
                             storeManager.dumpMonitorInfo());

        } else {
          LogUtil.d(TAG, "- return store "+store);
          storeManager.monitorStore(store);
          DebugLogger.wtf(
              "from store manager store:" + store.toString() + ":" + store
                  .hashCode());
        }
      } else {
        String errMessage =
            "IMAPClient Only Support IMAP protocol, input protocol:" +
            incomingServer.getProtocol();
        AccountLogReport.e(TAG, account.getEmail(), errMessage);
        throw new UnsupportedOperationException(
            "IMAPClient Only Support IMAP protocol");
      }
    }
    return store;
  }

  /**
   * Lists every folder of the account. Gmail (provider 0) goes through xlist, so its folders carry
   * the renamed special-use attributes; other providers use LIST "*". On any error the list stays
   * empty, because folders are added in one step at the end.
   */
  public ArrayList<IMAPFolder> getFolders(Account account) {

    Store store = null;
    ArrayList<IMAPFolder> folders = new ArrayList<IMAPFolder>();

    try {
      LogUtil.d(TAG, "before get store " + Thread.currentThread());
      if ((store = getConnectedStore(account)) != null) {
        LogUtil
            .d(TAG, "inside getFolderName");
        Folder[] dirs = null;

        // Gmail
        if(account.getProvider() == 0){
          dirs = xlist(store);
        }
        else {
          dirs = store.getDefaultFolder().list("*");
        }

        if (dirs != null) {
          // Arrays.copyOf with IMAPFolder[].class throws ArrayStoreException if any element is not
          // an IMAPFolder, and the generic catch then leaves the list empty.
          folders.addAll(Arrays.asList(Arrays.copyOf(dirs, dirs.length,
              IMAPFolder[].class)));
        }
      }

    } catch (MessagingException me) {
      CrashReport.logHandledException(me);
      LogUtil.printStackTrace(me);

    } catch (Exception e) {
      CrashReport.logHandledException(e);
      LogUtil.printStackTrace(e);

    } finally {
      releaseStore(store);
    }

    return folders;
  }

  /**
   * Returns the full names of all folders from a plain LIST "*" for every provider, without the
   * Gmail attribute handling; any error gives an empty list.
   */
  public ArrayList<String> getFolderNames(Account account) {

    Store store = null;
    ArrayList<String> folderNames = new ArrayList<String>();

    try {
      LogUtil.d(TAG, "before get store " + Thread.currentThread());
      if ((store = getConnectedStore(account)) != null) {
        LogUtil
            .d(TAG, "inside getFolderName");
        Folder[] dirs = store.getDefaultFolder().list("*");
        if (dirs != null) {
          for (Folder folder : dirs) {
            LogUtil.d(TAG,"folderName:" +folder.getFullName());
            folderNames.add(folder.getFullName());
          }
        }
      }

    } catch (MessagingException me) {
      CrashReport.logHandledException(me);
      LogUtil.printStackTrace(me);

    } catch (Exception e) {
      CrashReport.logHandledException(e);
      LogUtil.printStackTrace(e);

    } finally {
      releaseStore(store);
    }

    return folderNames;
  }

  /**
   * Handles getting and opening the folder.
   *
   * @param store   to get the folder from.
   * @param account which holds configuration info.
   * @param name    the name of the folder to get.
   * @param mode    the mode to open the folder.
   * @return opened IMAPFolder
   */
  private IMAPFolder getOpenedFolder(Store store, Account account,
                                     String name, int mode)
      throws MessagingException {
    return getOpenedFolder(store, account, name, mode, true);
  }

  /**
   * Handles getting and opening the folder.
   *
   * @param store   to get the folder from.
   * @param account which holds configuration info.
   * @param name    the name of the folder to get.
   * @param mode    the mode to open the folder.
   * @return opened IMAPFolder
   */
  private IMAPFolder getOpenedFolder(Store store, Account account,
                                     String name, int mode, boolean useCachedFolder)
      throws MessagingException {

    // Returns the folder opened in mode. With useCachedFolder true, the manager is first asked for
    // a folder already open under this mode and name; a failure there is only logged, and a new
    // folder is opened instead.
    Folder folder = null;
    boolean isNew = false;
    int provider = account.getProvider();

    long t1 = T.now();
    String email = account.getEmail();

    // Gmail
    if (provider == 0 &&
        MailFolderConst.isSystemFolder(provider, name) &&
        MailFolderConst.isFolderAttribute(name)) {
      // For Gmail, a name that MailFolderConst treats as a system-folder attribute is replaced by
      // the real name from the attribute cache, and the name stays unchanged when no mapping
      // exists. For example, \Inbox becomes the full name of the folder that LIST reports as
      // INBOX, because xlist adds that attribute to it.
      String newName = gmailFolderAttributeToFolderName(name, store);
      if (newName != null) {
        name = newName;
      }
    }

    LogUtil.d(TAG, "start getFolder " + name);

    try {
      if (useCachedFolder) {
        folder = getStoreManager().getFolder(mode, name);
      }
      LogUtil
          .d(TAG, "- folder:" + folder);

    } catch (Exception e) {
      CrashReport.logHandledException(e);
    }

    if (folder == null) {
      isNew = true;
      // A new folder is opened on the given store. open throws FolderNotFoundException when the
      // server has no such folder, and getUIDValidity passes that error on.
      folder = (IMAPFolder) store.getFolder(name);
      if (folder != null) {
        LogUtil.d(TAG, "folder.open");
        folder.open(mode);
        LogUtil.d(TAG, "done folder.open");
      }
    }
    // Every folder returned, cached or new, is registered as monitored; releaseFolder ends that
    // with stopMonitorFolder.
    mStoreManager.monitorFolder(folder);
    if (mListener != null) {
      mListener.onMonitorFolderChanged(this);
    }

    AccountLogReport.d(TAG, email, "getFolder",
                       "isNew:" + isNew, "t:" + T.diffNow(t1),
                       mStoreManager.dumpMonitorInfo());

    return (IMAPFolder) folder;
  }

  /**
   * Runs SearchCommand on a READ_ONLY folder, and results reach listener through the command
   * itself. A null store becomes CannotConnectToIMAPHostException, which is handled like the other
   * failures: each one is passed to the listener's onFail and then rethrown.
   */
  @SneakyThrows
  public void searchMail(Account account, String folder, String criteria,
                         final int requestCode, final MailService.SearchMailListener listener)
      throws MessagingException, CannotConnectToIMAPHostException {

    Store store = null;
    IMAPFolder _folder = null;

    try {
      if ((store = getConnectedStore(account)) != null) {
        DebugLogger
            .d("a:" + account.getEmail() + "|f:" + folder + "|sc:" + criteria);
        _folder = getOpenedFolder(store, account, folder, Folder.READ_ONLY);
        _folder.doCommand(new SearchCommand(criteria, requestCode, listener));

      } else {
        DebugLogger
            .e("a:" + account.getEmail() + "|f:" + folder + "|sc:" + criteria
               + "|cannot connect to mail server");
        throw new CannotConnectToIMAPHostException(
            "searchMail cannot connect to mail server");
      }

    } catch (AuthenticationFailedException ae) {
      CrashReport.logHandledException(ae);
      listener.onFail(ae);
      LogUtil.printStackTrace(ae);
      throw ae;

    } catch (CannotConnectToIMAPHostException ce) {
      listener.onFail(ce);
      LogUtil.printStackTrace(ce);
      throw ce;

    } catch (MessagingException em) {
      CrashReport.logHandledException(em);
      listener.onFail(em);
      throw em;

    } finally {
      releaseFolder(_folder, false, false);
      releaseStore(store);
    }

  }

  /**
   * Searches, then fetches the matching UIDs in the same open folder, passing isLoadByUids true
   * and reverse true. There is no catch, so errors go straight to the caller, and the release
   * still happens in finally.
   */
  @SneakyThrows
  public void searchAndFetchMail(Account account, String folder,
                                 String criteria, final int searchRequestCode, final int fetchRequestCode,
                                 final OnFetchOldMailFinishListener listener)
      throws MessagingException, CannotConnectToIMAPHostException {

    Store store = null;
    IMAPFolder _folder = null;

    try {
      if ((store = getConnectedStore(account)) != null) {
        DebugLogger
            .d("a:" + account.getEmail() + "|f:" + folder + "|sc:" + criteria);
        _folder = getOpenedFolder(store, account, folder, Folder.READ_ONLY);
        final long[] uids = (long[]) _folder
            .doCommand(new SearchCommand(criteria, searchRequestCode));

        // An interrupt between search and fetch is reported as an InterruptedException to
        // listener.onError and skips the fetch. isInterrupted does not clear the flag, so the
        // thread still sees the interrupt afterwards.
        if (Thread.currentThread().isInterrupted()) {
          LogUtil
              .e(TAG, "searchAndFetchMail Interrupted !!");
          listener.onError(account.getEmail(), folder, new InterruptedException(),
                           fetchRequestCode);
          return;
        }

        // An empty search result goes to onNoMailFetched. A provider outside 0, 1, 2, 3 and 5 is
        // only logged, and the listener gets no callback.
        if (uids.length > 0) {

          switch (account.getProvider()) {

            case 0: // Gmail
              this._runFetchGmailCommand(account.getEmail(), _folder, folder,
                                         uids, 0, 0, true, uids.length, fetchRequestCode, true,
                                         listener);
              break;

            case 1:
            case 2:
            case 3:
            case 5:
              this._runFetchMailCommand(account.getEmail(), _folder, folder,
                                        uids, 0, 0, true, uids.length, fetchRequestCode, true,
                                        listener);
              break;
            default:
              DebugLogger.e(
                  "searchAndFetchMail is not supported for a:" +
                  account.getEmail() + "|f:" + folder + "|p:" +
                  account.getProvider());
              break;
          }

        } else {
          listener.onNoMailFetched(account.getEmail(), folder, fetchRequestCode);
        }

      } else {
        DebugLogger
            .e("a:" + account.getEmail() + "|f:" + folder + "|sc:" + criteria
               + "|cannot connect to mail server");
        throw new CannotConnectToIMAPHostException(
            "searchAndFetchMail cannot connect to mail server");
      }
    } finally {

      releaseFolder(_folder, false, false);
      releaseStore(store);
    }

  }

  /**
   * Reports whether the server advertises the IDLE capability; any connection error gives false.
   */
  public boolean isSupportIdle(Account account) {
    Store store = null;
    IMAPFolder folder = null;
    boolean isSupport = false;
    try {
      store = getConnectedStore(account);
      if (store != null) {
        isSupport = ((IMAPStore) store).hasCapability("IDLE");
      } else {
        throw new CannotConnectToIMAPHostException(
            "checkNewMail cannot connect to mail server");
      }

    } catch (MessagingException e) {
      e.printStackTrace();
    } catch (CannotConnectToIMAPHostException e) {
      e.printStackTrace();
    } finally {
      try {
        releaseFolder(folder, false, false);
        releaseStore(store);
      } catch (Exception e) {
        LogUtil.printStackTrace(e);
      }
    }

    return isSupport;
  }

  /**
   * Blocks the calling thread in IMAP IDLE on folderName until the IDLE ends. The folder is opened
   * without the cache and handed to listener.onFolderReady before idling. Interrupt checks before
   * opening and before idling let a cancelled thread return without blocking. Errors are logged
   * and rethrown, while errors during release are only logged.
   */
  public void idle(Account account, String folderName,
                   final IdleEventListener listener)
      throws MessagingException, CannotConnectToIMAPHostException {
    Store store = null;
    IMAPFolder folder = null;
    try {
      store = getConnectedStore(account);
      if (store != null) {
        if (!Thread.currentThread().isInterrupted()) {
          folder = getOpenedFolder(store, account, folderName, Folder.READ_ONLY,
              false);
          listener.onFolderReady(folder);

          // Add messageCountListener to listen for new messages
          folder.addMessageCountListener(new MessageCountListener() {

            // Runs for each new-message event while the folder is listened to; the event's
            // messages are not passed on, only the signal. Removals are ignored.
            @Override
            public void messagesAdded(MessageCountEvent e) {

              listener.onNewMessageAvailable();
            }

            @Override
            public void messagesRemoved(MessageCountEvent arg0) {
            }
          });

          if (!Thread.currentThread().isInterrupted()) {
            DebugLogger.wtf("before idle:" + account.getEmail());
            folder.idle();
            DebugLogger.wtf("after idle:" + account.getEmail());
          }
        }
      } else {
        DebugLogger
            .e("a:" + account.getEmail() + "|f:" + folderName
               + "|checkNewMail cannot connect to mail server");
        throw new CannotConnectToIMAPHostException(
            "checkNewMail cannot connect to mail server");
      }
    } catch (Exception e) {
      CrashReport.logHandledException(e);
      LogUtil.printStackTrace(e);
      throw e;

    } finally {
      try {
        releaseFolder(folder, false, false);
        releaseStore(store);
      } catch (Exception e) {
        LogUtil.printStackTrace(e);
      }
    }
  }

  /**
   * Fetches the messages whose UID runs from lastUid up to the folder's UIDNEXT and passes them,
   * with their UIDs and, for provider 0, Gmail extra info, to listener.onMailFetched. The folder
   * is opened without the cache. FolderClosedException is the only error rethrown; every other
   * failure goes to listener.onError.
   */
  public void checkNewMail(final Account account, final String folderName,
                           long lastUid, final OnFetchMailFinishListener listener)
      throws FolderClosedException {
    Store store = null;
    IMAPFolder folder = null;

    try {
      store = getConnectedStore(account);
      if (store != null) {
        folder = getOpenedFolder(store, account, folderName, Folder.READ_ONLY,
                                 false);

        // UIDs start at 1, so a value of 0 or below means "from the first message". The range is
        // inclusive: with lastUid 100 and UIDNEXT 105, the request covers UIDs 100 to 105. A
        // message that still holds UID 100 is therefore returned again, and 105, not yet assigned,
        // matches nothing.
        if (lastUid < 1) {
          lastUid = 1;
        }

        long uidNext = folder.getUIDNext();
        DebugLogger
            .d("a:" + account.getEmail() + "|f:" + folderName + "|local u:"
               + lastUid + "|server u:" + uidNext);
        Message[] msgs = folder.getMessagesByUID(lastUid, uidNext);

        if (msgs != null && msgs.length != 0) {
          // The UIDs are read back per message, so uids[i] belongs to msgs[i].
          long[] uids = new long[msgs.length];
          for (int i = 0, count = msgs.length; i < count; i++) {
            uids[i] = folder.getUID(msgs[i]);
          }
          DebugLogger
              .d("a:" + account.getEmail() + "|f:" + folderName + "|fetched u:"
                 + Arrays.toString(uids));

          GmailExtraInfo[] extraInfos = null;

          // Gmail
          if (account.getProvider() == 0) {
            // Extra info is fetched for exactly the UIDs collected above.
            extraInfos = ((GmailExtraInfo[]) folder.doCommand(
                new FetchGmailExtraInfoCommand(uids, false)));
          }
          listener.onMailFetched(account, folderName, msgs,
                                 uids, extraInfos);

        } else {
          DebugLogger
              .d("a:" + account.getEmail() + "|f:" + folderName
                 + "|no new messages");
          listener.onNoMailFetched(account, folderName);
        }

      } else {
        DebugLogger
            .e("a:" + account.getEmail() + "|f:" + folderName
               + "|checkNewMail cannot connect to mail server");
        throw new CannotConnectToIMAPHostException(
            "checkNewMail cannot connect to mail server");
      }

    } catch (AuthenticationFailedException ae) {
      CrashReport.logHandledException(ae);
      listener.onError(account, folderName, ae);
      LogUtil.printStackTrace(ae);

    } catch (CannotConnectToIMAPHostException ce) {
      listener.onError(account, folderName, ce);
      LogUtil.printStackTrace(ce);

    } catch (FolderClosedException fe) {
      CrashReport.logHandledException(fe);
      LogUtil.printStackTrace(fe);
      throw fe;

    } catch (MessagingException em) {
      CrashReport.logHandledException(em);
      listener.onError(account, folderName, em);
      LogUtil.printStackTrace(em);

    } finally {
      releaseFolder(folder, false, false);
      releaseStore(store);
    }
  }


  /**
   * Loads up to maxNumberMailToLoad messages older than the one with startUID, addressed by
   * message sequence number rather than by UID. When startUID itself is gone, the newest message
   * below it becomes the anchor and is included in the load.
   */
  public void loadOldMail(Account account, String folderName, long startUID,
                          int maxNumberMailToLoad, int requestCode,
                          final OnFetchOldMailFinishListener listener) {
    Store store = null;
    IMAPFolder _folder = null;

    try {
      if ((store = getConnectedStore(account)) != null) {
        _folder =
            getOpenedFolder(store, account, folderName, Folder.READ_ONLY);

        int folderCount = _folder.getMessageCount();
        Message startMessage = _folder.getMessageByUID(startUID);
        int anchorLoaded = 1;

        LogUtil.d(TAG, "loadOldMail|a:" + account.getEmail() +
                       "|f:" + folderName + "|count:" + folderCount);

        if (startMessage == null) {
          // Try to get the highest uid before the start uid
          Message[] msgs = _folder.getMessagesByUID(1L, startUID);
          if (msgs != null && msgs.length > 0) {
            startMessage = msgs[msgs.length - 1];
            anchorLoaded = 0;
          }
        }

        // Get start and end range of message numbers to fetch
        int startRange;
        int endRange;
        if (startMessage != null) {
          // Examples with maxNumberMailToLoad 20. An existing anchor at sequence number 50 gives
          // endRange 49 and startRange 30. An anchor at 10 gives 9 and a startRange clamped to 1.
          // A missing anchor whose newest earlier message is number 50 gives 50 and 31.
          endRange = startMessage.getMessageNumber() - anchorLoaded;
          startRange = endRange - maxNumberMailToLoad + 1;
          if (startRange < 1) {
            startRange = 1;
          }
        } else {
          // Having no anchor at all gives 0 and 0; that covers an empty folder and a folder with
          // no UID below startUID.
          startRange = endRange = 0;
        }

        DebugLogger
            .d("loadOldMail|a:" + account.getEmail() + "|f:" + folderName +
               "|start u:" + startRange + "|end u:" + endRange);

        // This also covers a loaded anchor that is already the first message: endRange is then 0, so
        // nothing older exists.
        if (endRange < 1) {
          // The folder is empty
          listener.onNoMailFetched(account.getEmail(), folderName,
                                   requestCode);

        } else {
          switch (account.getProvider()) {
            case 0: // Gmail
              // The sequence numbers go into the start_uid and end_uid parameters, with
              // isLoadByUids false and reverse false.
              this._runFetchGmailCommand(account.getEmail(), _folder,
                                         folderName,
                                         null, startRange, endRange, false,
                                         folderCount, requestCode, false, listener);
              break;

            case 1:
            case 2:
            case 3:
            case 5:
              this._runFetchMailCommand(account.getEmail(), _folder, folderName,
                                        null, startRange, endRange, false,
                                        folderCount, requestCode, false,
                                        listener);
              break;

            default:
              DebugLogger.e(
                  "loadOldMail is not supported for a:" + account.getEmail() +
                  "|f:" + folderName + "|p:" + account.getProvider());
              break;
          }
        }

      } else {
        LogReport
            .e(TAG, "loadOldMail|account:" + account.getEmail() +
                    "|loadOldMail cannot connect to mail server");
        throw new CannotConnectToIMAPHostException(
            "loadOldMail cannot connect to mail server");
      }

    } catch (AuthenticationFailedException ae) {
      CrashReport.logHandledException(ae);
      listener.onError(account.getEmail(), folderName, ae, requestCode);
      LogUtil.printStackTrace(ae);

    } catch (CannotConnectToIMAPHostException ce) {
      listener.onError(account.getEmail(), folderName, ce, requestCode);
      LogUtil.printStackTrace(ce);

    } catch (MessagingException em) {
      CrashReport.logHandledException(em);
      listener.onError(account.getEmail(), folderName, em, requestCode);
      LogUtil.printStackTrace(em);

    } finally {
      releaseFolder(_folder, false, false);
      releaseStore(store);
    }

  }

  /**
   * Fetches the newest maxNumberMailToLoad messages, where startUid and endUid hold sequence
   * numbers. With 500 messages and a limit of 50 the range is 451 to 500, and 30 messages give 1
   * to 30. 0 messages give 1 to 0, which the totalCount check turns into onNoMailFetched.
   */
  public void fetchLatestMail(Account account, String folderName,
                              int maxNumberMailToLoad, int requestCode,
                              final OnFetchOldMailFinishListener listener) {
    Store store = null;
    IMAPFolder _folder = null;

    try {
      if ((store = getConnectedStore(account)) != null) {
        _folder =
            getOpenedFolder(store, account, folderName, Folder.READ_ONLY);
        int totalCount = _folder.getMessageCount();
        int startUid;
        if (totalCount < maxNumberMailToLoad) {
          startUid = 1;
        } else {
          startUid = totalCount - maxNumberMailToLoad +
                     1;
        }
        int endUid = totalCount;

        LogReport
            .i(TAG, "fetchLatestMail|account:" + account.getEmail() + "|f:" +
                    folderName + "|count:" + totalCount + "|start u:" + startUid +
                    "|end u:" + endUid);

        if (totalCount < 1) {
          // The folder is empty
          listener.onNoMailFetched(account.getEmail(), folderName,
                                   requestCode);

        } else {
          switch (account.getProvider()) {
            case 0: // Gmail
              this._runFetchGmailCommand(account.getEmail(), _folder,
                                         folderName,
                                         null, startUid, endUid, false,
                                         totalCount, requestCode, false, listener);
              break;

            case 1:
            case 2:
            case 3:
            case 5:
              this._runFetchMailCommand(account.getEmail(), _folder, folderName,
                                        null, startUid, endUid, false,
                                        totalCount, requestCode, false,
                                        listener);
              break;

            default:
              DebugLogger.d(
                  "fetchLatestMail is not supported for a:" + account.getEmail()
                  + "|f:" + folderName + "|p:" + account.getProvider());
              break;
          }
        }

      } else {
        throw new CannotConnectToIMAPHostException(
            "fetchLatestMail cannot connect to mail server");
      }

    } catch (AuthenticationFailedException ae) {
      CrashReport.logHandledException(ae);
      listener.onError(account.getEmail(), folderName, ae, requestCode);
      LogUtil.printStackTrace(ae);

    } catch (CannotConnectToIMAPHostException ce) {
      listener.onError(account.getEmail(), folderName, ce, requestCode);
      LogUtil.printStackTrace(ce);

    } catch (MessagingException em) {
      CrashReport.logHandledException(em);
      listener.onError(account.getEmail(), folderName, em, requestCode);
      LogUtil.printStackTrace(em);

    } finally {
      releaseFolder(_folder, false, false);
      releaseStore(store);
    }
  }

  /**
   * Fetches the given UIDs in the order chosen by reverse. A null or empty array is answered with
   * onNoMailFetched before any connection is made.
   */
  public void fetchMailByUid(Account account, String folderName, long[] uids,
                             int requestCode, boolean reverse,
                             final OnFetchOldMailFinishListener listener) {
    if (uids == null || uids.length == 0) {
      listener.onNoMailFetched(account.getEmail(), folderName, requestCode);
      return;
    }

    Store store = null;
    IMAPFolder _folder = null;

    try {
      if ((store = getConnectedStore(account)) != null) {

        _folder =
            getOpenedFolder(store, account, folderName, Folder.READ_ONLY);
        switch (account.getProvider()) {

          case 0: // Gmail
            this._runFetchGmailCommand(account.getEmail(), _folder, folderName,
                                       uids, 0, 0, true, uids.length, requestCode, reverse, listener);
            break;

          case 1:
          case 2:
          case 3:
          case 5:

            this._runFetchMailCommand(account.getEmail(), _folder, folderName,
                                      uids, 0, 0, true, uids.length, requestCode, reverse, listener);
            break;

          default:
            DebugLogger
                .e("fetchMailByUid is not supported for a:" + account.getEmail()
                   + "|f:" + folderName + "|p:" + account.getProvider());
            break;
        }
      } else {
        throw new CannotConnectToIMAPHostException(
            "fetchMailByUid cannot connect to mail server");
      }
    } catch (AuthenticationFailedException ae) {
      CrashReport.logHandledException(ae);
      listener.onError(account.getEmail(), folderName, ae, requestCode);
      LogUtil.printStackTrace(ae);

    } catch (CannotConnectToIMAPHostException ce) {
      listener.onError(account.getEmail(), folderName, ce, requestCode);
      LogUtil.printStackTrace(ce);

    } catch (MessagingException em) {
      CrashReport.logHandledException(em);
      listener.onError(account.getEmail(), folderName, em, requestCode);
      LogUtil.printStackTrace(em);

    } finally {
      releaseFolder(_folder, false, false);
      releaseStore(store);
    }
  }

  /**
   * Adapts listener to the command's OnMessageFetchedListener for Gmail folders. A null uids array
   * selects the range form of FetchGmailCommand, built from start_uid and end_uid; otherwise the
   * UID-array form is used, and isLoadByUids and isReverse are passed on unchanged.
   */
  private void _runFetchGmailCommand(final String accountEmail,

                                     IMAPFolder _folder,
                                     final String folderName, long[] uids,
                                     int start_uid, int end_uid, boolean isLoadByUids, final int folderCount,
                                     final int request_code, final boolean isReverse,
                                     final OnFetchOldMailFinishListener listener)
      throws MessagingException {

    final AtomicInteger fetchCount = new AtomicInteger();

    OnMessageFetchedListener o = new OnMessageFetchedListener() {

      @Override
      public void onFailed(Exception e) {
        // The original exception is only logged, and listener.onError receives a new generic
        // exception, so the cause never reaches the listener.
        LogUtil.printStackTrace(e);
        LogReport
            .e(TAG, "_runFetchGmailCommand|onFailed|account:" + accountEmail +
                    "|Exception:" + e.getMessage());
        listener.onError(accountEmail, folderName,
                         new Exception("Error in fetch message"), request_code);
      }

      @Override
      public void onMessageBulkFetched(ArrayList<MailMessageInfo> messages) {
        LogUtil.d(TAG, "onMessageBulkFetched");
        // An empty batch is reported as onNoMailFetched, not as a bulk result of size zero.
        if (messages.size() == 0) {
          DebugLogger.d("no old message");
          listener.onNoMailFetched(accountEmail, folderName,
                                   request_code);
        } else {
          DebugLogger.d("bulk fetched:" + messages.size());
          int count = listener
              .onMessageBulkFetched(accountEmail, folderName, request_code,
                                    messages);
          fetchCount.set(count);
        }
      }
    };

    if (uids == null) {
      _folder.doCommand(
          new FetchGmailCommand(accountEmail, folderName,
                                start_uid, end_uid, isLoadByUids, isReverse, true, o));
    } else {
      _folder
          .doCommand(new FetchGmailCommand(accountEmail, folderName,
                                           uids, isLoadByUids, isReverse, true, o));
    }
  }

  /**
   * Does the same adaptation for non-Gmail providers using FetchMailCommand. The callbacks behave
   * alike, except that the value returned by listener.onMessageBulkFetched is not kept.
   */
  private void _runFetchMailCommand(final String accountEmail,
                                    IMAPFolder _folder, final String folderName, long[] uids,
                                    int start_uid, int end_uid, boolean isLoadByUids, final int folderCount,
                                    final int request_code, final boolean isReverse,
                                    final OnFetchOldMailFinishListener listener)
      throws MessagingException {

    final AtomicInteger fetchCount = new AtomicInteger();

    OnMessageFetchedListener o = new OnMessageFetchedListener() {

      @Override
      public void onFailed(Exception e) {
        LogUtil.printStackTrace(e);
        LogReport
            .e(TAG, "_runFetchMailCommand|onFailed|account:" + accountEmail +
                    "|Exception:" + e.getMessage());

        listener.onError(accountEmail, folderName,
                         new Exception("Error in fetch message"), request_code);
      }

      @Override
      public void onMessageBulkFetched(ArrayList<MailMessageInfo> messages) {
        LogUtil.d(TAG, "onMessageBulkFetched");
        if (messages.size() == 0) {
          DebugLogger.d("no old message");
          listener.onNoMailFetched(accountEmail, folderName,
                                   request_code);
        } else {
          DebugLogger.d("bulk fetched:" + messages.size());
          listener.onMessageBulkFetched(accountEmail, folderName, request_code,
                                        messages);
          fetchCount.set(messages.size());
        }
      }
    };

    if (uids == null) {
      _folder
          .doCommand(new FetchMailCommand(accountEmail, folderName,
                                          start_uid, end_uid, isLoadByUids, isReverse, true, o));
    } else {
      _folder
          .doCommand(new FetchMailCommand(accountEmail, folderName,
                                          uids, isLoadByUids, isReverse, true, o));
    }
  }


  /**
   * Fetches message bodies for uids in one command, with the Gmail or generic command chosen by
   * provider and results going to listener. A null list is rejected through onFailed without
   * connecting. Other errors are only reported to the listener.
   */
  public void fetchMailContentByUids(Account account, String folderName,
                                     ArrayList<Long> uids, int total,
                                     final OnContentFetchedListener listener)
      throws InterruptedException {

    Store store = null;
    IMAPFolder _folder = null;

    if (uids != null) {
      try {
        if ((store = getConnectedStore(account)) != null) {

          _folder =
              getOpenedFolder(store, account, folderName, Folder.READ_ONLY);
          switch (account.getProvider()) {
            case 0: // Gmail
              FetchGmailContentCommand command = new FetchGmailContentCommand(
                  account.getEmail(), folderName, uids, true, listener);
              _folder.doCommand(command);
              break;

            case 1:
            case 2:
            case 3:
            case 5:
              FetchMailContentCommand command2 = new FetchMailContentCommand(
                  account.getEmail(), folderName, uids, true, listener);
              _folder.doCommand(command2);
              break;
            default:
              DebugLogger
                  .e("fetchMailContentByUids is not supported for a:" +
                     account.getEmail() + "|f:" + folderName + "|p:" +
                     account.getProvider());
              break;
          }
          // The interrupt is checked only after the command has finished, so it does not stop the
          // command. It turns into an InterruptedException, which its own catch reports to
          // onFailed and then throws to the caller.
          if (Thread.currentThread().isInterrupted()) {
            InterruptedException e = new InterruptedException();
            throw e;
          }
        } else {
          throw new CannotConnectToIMAPHostException(
              "fetchMailContentByUids cannot connect to mail server");
        }
      } catch (AuthenticationFailedException ae) {
        CrashReport.logHandledException(ae);
        listener.onFailed(ae);
        LogUtil.printStackTrace(ae);

      } catch (CannotConnectToIMAPHostException ce) {
        listener.onFailed(ce);
        LogUtil.printStackTrace(ce);

      } catch (InterruptedException e) {
        listener.onFailed(e);

        throw e;

      } catch (MessagingException em) {
        CrashReport.logHandledException(em);
        listener.onFailed(em);
        LogUtil.printStackTrace(em);

      } finally {
        releaseFolder(_folder, false, false);
        releaseStore(store);
      }
    } else {
      listener.onFailed(new Exception("Empty array input"));
    }
  }

  /**
   * Downloads one MIME part of message uid to filePath and returns true only when the part was
   * written. The interrupt flag is checked before connecting, after connecting and after opening
   * the folder; each time the method ends with onFailed("Download cancelled") and false, and these
   * early returns still run finally. listener may be null.
   */
  public boolean downloadAttachment(Account account, String folder, long uid,
                                    String partId, String encoding, String type, String filePath,
                                    OnAttachmentDownloadListener listener) {

    Store store = null;
    IMAPFolder _folder = null;

    boolean isSuccess = false;
    String email = account.getEmail();

    try {
      if (Thread.currentThread().isInterrupted()) {

        String msgCls = "IMAPClient";
        String imapFunc = "downloadAttachment";
        AccountLogReport.i(msgCls, email, imapFunc,
                           "IMAP downloadAttachment interrupted");

        if (listener != null) {
          listener.onFailed(new Exception("Download cancelled"));
        }
        return isSuccess;
      }

      if ((store = getConnectedStore(account)) != null) {

        if (Thread.currentThread().isInterrupted()) {
          AccountLogReport.i(TAG, email, "downloadAttachment",
                             "IMAP downloadAttachment interrupted 2");

          if (listener != null) {
            listener.onFailed(new Exception("Download cancelled"));
          }
          return false;
        }

        _folder = getOpenedFolder(store, account, folder, Folder.READ_WRITE);
        if (Thread.currentThread().isInterrupted()) {
          AccountLogReport.i(TAG, email, "downloadAttachment",
                             "IMAP downloadAttachment interrupted 3");
          if (listener != null) {
            listener.onFailed(new Exception("Download cancelled"));
          }
          return false;
        }

        Integer size = (Integer) _folder.doCommand(
            new DownloadPartCommand(uid, partId, encoding, filePath));

        // A negative size from DownloadPartCommand counts as a cancellation. A null result fails
        // when unboxed and ends in the generic catch with "Fail to download".
        if (size < 0 && listener != null) {
          listener.onFailed(new Exception("Download cancelled"));
          return false;
        }

        if (listener != null) {
          listener.onDownloadComplete(uid, filePath, size);
        }
        return true;

      } else if (listener != null) {
        listener.onFailed(new Exception("Fail to download"));
      }

    } catch (Exception e) {

      AccountLogReport.e(TAG, email, "downloadAttachment",
                         "Exception:" + e.getMessage());
      CrashReport.logHandledException(e);
      LogUtil.printStackTrace(e);

      if (listener != null) {
        listener.onFailed(new Exception("Fail to download"));
      }

    } finally {
      releaseFolder(_folder, false, false);
      releaseStore(store);
    }

    return false;
  }

  /**
   * Downloads each attachment in turn on one folder, checking for an interrupt before each part,
   * and returns true once the list is worked through. With a listener, each finished part is
   * removed through the iterator. The list handed to onFailed after a later cancel or error then
   * holds only the parts not yet done, so the caller's list must support removal.
   */
  public boolean downloadAttachments(Account account, String folder,
                                     List<Attachment> attachments,
                                     OnMultiAttachmentDownloadListener listener) {

    Store store = null;
    IMAPFolder _folder = null;

    boolean isSuccess = false;
    String email = account.getEmail();

    try {
      if (Thread.currentThread().isInterrupted()) {

        String msgCls = "IMAPClient";
        String imapFunc = "downloadAttachment";
        AccountLogReport.i(msgCls, email, imapFunc,
                           "IMAP downloadAttachment interrupted");

        if (listener != null) {
          listener.onFailed(attachments, new Exception("Download cancelled"));
        }
        return isSuccess;
      }

      if ((store = getConnectedStore(account)) != null) {

        if (Thread.currentThread().isInterrupted()) {
          AccountLogReport.i(TAG, email, "downloadAttachment",
                             "IMAP downloadAttachment interrupted 2");

          if (listener != null) {
            listener.onFailed(attachments, new Exception("Download cancelled"));
          }
          return false;
        }

        _folder = getOpenedFolder(store, account, folder, Folder.READ_WRITE);
        Iterator<Attachment> it = attachments.iterator();
        while (it.hasNext()) {
          Attachment attachment = it.next();
          if (Thread.currentThread().isInterrupted()) {
            AccountLogReport.i(TAG, email, "downloadAttachment",
                               "IMAP downloadAttachment interrupted 3");
            if (listener != null) {
              listener.onFailed(attachments, new Exception("Download cancelled"));
            }
            return false;
          }

          Integer size = (Integer) _folder.doCommand(
              new DownloadPartCommand(attachment.getUid(), attachment.getPartId(),
                                      attachment.getEncoding(), attachment.getLocalFilePath()));

          if (size < 0 && listener != null) {
            listener.onFailed(attachments, new Exception("Download cancelled"));
            return false;
          }

          if (listener != null) {
            // The size the command returned is stored on the attachment before the listener sees
            // it.
            attachment.setSize(size);
            listener.onDownloadComplete(attachment);
            it.remove();
          }
        }
        return true;

      } else if (listener != null) {
        listener.onFailed(attachments, new Exception("Fail to download"));
      }

    } catch (Exception e) {

      AccountLogReport.e(TAG, email, "downloadAttachment",
                         "Exception:" + e.getMessage());
      CrashReport.logHandledException(e);
      LogUtil.printStackTrace(e);

      if (listener != null) {
        listener.onFailed(attachments, new Exception("Fail to download"));
      }

    } finally {
      releaseFolder(_folder, false, false);
      releaseStore(store);
    }

    return false;
  }


  public void markLabel(Account account, long[] uids, String label,
                        boolean setOrUnset)
      throws MessagingException, CannotConnectToIMAPHostException {
    // Labels through the folder named by the attribute \AllMail; for Gmail accounts,
    // getOpenedFolder may resolve that attribute to the real folder name.
    markLabel(account, "\\AllMail", uids, label, setOrUnset);
  }

  /**
   * Runs LabelGmailCommand with setOrUnset on uids in the folder opened READ_WRITE. Errors go
   * straight to the caller, and a null store becomes CannotConnectToIMAPHostException.
   */
  @SneakyThrows
  public void markLabel(Account account, String folder, long[] uids,
                        String label, boolean setOrUnset)
      throws MessagingException, CannotConnectToIMAPHostException {

    Store store = null;
    IMAPFolder _folder = null;

    try {

      if ((store = getConnectedStore(account)) != null) {
        DebugLogger.d("a:" + account.getEmail() + "|l:" + label);
        _folder = getOpenedFolder(store, account, folder, Folder.READ_WRITE);
        LabelGmailCommand command = new LabelGmailCommand(uids, label, setOrUnset);
        _folder.doCommand(command);

      } else {
        DebugLogger.e(
            "a:" + account.getEmail() + "|l:" + label +
            "|markLabel cannot connect to mail server");
        throw new CannotConnectToIMAPHostException(
            "markLabel cannot connect to mail server");
      }
    } finally {
      releaseFolder(_folder, false, false);
      releaseStore(store);
    }
  }

  /**
   * For Gmail, the destination is turned from an attribute such as \Trash into that folder's full
   * name when the cache has a mapping; otherwise to_folder is used as given. The source folder
   * gets the same translation inside getOpenedFolder. The move runs as MoveMailCommand on the
   * source folder, and errors reach the caller.
   */
  @SneakyThrows
  public void moveMail(Account account, long[] uids, String from_folder,
                       String to_folder)
      throws MessagingException, CannotConnectToIMAPHostException {
    Store store = null;
    IMAPFolder _folder = null;

    try {

      if ((store = getConnectedStore(account)) != null) {

        DebugLogger
            .d("a:" + account.getEmail() + "|u:" + Arrays.toString(uids)
               + "|from f:" + from_folder + " to f:" + to_folder);
        // Gmail
        if (account.getProvider() == 0) {
          IMAPFolder systemFolder = getGmailSystemFolder(store, to_folder);
          if (systemFolder != null) {
            to_folder = systemFolder.getFullName();
          }
        }
        _folder =
            getOpenedFolder(store, account, from_folder, Folder.READ_WRITE);
        MoveMailCommand command = new MoveMailCommand(uids, to_folder);
        _folder.doCommand(command);

      } else {
        DebugLogger
            .e("a:" + account.getEmail() + "|u:" + Arrays.toString(uids)

               + "|from f:" + from_folder + " to f:" + to_folder
               + "|moveMail cannot connect to mail server");
        throw new CannotConnectToIMAPHostException(
            "moveMail cannot connect to mail server");
      }
    } finally {
      releaseFolder(_folder, false, false);
      releaseStore(store);
    }
  }

  /**
   * Deletes uids from from_folder by setting \Deleted and expunging.
   */
  public void deleteMail(Account account, long[] uids, String from_folder) {
    Store store = null;
    IMAPFolder _folder = null;

    String msgCls = "deleteMail";
    String email = account.getEmail();

    try {

      if ((store = getConnectedStore(account)) != null) {
        LogReport
            .i(msgCls, "a:" + account.getEmail() + "|u:" + Arrays.toString(uids)
               + "|from f:" + from_folder);

      } else {
        LogReport
            .e(msgCls, "a:" + account.getEmail()
                       + "|u:" + Arrays.toString(uids) + "|from f:" + from_folder
                       + "|deleteMail cannot connect to mail server");
        throw new CannotConnectToIMAPHostException(
            "deleteMail cannot connect to mail server");
      }

      _folder =
          getOpenedFolder(store, account, from_folder, Folder.READ_WRITE);

      // tries counts attempts 0, 1 and 2, so the flag-and-expunge pair runs at most three times
      // and stops at the first expunge that succeeds. After three failures, each of them logged,
      // the method returns normally.
      int tries = 0;
      boolean expungeSuccess = false;
      do {
        try {
          SetFlagsCommand command = new SetFlagsCommand(uids, new String[]{"\\Deleted"},
                                                        true);
          _folder.doCommand(command);

          LogReport
              .i(msgCls,
                 "setFlags|a:" + account.getEmail() + "|Expunging " +
                 _folder.getFullName());
          // EXPUNGE removes every message in the folder flagged \Deleted, not only those in uids,
          // so messages flagged earlier by other means are removed too.
          _folder.expunge();
          expungeSuccess = true;

        } catch (Exception e) {
          AccountLogReport.e(TAG, email, "deleteMail",
                             "Failed to delete old UID " + tries,
                             "Potential of duplicate msgs in inbox and trash!",
                             "u:" + Arrays.toString(uids), "e:" + e);
          LogUtil.printStackTrace(e);
          CrashReport.logHandledException(e);
        }
        tries += 1;
      } while (tries < 3 && !expungeSuccess);

    } catch (Exception e) {
      // Connection and folder errors are dropped without notice
    } finally {
      releaseFolder(_folder, false, false);
      releaseStore(store);
    }
  }

  /**
   * Moves mail to another folder by copying then deleting
   *
   * @return a new, empty map
   */
  @SneakyThrows
  public HashMap<Long, Long> moveMailByCopyDelete(
      Account account, long[] uids, String from_folder, String to_folder)
      throws MessagingException, CannotConnectToIMAPHostException, MoveMailByCopyDeleteException {
    // Moves by copy then delete. CopyCommand copies uids to to_folder, and only after it reports
    // success are the originals flagged \Deleted and expunged, with up to three attempts as in
    // deleteMail. A failed copy throws MoveMailByCopyDeleteException before anything is deleted.
    // If every delete attempt fails, the method still returns normally and the messages stay in
    // both folders.
    Store store = null;
    IMAPFolder _folder = null;

    String msgCls = "moveMail";
    String email = account.getEmail();

    try {

      if ((store = getConnectedStore(account)) != null) {

        LogReport
            .i(msgCls, "a:" + account.getEmail() + "|u:" + Arrays.toString(uids)
               + "|from f:" + from_folder + " to f:" + to_folder);

        // Gmail
        if (account.getProvider() == 0) {
          IMAPFolder systemFolder = getGmailSystemFolder(store, to_folder);
          if (systemFolder != null) {
            to_folder = systemFolder.getFullName();
          }
        }
        _folder = getOpenedFolder(store, account, from_folder, Folder.READ_WRITE);

        // First, check if the move is compatible with UIDPLUS
        if (store instanceof IMAPStore) {
          IMAPStore istore = (IMAPStore) store;

          if (istore.hasCapability("UIDPLUS")) {
            AccountLogReport.i(TAG, email, "moveMail", "have UIDPLUS capability");
          } else {

            String errMsg = "does not have UIDPLUS capability|Skipping moving u:"
                            + Arrays.toString(uids);
            AccountLogReport
                .e(TAG, email, "moveMail", errMsg);
          }
        }

        HashMap<Long, Long> uidsMap = new HashMap<Long, Long>();
        CopyCommand copyCmd = new CopyCommand(uids, true, to_folder);
        boolean copySuccess = (boolean) _folder.doCommand(copyCmd);
        if (!copySuccess) {
          throw new MoveMailByCopyDeleteException(
              "Copy not success u:" + Arrays.toString(uids));
        }

        int tries = 0;
        boolean expungeSuccess = false;
        do {
          try {
            SetFlagsCommand command = new SetFlagsCommand(uids,
                                                          new String[]{"\\Deleted"}, true);
            _folder.doCommand(command);

            LogReport.i(msgCls, "setFlags|a:" + account.getEmail() +
                                "|Expunging " + _folder.getFullName());
            _folder.expunge();
            expungeSuccess = true;

          } catch (Exception e) {

            AccountLogReport.e(TAG, email, msgCls,
                               "Failed to delete old UID " + tries,
                               "Potential of duplicate msgs in inbox and trash!",
                               "u:" + Arrays.toString(uids), "e:" + e);
            LogUtil.printStackTrace(e);
            CrashReport.logHandledException(e);
          }
          tries += 1;
        } while (tries < 3 && !expungeSuccess);

        return uidsMap;

      } else {
        LogReport
            .e(msgCls, "a:" + account.getEmail()
                       + "|u:" + Arrays.toString(uids)
                       + "|from f:" + from_folder + " to f:" + to_folder
                       + "|moveMail cannot connect to mail server");
        throw new CannotConnectToIMAPHostException(
            "moveMail cannot connect to mail server");
      }
    } finally {
      releaseFolder(_folder, false, false);
      releaseStore(store);
    }
  }

  /**
   * Gmail folders such as inbox and sent items are actually system folders
   * That doesn't have the name defined, instead have attributes like \Inbox or \Trash
   *
   * @return validated folderName
   */
  private String gmailFolderAttributeToFolderName(String folder, Store store) {
    // On a cache miss, runs xlist and records every attribute of every folder against that
    // folder's full name, so a later folder with the same attribute overwrites an earlier one. An
    // attribute still missing afterwards returns null, and each later lookup of it runs xlist
    // again. A listing error also gives null, and callers then keep the name they had.
    String validName = mSystemFolderMapping.get(folder);

    if (validName == null) {
      try {
        Folder[] folders = xlist(store);

        IMAPFolder f;
        for (int i = 0, size = folders.length; i < size; i++) {
          f = (IMAPFolder) folders[i];
          String[] attributes = f.getAttributes();
          for (String attr : attributes) {
            mSystemFolderMapping.put(attr, f.getFullName());
          }
        }
        validName = mSystemFolderMapping.get(folder);
      } catch (MessagingException e) {
        // Ignored; the lookup result stays null
      }
    }

    return validName;
  }

  /**
   * Stands for Folder.xlist("*"), which JavaMail 1.6 lacks: lists all folders and names their
   * attributes as XLIST does. LIST gives SPECIAL-USE names, so \All, \Junk and \Flagged become
   * \AllMail, \Spam and \Starred, and INBOX gets \Inbox.
   */
  private static Folder[] xlist(Store store) throws MessagingException {
    // Runs LIST "" "*" straight on the protocol connection borrowed through the default folder; a
    // null answer gives an empty array.
    ListInfo[] li = (ListInfo[]) ((IMAPFolder) store.getDefaultFolder())
        .doCommand(new IMAPFolder.ProtocolCommand() {
          public Object doCommand(IMAPProtocol p) throws ProtocolException {
            return p.list("", "*");
          }
        });
    Folder[] folders = new Folder[li == null ? 0 : li.length];
    for (int i = 0; i < folders.length; i++) {
      ArrayList<String> attrs = new ArrayList<String>();
      // Each folder's attributes are rewritten inside its ListInfo before the folder is built. For
      // example, a folder listed with \HasNoChildren and \All ends up with \HasNoChildren and
      // \AllMail.
      for (String attr : li[i].attrs) {
        attrs.add(attr.equals("\\All") ? "\\AllMail" : attr.equals("\\Junk") ? "\\Spam"
            : attr.equals("\\Flagged") ? "\\Starred" : attr);
      }
      if (li[i].name.equalsIgnoreCase("INBOX")) {
        attrs.add("\\Inbox");
      }
      li[i].attrs = attrs.toArray(new String[attrs.size()]);
      // IMAPFolder's constructor that takes a ListInfo is protected, hence the empty anonymous
      // subclass. Building from the ListInfo carries the rewritten attributes into getAttributes,
      // which gmailFolderAttributeToFolderName reads.
      folders[i] = new IMAPFolder(li[i], (IMAPStore) store) {};
    }
    return folders;
  }

  /**
   * Turns a Gmail attribute such as \Trash into an unopened IMAPFolder; it returns null when no
   * mapping exists or getFolder fails.
   */
  private IMAPFolder getGmailSystemFolder(Store store, String folder) {
    IMAPFolder validFolder = null;

    String validName = gmailFolderAttributeToFolderName(folder, store);
    if (validName != null) {
      try {
        // At this point have validName, get the imapFolder from it
        validFolder = (IMAPFolder) store.getFolder(validName);
      } catch (MessagingException me) {
        CrashReport.logHandledException(me);
        LogUtil.printStackTrace(me);
      }
    }
    return validFolder;
  }

  /**
   * Fetches Gmail extra info for uids, while other providers get onNoInfoFetched without a
   * connection. The folder is opened without the cache. A null result reaches the listener as
   * FetchGmailExtraInfoException. Connection, authentication and other messaging errors go to the
   * listener and are then rethrown.
   */
  @SneakyThrows
  public void fetchGmailInfo(Account account, String folder,
                             final long[] uids,
                             final OnFetchMailInfoFinishListener listener)
      throws MessagingException, CannotConnectToIMAPHostException {
    Store store = null;
    IMAPFolder _folder = null;

    // Gmail
    if (account.getProvider() == 0) {

      try {
        if ((store = getConnectedStore(account)) != null) {

          DebugLogger.d("a:" + account.getEmail() + "|u:"
                        + Arrays.toString(uids) + "|from f:" + folder);

          // Do not use cache
          _folder = getOpenedFolder(store, account, folder, Folder.READ_ONLY,
                                    false);
          GmailExtraInfo[] gmailExtraInfos = (GmailExtraInfo[]) _folder
              .doCommand(new FetchGmailExtraInfoCommand(uids, false));
          if (gmailExtraInfos == null) {
            FetchGmailExtraInfoException exception = new FetchGmailExtraInfoException();
            listener.onError(exception);

          } else {
            listener.onInfoFetched(gmailExtraInfos);
          }
        } else {
          DebugLogger
              .e("a:" + account.getEmail() + "|u:" + Arrays.toString(uids)

                 + "|from f:" + folder
                 + "|fetchGmailInfo cannot connect to mail server");
          throw new CannotConnectToIMAPHostException(
              "fetchGmailInfo cannot connect to mail server");
        }
      } catch (AuthenticationFailedException ae) {
        CrashReport.logHandledException(ae);
        listener.onError(ae);
        LogUtil.printStackTrace(ae);
        throw ae;

      } catch (CannotConnectToIMAPHostException ce) {
        listener.onError(ce);
        LogUtil.printStackTrace(ce);
        throw ce;

      } catch (MessagingException em) {
        CrashReport.logHandledException(em);
        listener.onError(em);
        LogUtil.printStackTrace(em);
        throw em;

      } finally {
        releaseFolder(_folder, false, false);
        releaseStore(store);
      }
    } else {
      DebugLogger
          .e("fetchGmailInfo does not support provider a:" + account.getEmail() +
             "p:" + account.getProvider());
      listener.onNoInfoFetched();

    }
  }

  /**
   * Follows the same flow as fetchGmailInfo for any provider, using FetchMailFlagCommand on a
   * folder opened without the cache. A connection failure is only reported to the listener, while
   * authentication and other messaging errors are also rethrown.
   */
  @SneakyThrows
  public void fetchMailFlag(Account account, String folder,
                            boolean isCacheReset, final long[] uids,
                            final OnFetchMailInfoFinishListener listener)
      throws MessagingException, CannotConnectToIMAPHostException {
    Store store = null;
    IMAPFolder _folder = null;
    DebugLogger.d("enter fetchMailFlag ");
    try {
      if ((store = getConnectedStore(account)) != null) {

        DebugLogger.d("a:" + account.getEmail() + "|u:" + Arrays.toString(uids)

                      + "|from f:" + folder);
        // Do not use cache
        _folder = getOpenedFolder(store, account, folder, Folder.READ_ONLY,
                                  false);
        MailExtraInfo[] mailExtraInfos = (MailExtraInfo[]) _folder
            .doCommand(new FetchMailFlagCommand(uids));
        if (mailExtraInfos == null) {
          FetchMailFlagException exception = new FetchMailFlagException();
          listener.onError(exception);

        } else {
          listener.onInfoFetched(mailExtraInfos);
        }

      } else {
        DebugLogger
            .e("a:" + account.getEmail() + "|u:" + Arrays.toString(uids)

               + "|from f:" + folder
               + "|fetchGmailInfo cannot connect to mail server");
        throw new CannotConnectToIMAPHostException(
            "fetchGmailInfo cannot connect to mail server");
      }
    } catch (AuthenticationFailedException ae) {
      CrashReport.logHandledException(ae);
      LogUtil.printStackTrace(ae);
      listener.onError(ae);
      throw ae;

    } catch (CannotConnectToIMAPHostException ce) {
      LogUtil.printStackTrace(ce);
      listener.onError(ce);

    } catch (MessagingException em) {
      CrashReport.logHandledException(em);
      LogUtil.printStackTrace(em);
      listener.onError(em);
      throw em;

    } finally {
      releaseFolder(_folder, false, false);
      releaseStore(store);
    }
  }

  /**
   * Appends message to folder with the given flag names set on the message object first;
   * appendMessages sends the message's flags with the APPEND. sysFlagNames must not be null,
   * because it is iterated directly.
   */
  public void appendMail(Account account, String folder,
                         String[] sysFlagNames, MimeMessage message)
      throws MessagingException, CannotConnectToIMAPHostException {
    Store store = null;
    IMAPFolder _folder = null;

    try {

      if ((store = getConnectedStore(account)) != null) {

        DebugLogger
            .e("a:" + account.getEmail() + "|f:" + folder
               + "|flags:" + Arrays.toString(sysFlagNames)
               + "|m:" + message.getMessageID());
        _folder =
            getOpenedFolder(store, account, folder, Folder.READ_WRITE);
        // Set the system flags of the message
        Flags flags = new Flags();
        for (String flag : sysFlagNames) {
          flags.add(flag);
        }
        message.setFlags(flags, true);
        _folder.appendMessages(new Message[]{message});

      } else {
        DebugLogger
            .e("a:" + account.getEmail() + "|f:" + folder
               + "|flags:" + Arrays.toString(sysFlagNames)
               + "|m:" + message.getMessageID()
               + "|appendMail cannot connect to mail server");
        throw new CannotConnectToIMAPHostException(
            "appendMail cannot connect to mail server");
      }
    } finally {
      releaseFolder(_folder, false, false);
      releaseStore(store);
    }
  }

  /**
   * Sends one UID STORE for uids on an already selected protocol connection. For example, uids 5
   * and 7 with the name \Seen and add true give UID STORE 5,7 +FLAGS (\Seen), and add false gives
   * -FLAGS. Flag names are joined exactly as given, and null or empty uids send nothing.
   */
  public static void setFlags(IMAPProtocol protocol, Long[] uids,
                              String[] sysFlagNames, boolean add) {
    if (uids == null || uids.length == 0) {
      return;
    }

    String cmd =
        "UID STORE " + TextUtils.join(",", uids) + " " + (add
                                                          ? "+" : "-") + "FLAGS (" +
        TextUtils.join(" ", sysFlagNames) + ")";

    Response[] r = protocol.command(cmd, null);

    // The last response is the tagged completion, and the untagged responses before it are logged
    // only when it is OK.
    Response response = r[r.length - 1];
    if (response.isOK()) {

      // log the IMAP responses
      for (int i = 0, size = r.length; i < size; i++) {
        if (!(r[i] instanceof IMAPResponse)) {
          continue;
        }

        LogUtil
            .e(TAG,
               "setFlags response: " + ((IMAPResponse) r[i]).toString());
      }
    }

    // dispatch to response handlers
    protocol.notifyResponseHandlers(r);

    // process the result of this command
    try {
      // Untagged responses first go to the registered handlers, then handleResult turns a NO or
      // BAD completion into ProtocolException. That exception is only logged, so the caller is not
      // told that the store failed.
      protocol.handleResult(response);
    } catch (ProtocolException e) {
      CrashReport.logHandledException(e);
      LogUtil.printStackTrace(e);
    }
  }

  /**
   * Adds or removes flags on uids in a READ_WRITE folder. When \Deleted is among the names,
   * matched exactly, the folder is expunged at once whether add is true or false, and the release
   * then closes it with expunge as well.
   */
  @SneakyThrows
  public void setFlags(Account account, String folder, long[] uids,
                       String[] sysFlagNames, boolean add)
      throws MessagingException, CannotConnectToIMAPHostException {
    Store store = null;
    IMAPFolder _folder = null;

    try {

      if ((store = getConnectedStore(account)) != null) {

        DebugLogger
            .d("setFlags:a:" + account.getEmail() + "|f:" + folder + "|u:"
               + Arrays.toString(uids) + "|flags" + Arrays.toString(sysFlagNames));
        _folder =
            getOpenedFolder(store, account, folder, Folder.READ_WRITE);
        SetFlagsCommand command = new SetFlagsCommand(uids, sysFlagNames, add);
        _folder.doCommand(command);
        List<String> flagList = Arrays.asList(sysFlagNames);
        if (flagList.contains("\\Deleted")) {

          DebugLogger
              .e("setFlags: Expunging " + _folder.getFullName());
          _folder.expunge();
        }

      } else {
        DebugLogger
            .e("a:" + account.getEmail() + "|f:" + folder
               + "|u:" + Arrays.toString(uids) + "|flags"
               + Arrays.toString(sysFlagNames)
               + "|setFlags cannot connect to mail server");
        throw new CannotConnectToIMAPHostException(
            "setFlags cannot connect to mail server");
      }
    } finally {
      releaseFolder(_folder, true, false);
      releaseStore(store);
    }
  }

  /**
   * Checks an account with a fresh login, using no cached store and a single attempt, then opens
   * its inbox and reads the message count. It returns true only when all of that succeeds; every
   * failure is thrown, and a null account returns false. The store is released with keepAlive
   * false.
   */
  public boolean testConnection(
      Account account, int connectionTimeout)
      throws MessagingException, CannotConnectToIMAPHostException,
             com.solnerio.exception.FolderNotFoundException {
    Store store = null;
    IMAPFolder _folder = null;
    boolean connectionOK = false;
    if (account != null) {
      try {
        // Do not use cache
        store =
            getConnectedStore(account, connectionTimeout, 1, false);
        if (store != null) {
          _folder = getOpenedFolder(
              store, account, MailFolderConst
                  .getInboxFolderName(account.getProvider()), Folder.READ_ONLY);
          if (_folder != null) {
            _folder.getMessageCount();
          } else {
            throw new com.solnerio.exception.FolderNotFoundException();
          }
        } else {
          DebugLogger
              .e("a:" + account.getEmail() + "|testConnection cannot connect to mail server");
          throw new CannotConnectToIMAPHostException(
              "Cannot connect to mail server");
        }
      } finally {
        releaseFolder(_folder, true, false);
        releaseStore(store, false);
      }
      connectionOK = true;
    }
    return connectionOK;
  }

  public void createFolder(Account account, String folder)
      throws MessagingException, CannotConnectToIMAPHostException {
    Store store = null;

    try {
      store = getConnectedStore(account);
      if (store != null) {
        // Creates the folder under the default folder, as a folder that holds messages.
        Folder newFolder = store.getDefaultFolder().getFolder(folder);
        newFolder.create(Folder.HOLDS_MESSAGES);

      } else {
        DebugLogger
            .e("a:" + account.getEmail() + "|testConnection cannot connect to mail server");
        throw new CannotConnectToIMAPHostException(
            "testConnection cannot connect to mail server");
      }

    } finally {
      releaseStore(store);
    }
  }

  public void reset() {
    // Only the store manager is reset; the Gmail attribute cache and the listener are left as they
    // are.
    getStoreManager().reset();
  }

  public String dumpDebug() {
    return getStoreManager().dump();
  }

  public String dumpConnections() {
    return getStoreManager().dumpMonitorInfo();
  }

  /**
   * Creates the store manager lazily on first use. The method is synchronized, so concurrent first
   * calls share one manager.
   */
  private synchronized IMAPStoreManager getStoreManager() {
    if (mStoreManager == null) {
      mStoreManager = new IMAPStoreManager();
    }
    return mStoreManager;
  }
}
