/*
 * Robolectric tests that drive the account sign-in flows from the app's launch screen to the
 * stored account, its broadcasts and the next screen. Each test gets a fresh MailTestServer for
 * mail and a local HttpServer that answers the ISP database and OAuth endpoints; system properties
 * send the app to that server. The providers and login fields hold the activity chain, so
 * signInAndReturn can pass each result up the way the system would. Background work is awaited by
 * polling: waitFor runs the main looper until a condition holds or 60 s pass. tearDown clears the
 * properties, stops both servers and drops cached account state.
 */
package com.solnerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.solnerio.activity.DrawerFragmentActivity;
import com.solnerio.activity.NewSplashActivity;
import com.solnerio.activity.SelectProviderActivity;
import com.solnerio.activity.TutorialActivity;
import com.solnerio.customize.aol.AOLConfig;
import com.solnerio.database.DataSource;
import com.solnerio.fragment.InboxTest;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.OAuthHelper;
import com.solnerio.helper.PushHelper;
import com.solnerio.mail.IMAPClient;
import com.solnerio.mail.autoconfig.MailServerAutoConfigAgent;
import com.solnerio.model.Account;
import com.sun.net.httpserver.HttpServer;
import com.wemail.R;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Add an account and sign in, from the app's start. Provider "Other" takes the custom IMAP
 * sign-in, whose server settings come from an ISP database on this machine (a setting) naming the
 * GreenMail servers (127.0.0.1, no TLS); Gmail and Outlook sign in through OAuth endpoints on this
 * machine (a setting); AOL's built-in servers are pointed at a GreenMail here.
 */
@RunWith(RobolectricTestRunner.class)
public class AddAccountTest {

    /**
     * Mail server for this test, started in setUp and stopped last in tearDown.
     */
    private MailTestServer server;
    /**
     * Bound to port 0, so a free port is picked; the base URL is read from it after start.
     */
    private HttpServer web;
    /**
     * Holds the bodies of all POST requests in arrival order, so a test can check which code
     * reached a token endpoint; each test instance gets a new one.
     */
    private final StringBuilder tokenRequest = new StringBuilder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Provider screen and LoginActivity of the current flow, set by chooseOther or the test and
     * read by signInAndReturn.
     */
    private Activity providers;
    private Activity login;

    @Before
    public void setUp() throws Exception {
        // Clears accounts that an earlier test in the same process may have left behind, before
        // any screen reads them.
        forgetAccounts();
        server = new MailTestServer().start();
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String config = "<clientConfig><emailProvider>"
                + server("incomingServer", "imap", server.greenMail.getImap().getPort())
                + server("outgoingServer", "smtp", server.greenMail.getSmtp().getPort())
                + "</emailProvider></clientConfig>";
        // Served under the path for the domain "localhost", the domain of the custom sign-in
        // addresses.
        answer("/autoconfig/v1.1/localhost", config);
        // Microsoft's sign-in: the token endpoint and the user-info endpoint
        answer("/oauth20_token.srf", "{\"access_token\":\"at\",\"refresh_token\":\"rt\"}");
        answer("/v5.0/me", "{\"name\":\"Carol\",\"emails\":{\"account\":\"carol@outlook.com\"}}");
        // Google's: the token endpoint and the user-info endpoint
        answer("/o/oauth2/token", "{\"access_token\":\"at\",\"refresh_token\":\"rt\"}");
        answer("/oauth2/v1/userinfo", "{\"name\":\"Erin\",\"email\":\"erin@gmail.com\"}");
        // Started only after every context is registered.
        web.start();
        String base = "http://127.0.0.1:" + web.getAddress().getPort();
        // Both properties get the same base URL, so one server answers the ISP database and both
        // OAuth providers.
        System.setProperty(MailServerAutoConfigAgent.ISPDB_URL_PROPERTY, base);
        System.setProperty(OAuthHelper.OAUTH_URL_PROPERTY, base);
    }

