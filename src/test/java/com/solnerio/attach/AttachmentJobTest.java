package com.solnerio.attach;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.ViewGroup;

import com.solnerio.AppStart;
import com.solnerio.MailTestServer;
import com.solnerio.SolnerioApplication;
import com.solnerio.activity.BaseActivity;
import com.solnerio.activity.ConvThreadActivity;
import com.solnerio.activity.ImageViewerActivity;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.database.DataSource;
import com.solnerio.helper.AccountHelper;
import com.solnerio.mail.IMAPClient;
import com.solnerio.model.Account;
import com.solnerio.service.MailService;
import com.solnerio.util.SolnerioUtil;
import com.wemail.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/** Job 5: download, open and share an attachment of a mail in a conversation. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MailTestServer server;
    private Account account;

    @Before
    public void setUp() throws Exception {
        server = new MailTestServer().start();
        account = server.account("alice@localhost");
        deliver("Photos", "a.png", "b.png", "c.pdf");
        AccountHelper.save(app, account);
        SolnerioApplication.getInstance().setActiveAccount(account);
    }

    @After
    public void tearDown() {
        IMAPClient.getInstance(account.getEmail()).reset();
        server.stop();
    }

    @Test
    public void downloadsOpensAndSharesTheAttachmentsOfAConversation() throws Exception {
        cloudAppInstalled();
        final ConvThreadActivity conv = openConversation();
        ViewGroup tiles = (ViewGroup) conv.findViewById(R.id.single_row_attachment_container);
        assertEquals(3, tiles.getChildCount());

        // an image tile opens the image viewer, which pages through the message's two images
        tiles.getChildAt(0).performClick();
        final ImageViewerActivity viewer = (ImageViewerActivity) AppStart.follow(shadowOf(app).getNextStartedActivity());
        final ViewPager pager = (ViewPager) viewer.findViewById(R.id.view_pager);
        waitFor(new Callable<Boolean>() { public Boolean call() { return pager.getAdapter() != null; } });
        assertEquals(2, pager.getAdapter().getCount());
        assertDownloaded("a.png");
        pager.setCurrentItem(1);
        File b = assertDownloaded("b.png");
        assertTrue(AppStart.screenText(viewer), AppStart.screenText(viewer).contains("b.png"));

        // save it to Downloads, then share it
        Menu menu = ((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_save).isVisible());
        shadowOf(viewer).clickMenuItem(R.id.action_save);
        assertEquals(viewer.getString(R.string.saved_to_download_directory), ShadowToast.getTextOfLatestToast());
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "b.png");
        assertArrayEquals(bytes("b.png"), Files.readAllBytes(saved.toPath()));
        assertTrue(menu.findItem(R.id.action_save_to_cloud).isVisible());
        shadowOf(viewer).clickMenuItem(R.id.action_save_to_cloud);
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(b), share.getParcelableExtra(Intent.EXTRA_STREAM));
        viewer.finish();

        // another file is downloaded with a progress dialog, then opened by its type
        tiles.getChildAt(2).performClick();
        assertTrue(ShadowProgressDialog.getLatestDialog().isShowing());
        waitFor(new Callable<Boolean>() { public Boolean call() { return ShadowAlertDialog.getLatestAlertDialog() != null; } });
        File c = assertDownloaded("c.pdf");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertEquals(Uri.fromFile(c), open.getData());
    }

    /** A storage app that takes shared files, so that the app offers "save to" next to "open". */
    private void cloudAppInstalled() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.dropbox.android";
        info.activityInfo.name = "com.dropbox.android.Upload";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("*/*"), info);
    }

    /** Waits for the attachment's file in the app's download folder and checks its bytes. */
    private File assertDownloaded(String name) throws Exception {
        final File file = downloaded(name);
        waitFor(new Callable<Boolean>() { public Boolean call() { return file.length() == 300; } });
        assertArrayEquals(bytes(name), Files.readAllBytes(file.toPath()));
        return file;
    }

    private ConvThreadActivity openConversation() throws Exception {
        final Activity home = AppStart.launch();
        final DataSource ds = new DataSource(app);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return DatabaseUtils.longForQuery(ds.getDbHelper().getReadableDatabase(),
                        "select count(*) from table_attachment", null) == 3;
            }
        });
        long threadId = DatabaseUtils.longForQuery(ds.getDbHelper().getReadableDatabase(), "select thread_id from table_message", null);
        Intent intent = ((BaseActivity) home).getConvThreadIntent(MailFolderConst.WEMAIL_INBOX, threadId, -1, null);
        final ConvThreadActivity conv = (ConvThreadActivity) AppStart.follow(intent);
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return conv.findViewById(R.id.single_row_attachment_container) != null; }
        });
        return conv;
    }

    private File downloaded(String name) {
        long uid = DatabaseUtils.longForQuery(new DataSource(app).getDbHelper().getReadableDatabase(),
                "select mail_uid from table_attachment where file_name = ?", new String[] {name});
        return new File(SolnerioUtil.getDownloadFilePath(account.getEmail(), "INBOX", uid, name));
    }

    /** Runs the services the app starts and the main looper until the condition holds (20 s at most). */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        do {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                Robolectric.buildService(MailService.class, service).create().startCommand(0, 1);
            }
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        } while (!condition.call());
    }

    private static byte[] bytes(String name) {
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7 + name.charAt(0));
        }
        return data;
    }

    private void deliver(String subject, String... names) throws Exception {
        MimeMessage m = new MimeMessage(Session.getInstance(new java.util.Properties()));
        m.setFrom(new InternetAddress("bob@localhost", "Bob"));
        m.setRecipient(Message.RecipientType.TO, new InternetAddress(account.getEmail()));
        m.setSubject(subject);
        MimeMultipart parts = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText("See attached");
        parts.addBodyPart(text);
        for (String name : names) {
            MimeBodyPart part = new MimeBodyPart();
            part.setDataHandler(new DataHandler(new ByteArrayDataSource(bytes(name),
                    name.endsWith("png") ? "image/png" : "application/pdf")));
            part.setFileName(name);
            parts.addBodyPart(part);
        }
        m.setContent(parts);
        m.saveChanges();
        server.greenMail.getManagers().getUserManager().getUser(account.getEmail()).deliver(m);
    }
}
