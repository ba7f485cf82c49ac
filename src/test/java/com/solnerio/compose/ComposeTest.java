package com.solnerio.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.solnerio.AppStart;
import com.solnerio.MailTestServer;
import com.solnerio.SolnerioApplication;
import com.solnerio.helper.AccountHelper;
import com.solnerio.model.Account;
import com.solnerio.service.MailService;
import com.wemail.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import javax.mail.internet.MimeMessage;

/** J4: compose a new mail from the inbox and send it. */
@RunWith(RobolectricTestRunner.class)
public class ComposeTest {

    private MailTestServer server;
    private Account account;

    @Before
    public void setUp() {
        server = new MailTestServer().start();
        account = server.account("alice@localhost");
        AccountHelper.save(RuntimeEnvironment.getApplication(), account);
        SolnerioApplication.getInstance().setActiveAccount(account);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void composeFromTheInboxSendsTheMail() throws Exception {
        Activity inbox = AppStart.launch();
        shadowOf(inbox).clickMenuItem(R.id.action_compose);
        ShadowLooper.idleMainLooper();
        View panel = inbox.findViewById(R.id.compose_layout);
        ((EditText) panel.findViewById(R.id.to)).setText("bob@localhost, carol@localhost");
        ((EditText) panel.findViewById(R.id.subject)).setText("Lunch");
        ((EditText) panel.findViewById(R.id.content)).setText("At noon?");
        inbox.findViewById(R.id.send_btn).performClick();
        runMailService(2);
        MimeMessage[] got = server.greenMail.getReceivedMessages();
        assertEquals(2, got.length);
        assertEquals("Lunch", got[0].getSubject());
        System.out.println(com.icegreen.greenmail.util.GreenMailUtil.getWholeMessage(got[0]));
    }

    private ServiceController<MailService> service;

    /** Runs the MailService starts the app asked for until the server holds the given number of mails. */
    private void runMailService(int mails) {
        Application app = RuntimeEnvironment.getApplication();
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline && server.greenMail.getReceivedMessages().length < mails) {
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null && intent.getComponent().getClassName().equals(MailService.class.getName())) {
                System.out.println("MailService " + intent.getStringExtra("action"));
                if (service == null) {
                    service = Robolectric.buildService(MailService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, 1);
            } else {
                server.greenMail.waitForIncomingEmail(200, mails);
            }
        }
    }
}