    /**
     * Each context answers 200 with its fixed body whatever the method or query; a POST body is
     * appended to tokenRequest first.
     */
    private void answer(String path, final String response) {
        web.createContext(path, exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                tokenRequest.append(IOUtils.toString(exchange.getRequestBody(), "UTF-8"));
            }
            // Content length is the UTF-8 byte count, not the character count; closing the body
            // stream ends the exchange.
            byte[] body = response.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private static String server(String tag, String type, int port) {
        return "<" + tag + " type=\"" + type + "\"><hostname>127.0.0.1</hostname><port>" + port
                + "</port><socketType>plain</socketType></" + tag + ">";
    }

    @After
    public void tearDown() throws Exception {
        // Properties and servers are removed after the app's process state is ended, and the mail
        // server is stopped only after the accounts are removed.
        InboxTest.endProcess();
        System.clearProperty(MailServerAutoConfigAgent.ISPDB_URL_PROPERTY);
        System.clearProperty(OAuthHelper.OAUTH_URL_PROPERTY);
        web.stop(0);
        forgetAccounts();
        server.stop();
    }

    /**
     * The app keeps its accounts in static caches, which outlive a test: removing the accounts (or
     * none) marks the cache stale, so that each test starts with only its own accounts.
     */
    private void forgetAccounts() {
        // Every address any test here may add; each one is removed whether or not it exists.
        for (String email : new String[]{"alice@localhost", "bob@localhost", "carol@outlook.com", "erin@gmail.com"}) {
            AccountHelper.removeAccountFromAccountManager(app, email, null);
            // Also resets the cached IMAP client for each address, so no test reuses another's
            // connection state.
            IMAPClient.getInstance(email).reset();
        }
    }

    @Test
    public void firstAccountLeadsToTheTutorialAndASecondFromSettingsToTheUnifiedInbox() throws Exception {
        // Two mailboxes and one message to the first, so the home screen has a mail to show after
        // the first sign-in.
        server.account("alice@localhost");
        server.account("bob@localhost");
        GreenMailUtil.sendTextEmail("alice@localhost", "Fiona Park <fiona@localhost>", "Garden plans",
                "Seeds arrive on Tuesday", server.greenMail.getSmtp().getServerSetup());

        Activity providers = AppStart.launch();
        Activity signIn = chooseOther(providers);

        // A mistake the form checks: no address, so nothing is tried.
        type(signIn, "", MailTestServer.PASSWORD);
        // The empty address sends focus back to the email field and keeps the form open.
        assertTrue(signIn.findViewById(R.id.email).isFocused());
        assertFalse(signIn.isFinishing());

        Intent result = signInAndReturn(signIn, "alice@localhost", MailTestServer.PASSWORD);
        assertEquals("alice@localhost", result.getStringExtra("com.wemail.extra.string.EMAIL"));
        // Exactly one account of the app's type is in the account manager.
        assertEquals(1, AccountManager.get(app).getAccountsByType("com.wemail").length);
        assertEquals("alice@localhost", SolnerioApplication.getInstance().getActiveAccount().getEmail());
        assertTrue(AccountHelper.getAccount(app, "alice@localhost").isVerified());
        List<Intent> services = shadowOf(app).getAllStartedServices();
        // Started services are in start order: the first carries no action, the second asks to
        // load old mail.
        assertNull(services.get(0).getStringExtra("action")); // the app's start of MailService
        assertEquals("load_old_mail", services.get(1).getStringExtra("action"));
        assertTrue(broadcastFor("com.wemail.on_account_added").contains("alice@localhost"));
        Activity tutorial = AppStart.follow(shadowOf(app).getNextStartedActivity());
        assertEquals(TutorialActivity.class, tutorial.getClass());

        // The tutorial's Inbox button leads to the home screen, whose card shows the first old mail.
        ((ViewPager) tutorial.findViewById(R.id.view_pager)).setCurrentItem(4);
        ShadowLooper.idleMainLooper();
        tutorial.findViewById(R.id.button_inbox_ready).performClick();
        Activity home = AppStart.follow(shadowOf(app).getNextStartedActivity());
        InboxTest.runServicesUntil(home, "Fiona Park", "Garden plans", "Seeds arrive on Tuesday");
        DataSource data = new DataSource(app);
        // At most 15 latest UIDs are asked for; the single sent message is the only one stored.
        assertEquals(1, data.getLatestMessageUIDs("alice@localhost", 15).length);

        // Settings "Add account": the same screens, then the unified inbox of both accounts.
        Intent addAccount = new Intent(app, NewSplashActivity.class)
                .putExtra(NewSplashActivity.EXTRA_BOOLEAN_INITIAL_ACCOUNT, false);
        providers = AppStart.follow(addAccount);
        signInAndReturn(chooseOther(providers), "bob@localhost", MailTestServer.PASSWORD);
        assertEquals(2, AccountHelper.getAccountCount(app));
        assertEquals("bob@localhost", SolnerioApplication.getInstance().getActiveAccount().getEmail());
        assertTrue(broadcastFor("com.wemail.on_account_added").contains("bob@localhost"));
        // After a second account, the next screen is the drawer activity holding the unified
        // inbox.
        Intent inbox = shadowOf(app).getNextStartedActivity();
        assertEquals(DrawerFragmentActivity.class.getName(), inbox.getComponent().getClassName());
    }

    /**
     * Runs where the tests' name look-ups stay on this machine (jdk.net.hosts.file): after a failed
     * look-up the app tries the domain's own imap./smtp. hosts, which must not go to a DNS server.
     */
    @Test
    public void aWrongPasswordInTheServerFormShowsTheErrorAndStoresNoAccount() {
        // Skips the test instead of failing it when the hosts-file property is not set.
        Assume.assumeNotNull(System.getProperty("jdk.net.hosts.file"));
        server.account("alice@localhost");
        final Activity signIn = chooseOther(AppStart.launch());

        // The ISP database's servers refuse the password, no guessed host is found: the form asks for the servers.
        type(signIn, "alice@localhost", "wrong");
        // The server fields show only after the ISP database's servers fail; waiting also requires
        // no alert and the form still open.
        waitFor(() -> signIn.findViewById(R.id.imap_host).isShown() && alert() == null && !signIn.isFinishing());
        ((Spinner) signIn.findViewById(R.id.imap_security)).setSelection(0);
        ((Spinner) signIn.findViewById(R.id.smtp_security)).setSelection(0);
        // Lets the spinner selections take effect on the main looper before the server fields are
        // filled.
        ShadowLooper.idleMainLooper();
        ((EditText) signIn.findViewById(R.id.imap_host)).setText("127.0.0.1");
        ((EditText) signIn.findViewById(R.id.imap_port)).setText("" + server.greenMail.getImap().getPort());
        ((EditText) signIn.findViewById(R.id.smtp_host)).setText("127.0.0.1");
        ((EditText) signIn.findViewById(R.id.smtp_port)).setText("" + server.greenMail.getSmtp().getPort());

        // This attempt goes to the typed GreenMail servers, which refuse the wrong password.
        type(signIn, "alice@localhost", "wrong");
        waitUntilFinishing(signIn);
        // The alert carries the server's LOGIN failure text; the message is also the assertion's
        // failure text.
        String message = shadowOf(alert()).getMessage().toString();
        assertTrue(message, message.contains("LOGIN failed"));
        assertEquals(0, AccountManager.get(app).getAccountsByType("com.wemail").length);
    }

    @Test
    public void gmailSignsInWithTheDevicesGoogleAccount() {
        // Adds a device account of Google's type to the shadow account manager, so the picker
        // lists it.
        shadowOf(AccountManager.get(app)).addAccount(new android.accounts.Account("erin@gmail.com", "com.google"));
        Activity providers = AppStart.launch();
        GridView tiles = (GridView) providers.findViewById(R.id.email_provider_container);
        // The provider id is passed as the clicked position, which the provider grid uses to
        // choose the provider.
        tiles.performItemClick(null, SelectProviderActivity.SelectProviderAdapter.ID_GMAIL, 0);
        Activity picker = AppStart.follow(shadowOf(app).getNextStartedActivity());
        assertTrue(AppStart.screenText(picker).contains("erin@gmail.com"));
        ListView accountList = (ListView) picker.findViewById(R.id.account_list);
        // Chooses the first listed account, the only one added.
        accountList.performItemClick(null, 0, 0);
        login = start(picker);
        waitUntilFinishing(login);

        // The device's sign-in gave a code, which went to the token endpoint.
        assertTrue(tokenRequest.toString(), tokenRequest.toString().contains("code=local-token%3Aerin%40gmail.com"));
        Account account = AccountHelper.getAccount(app, "erin@gmail.com");
        assertEquals(Account.PROVIDER_GMAIL, account.getProvider());
        assertEquals("rt", account.getRefreshToken());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // lets the push registration, which runs on, end before the test does
        waitFor(() -> AccountHelper.getAccount(app, "erin@gmail.com").getPushGuid() != null);
    }

    @Test
    public void outlookSignsInThroughTheProvidersPageAndTheTokenExchange() {
        Activity providers = AppStart.launch();
        GridView tiles = (GridView) providers.findViewById(R.id.email_provider_container);
        tiles.performItemClick(null, SelectProviderActivity.SelectProviderAdapter.ID_OUTLOOK, 0);
        // LoginActivity is started from the provider screen, and the web sign-in page from
        // LoginActivity.
        login = start(providers);
        Activity page = start(login);
        WebView webView = (WebView) page.findViewById(R.id.webview);
        // The page loads the authorize address under the test base URL, so no real provider is
        // reached.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(
                System.getProperty(OAuthHelper.OAUTH_URL_PROPERTY) + "/oauth20_authorize.srf"));

