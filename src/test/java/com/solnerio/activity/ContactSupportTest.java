/*
 * Tests two ways of reaching support. In the first, the warning screen's next button opens a
 * support form, and submitting that form posts the problem over HTTP. In the second, the settings'
 * feedback entry opens a compose screen. The form test stands up a local HttpServer, points
 * FeedbackMailer at it through a system property, and reads the posted form from a one-slot queue.
 * tearDown stops that receiver and clears the property. The settings test signs in against a
 * MailTestServer first, because settings are reached from the home screen.
 */
package com.solnerio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.widget.EditText;

import com.solnerio.AppStart;
import com.solnerio.MailTestServer;
import com.solnerio.fragment.InboxTest;
import com.solnerio.util.FeedbackMailer;
import com.solnerio.widget.ValidationEditText;
import com.sun.net.httpserver.HttpServer;
import com.wemail.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Contact support from the custom IMAP warning, and feedback from Settings. */
@RunWith(RobolectricTestRunner.class)
public class ContactSupportTest {

    /**
     * Local HTTP endpoint that receives the support form; null unless the form test ran, which is
     * how tearDown knows to clear the property.
     */
    private HttpServer receiver;
    private MailTestServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        if (receiver != null) {
            receiver.stop(0);
            System.clearProperty(FeedbackMailer.FEEDBACK_URL_PROPERTY);
        }
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void theSupportFormChecksItsFieldsThenPostsTheProblem() throws Exception {
        // Holds the one expected post; the server's handler thread adds to it and the test thread
        // polls it.
        final BlockingQueue<String> posted = new ArrayBlockingQueue<>(1);
        // Port 0 lets the system pick a free port, which is read back when the URL property is
        // built.
        receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/messages", exchange -> {
            try (InputStream body = exchange.getRequestBody()) {
                // The body is URL-encoded form data; decoding it lets the asserts match plain text
                // such as "subject=Folders do not load".
                posted.add(URLDecoder.decode(new String(body.readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
            }
            // A length of -1 means the 200 response carries no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
        System.setProperty(FeedbackMailer.FEEDBACK_URL_PROPERTY, "http://127.0.0.1:" + receiver.getAddress().getPort() + "/messages");

        // The account extra given to the warning screen is what pre-fills the form's email field,
        // checked below.
        Activity warning = AppStart.follow(new Intent(context, WarningActivity.class)
                .putExtra(WarningActivity.EXTRA_STRING_ACCOUNT, "carol@example.com"));
        warning.findViewById(R.id.button_next).performClick();
        Activity support = AppStart.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ValidationEditText problem = (ValidationEditText) support.findViewById(R.id.problem_description);
        ValidationEditText email = (ValidationEditText) support.findViewById(R.id.email);
        assertEquals("carol@example.com", email.getText().toString());
        // Submit stays disabled while the problem description is still empty.
        assertFalse(support.findViewById(R.id.button_next).isEnabled());

        problem.setText("Folders do not load");
        email.setText("carol@");
        // Calling onFocusChange by hand stands in for the user leaving the field, which is when
        // validation marks the incomplete address.
        email.onFocusChange(email, false);
        assertFalse(support.findViewById(R.id.button_next).isEnabled());
        // Index 2 of the compound drawables is the right-hand one, where validation shows its
        // error icon.
        assertNotNull(email.getCompoundDrawables()[2]);
        // Nothing was posted while the form was invalid.
        assertTrue(posted.isEmpty());

        email.setText("carol@example.com");
        assertTrue(support.findViewById(R.id.button_next).isEnabled());
        support.findViewById(R.id.button_next).performClick();
        assertTrue(support.isFinishing());
        assertEquals(context.getString(R.string.contact_support_problem_submitted), ShadowToast.getTextOfLatestToast());
        // The post is sent off the main thread, so the test waits up to 20 seconds for the handler
        // to receive it; poll gives null on timeout, and the next line then fails.
        String form = posted.poll(20, TimeUnit.SECONDS);
        // The form carries the problem as its subject and the user's address in its text field.
        assertTrue(form, form.contains("subject=Folders do not load"));
        assertTrue(form, form.contains("text=carol@example.com"));
    }

    @Test
    public void feedbackFromSettingsOpensTheComposePanel() {
        server = new MailTestServer().start();
        InboxTest.signedIn(server);
        Activity home = AppStart.launch();
        home.findViewById(R.id.btn_settings).performClick();
        Activity settings = AppStart.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The general settings fragment sits in the activity's android.R.id.content container.
        PreferenceFragment general = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);

        // Taps the row as a user would, so the preference's own click handling runs.
        SettingsTest.click(general, general.findPreference("send_feedback"));
        Activity compose = AppStart.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Lets the compose screen finish the work it posted to the main looper before its text is
        // read.
        ShadowLooper.idleMainLooper();
        String screen = AppStart.screenText(compose);
        System.out.println("--- feedback\n" + screen);
        // The feedback address in the screen's text shows the compose panel was filled in for
        // feedback.
        assertTrue(screen, screen.contains(context.getString(R.string.feedback_email)));
    }
}
