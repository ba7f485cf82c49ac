package com.solnerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.solnerio.activity.DrawerFragmentActivity;
import com.solnerio.activity.NewSplashActivity;
import com.solnerio.activity.SelectProviderActivity;
import com.solnerio.activity.TutorialActivity;
import com.solnerio.database.DataSource;
import com.solnerio.helper.AccountHelper;
import com.solnerio.mail.IMAPClient;
import com.solnerio.mail.autoconfig.MailServerAutoConfigAgent;
import com.solnerio.service.MailService;
import com.sun.net.httpserver.HttpServer;
import com.wemail.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 1: add an account and sign in, from the app's start through provider "Other" and the custom
 * IMAP sign-in, whose server settings come from an ISP database on this machine naming the
 * GreenMail servers (127.0.0.1, no TLS).
 */
@RunWith(RobolectricTestRunner.class)
public class AddAccountTest {

    private MailTestServer server;
    private HttpServer ispdb;
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity providers;
    private Activity login;

    @Before
    public void setUp() throws Exception {
        server = new MailTestServer().start();
        ispdb = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String config = "<clientConfig><emailProvider>"
                + server("incomingServer", "imap", server.greenMail.getImap().getPort())
                + server("outgoingServer", "smtp", server.greenMail.getSmtp().getPort())
                + "</emailProvider></clientConfig>";
        ispdb.createContext("/autoconfig/v1.1/localhost", exchange -> {
            byte[] body = config.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        ispdb.start();
        System.setProperty(MailServerAutoConfigAgent.ISPDB_URL_PROPERTY,
                "http://127.0.0.1:" + ispdb.getAddress().getPort());
    }

    private static String server(String tag, String type, int port) {
        return "<" + tag + " type=\"" + type + "\"><hostname>127.0.0.1</hostname><port>" + port
                + "</port><socketType>plain</socketType></" + tag + ">";
    }

    @After
    public void tearDown() {
        System.clearProperty(MailServerAutoConfigAgent.ISPDB_URL_PROPERTY);
        ispdb.stop(0);
        IMAPClient.getInstance("alice@localhost").reset();
        IMAPClient.getInstance("bob@localhost").reset();
        server.stop();
    }

    @Test
    public void firstAccountLeadsToTheTutorialAndASecondFromSettingsToTheUnifiedInbox() {
        server.account("alice@localhost");
        server.account("bob@localhost");
        GreenMailUtil.sendTextEmail("alice@localhost", "carol@localhost", "Welcome", "Hi Alice",
                server.greenMail.getSmtp().getServerSetup());

        Activity providers = AppStart.launch();
        Activity signIn = chooseOther(providers);

        // A mistake the form checks: no address, so nothing is tried.
        type(signIn, "", MailTestServer.PASSWORD);
        assertTrue(signIn.findViewById(R.id.email).isFocused());
        assertFalse(signIn.isFinishing());

        Intent result = signInAndReturn(signIn, "alice@localhost", MailTestServer.PASSWORD);
        assertEquals("alice@localhost", result.getStringExtra("com.wemail.extra.string.EMAIL"));
        assertEquals(1, AccountManager.get(app).getAccountsByType("com.wemail").length);
        assertEquals("alice@localhost", SolnerioApplication.getInstance().getActiveAccount().getEmail());
        assertTrue(AccountHelper.getAccount(app, "alice@localhost").isVerified());
        Intent loadOldMail = shadowOf(app).getNextStartedService();
        assertEquals("load_old_mail", loadOldMail.getStringExtra("action"));
        assertTrue(broadcastFor("com.wemail.on_account_added").contains("alice@localhost"));
        assertEquals(TutorialActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The first old mails load into the app's database.
        Robolectric.buildService(MailService.class, loadOldMail).create().startCommand(0, 1);
        DataSource data = new DataSource(app);
        long deadline = System.currentTimeMillis() + 20000;
        while (data.getLatestMessageUIDs("alice@localhost", 15) == null && System.currentTimeMillis() < deadline) {
            idle();
        }
        assertEquals(1, data.getLatestMessageUIDs("alice@localhost", 15).length);

        // Settings "Add account": the same screens, then the unified inbox of both accounts.
        Intent addAccount = new Intent(app, NewSplashActivity.class)
                .putExtra(NewSplashActivity.EXTRA_BOOLEAN_INITIAL_ACCOUNT, false);
        providers = AppStart.follow(addAccount);
        signInAndReturn(chooseOther(providers), "bob@localhost", MailTestServer.PASSWORD);
        assertEquals(2, AccountHelper.getAccountCount(app));
        assertEquals("bob@localhost", SolnerioApplication.getInstance().getActiveAccount().getEmail());
        assertTrue(broadcastFor("com.wemail.on_account_added").contains("bob@localhost"));
        Intent inbox = shadowOf(app).getNextStartedActivity();
        assertEquals(DrawerFragmentActivity.class.getName(), inbox.getComponent().getClassName());
    }

    /** Taps "Other" on the provider screen; returns the custom IMAP sign-in that LoginActivity opens. */
    private Activity chooseOther(Activity providerScreen) {
        assertEquals(SelectProviderActivity.class, providerScreen.getClass());
        providers = providerScreen;
        GridView tiles = (GridView) providers.findViewById(R.id.email_provider_container);
        tiles.performItemClick(null, SelectProviderActivity.SelectProviderAdapter.ID_OTHER, 0);
        login = start(providers);
        return start(login);
    }

    /** Starts the activity that parent started last, as the system would. */
    private static Activity start(Activity parent) {
        Intent intent = shadowOf(parent).getNextStartedActivityForResult().intent;
        shadowOf(parent).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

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
        shadowOf(login).receiveResult(signIn.getIntent(), Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        assertTrue(login.isFinishing());
        shadowOf(providers).receiveResult(login.getIntent(), shadowOf(login).getResultCode(),
                shadowOf(login).getResultIntent());
        ShadowLooper.idleMainLooper();
        return result;
    }

    /** Runs the main looper until the activity finishes or shows an alert (bounded). */
    private static void waitUntilFinishing(Activity activity) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!activity.isFinishing() && alert() == null && System.currentTimeMillis() < deadline) {
            idle();
        }
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The alert on screen, other than a progress dialog. */
    private static AlertDialog alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()
                ? (AlertDialog) dialog : null;
    }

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