        // The provider's page sends the browser back with the code.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                OAuthHelper.getRedirectUri(Account.PROVIDER_OUTLOOK) + "?code=c0de");
        assertTrue(page.isFinishing());
        // Passes the page's result to LoginActivity, which then exchanges the code at the token
        // endpoint.
        shadowOf(login).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        waitUntilFinishing(login);
        assertTrue(tokenRequest.toString(), tokenRequest.toString().contains("code=c0de"));

        Account account = AccountHelper.getAccount(app, "carol@outlook.com");
        assertEquals(Account.PROVIDER_OUTLOOK, account.getProvider());
        assertEquals("rt", account.getRefreshToken());
        assertEquals("carol@outlook.com", SolnerioApplication.getInstance().getActiveAccount().getEmail());
        assertEquals("carol@outlook.com", shadowOf(login).getResultIntent().getStringExtra("com.wemail.extra.string.EMAIL"));
        // Without a push backend the account gets a guid of its own.
        waitFor(() -> AccountHelper.getAccount(app, "carol@outlook.com").getPushGuid() != null);
        // The fallback guid equals the hashed address.
        assertEquals(PushHelper.hashEmail("carol@outlook.com"), AccountHelper.getAccount(app, "carol@outlook.com").getPushGuid());
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF) // GreenMail's SSL server socket needs the JDK's own provider
    public void aWrongPasswordForAolShowsTheErrorAndStoresNoAccount() throws Exception {
        // Copies the standard IMAPS and SMTP setups onto free ports, so runs do not clash.
        ServerSetup[] setups = ServerSetup.dynamicPort(new ServerSetup[]{ServerSetupTest.IMAPS, ServerSetupTest.SMTP});
        setups[0].setServerStartupTimeout(15000); // the first SSL server socket of a run is slow to make
        GreenMail aol = new GreenMail(setups);
        aol.start();
        // Login name equals the address; only the password differs from what the test types.
        aol.setUser("dave@aol.com", "dave@aol.com", MailTestServer.PASSWORD);
        // AOL's built-in servers, pointed at this machine; its IMAP is on SSL, with GreenMail's own certificate
        setConfig("imapHost", "127.0.0.1");
        setConfig("imapPort", aol.getImaps().getPort());
        setConfig("smtpHost", "127.0.0.1");
        setConfig("smtpPort", aol.getSmtp().getPort());
        // Saves the process default TLS context and installs one that accepts any server
        // certificate; finally restores it, resets the client and stops the server even if an
        // assertion fails.
        SSLContext defaultTls = SSLContext.getDefault();
        SSLContext.setDefault(trustingTls());
        try {
            Activity providers = AppStart.launch();
            GridView tiles = (GridView) providers.findViewById(R.id.email_provider_container);
            tiles.performItemClick(null, SelectProviderActivity.SelectProviderAdapter.ID_AOL, 0);
            // The first start gives LoginActivity, the second the sign-in form it opens.
            Activity signIn = start(start(providers));

            type(signIn, "dave@aol.com", "wrong");
            waitUntilFinishing(signIn);
            assertNotNull(alert());
            String message = shadowOf(alert()).getMessage().toString();
            assertTrue(message, message.contains("LOGIN failed"));
            // A failed sign-in shows the alert over the form, which stays open.
            assertFalse(signIn.isFinishing());
            assertEquals(0, AccountManager.get(app).getAccountsByType("com.wemail").length);
        } finally {
            SSLContext.setDefault(defaultTls);
            IMAPClient.getInstance("dave@aol.com").reset();
            aol.stop();
        }
    }

    /**
     * Reflection onto a static field, hence the null receiver; a boxed Integer port is unboxed if
     * the field is an int.
     */
    private static void setConfig(String field, Object value) throws Exception {
        Field config = AOLConfig.class.getDeclaredField(field);
        config.setAccessible(true);
        config.set(null, value);
    }

    /**
     * The trust manager's checks never throw and it lists no issuers, so any server certificate
     * chain is accepted during the handshake.
     */
    private static SSLContext trustingTls() throws Exception {
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[]{new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        return tls;
    }

    /** Taps "Other" on the provider screen; returns the custom IMAP sign-in that LoginActivity opens. */
    private Activity chooseOther(Activity providerScreen) {
        // Fails early if the screen is not the provider screen, then records it for
        // signInAndReturn.
        assertEquals(SelectProviderActivity.class, providerScreen.getClass());
        providers = providerScreen;
        GridView tiles = (GridView) providers.findViewById(R.id.email_provider_container);
        tiles.performItemClick(null, SelectProviderActivity.SelectProviderAdapter.ID_OTHER, 0);
        login = start(providers);
        return start(login);
    }

    /** Starts the activity that parent started last, as the system would. */
    private static Activity start(Activity parent) {
        // Takes the record from the for-result queue and drops the same start from the plain
        // queue, so a later getNextStartedActivity sees only newer starts.
        Intent intent = shadowOf(parent).getNextStartedActivityForResult().intent;
        shadowOf(parent).getNextStartedActivity();
        try {
            // Builds the activity by the intent's class name and runs it through create, start and
            // resume, with the intent as its getIntent.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Fills the address and password and presses Next; the result is awaited by the caller.
     */
    private static void type(Activity signIn, String email, String password) {
        ((EditText) signIn.findViewById(R.id.email)).setText(email);
        ((EditText) signIn.findViewById(R.id.password)).setText(password);
        signIn.findViewById(R.id.button_next).performClick();
    }

    /**
     * Signs in, then hands the sign-in's result to LoginActivity and LoginActivity's to the
     * provider screen, as the system does; returns the sign-in's result.
     */
    private Intent signInAndReturn(Activity signIn, String email, String password) {
        type(signIn, email, password);
        waitUntilFinishing(signIn);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        Intent result = shadowOf(signIn).getResultIntent();
        // LoginActivity gets the form's result; idling lets it finish and set its own result.
        shadowOf(login).receiveResult(signIn.getIntent(), Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        assertTrue(login.isFinishing());
        // The provider screen gets LoginActivity's result, as the system would deliver it.
        shadowOf(providers).receiveResult(login.getIntent(), shadowOf(login).getResultCode(),
                shadowOf(login).getResultIntent());
        ShadowLooper.idleMainLooper();
        return result;
    }

    private static void waitUntilFinishing(Activity activity) {
        // Returns on either outcome: the activity finishing after success, or an error alert.
        waitFor(() -> activity.isFinishing() || alert() != null);
    }

    /** Runs the main looper while background work goes on, until done (at most 60 s). */
    private static void waitFor(BooleanSupplier done) {
        // The 60000 ms limit ends the wait without failing, so the next assertion reports what
        // went wrong.
        long deadline = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            try {
                // Short sleeps give the background threads time between main-looper runs.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The alert on screen, other than a progress dialog. */
    private static AlertDialog alert() {
        // ProgressDialog extends AlertDialog, so it is excluded explicitly; a dismissed alert also
        // yields null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()
                ? (AlertDialog) dialog : null;
    }

    /**
     * Collects the account_email extra of each broadcast with the given action, in the order they
     * were sent.
     */
    private List<String> broadcastFor(String action) {
        List<String> emails = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                emails.add(intent.getStringExtra("account_email"));
            }
        }
        return emails;
    }
}
