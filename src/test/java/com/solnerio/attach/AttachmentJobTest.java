/*
 * Tests downloading, opening, saving and sharing the attachments of one conversation. Before each
 * test, the server gets a mail from Bob to alice with two PNG files and one PDF, and that account
 * is saved as the active one. `openConversation` launches the app, waits until the three
 * attachment rows are stored, and opens the mail's thread. `downloaded` works out where a named
 * attachment's file should be, from the mail's uid in the attachment table. The first test follows
 * both images through the viewer and the PDF through a progress dialog and the open prompt. The
 * other two break the download, by deleting the mail on the server or by putting a plain file
 * where the download folder goes, and expect an error toast and no activity started.
 */
package com.solnerio.attach;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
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
import com.solnerio.fragment.InboxTest;
import com.solnerio.helper.AccountHelper;
import com.solnerio.model.Account;
import com.solnerio.util.SolnerioUtil;
import com.wemail.R;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;


/** Download, open and share an attachment of a mail in a conversation. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MailTestServer server;
    private Account account;

    @Before
    public void setUp() throws Exception {
        server = new MailTestServer().start();
        account = server.account("alice@localhost");
        // The order of the names is the order of the tiles: index 0 is "a.png" and index 2 is
        // "c.pdf", which the tests click by position.
        AttachmentMail.deliver(server, "Bob <bob@localhost>", account.getEmail(), "Photos", "a.png", "b.png", "c.pdf");
        AccountHelper.save(app, account);
        SolnerioApplication.getInstance().setActiveAccount(account);
    }

    @After
    public void tearDown() throws Exception {
        // `InboxTest.endProcess` runs before the server it talks to is stopped.
        InboxTest.endProcess();
        server.stop();
    }

    @Test
    public void downloadsOpensAndSharesTheAttachmentsOfAConversation() throws Exception {
        // An app that accepts shared files must be registered before the conversation opens, so
        // that the viewer offers save-to-cloud.
        cloudAppInstalled();
        final ConvThreadActivity conv = openConversation();
        ViewGroup tiles = (ViewGroup) conv.findViewById(R.id.single_row_attachment_container);
        // One tile per attachment.
        assertEquals(3, tiles.getChildCount());

        // an image tile opens the image viewer, which pages through the message's two images
        tiles.getChildAt(0).performClick();
        final ImageViewerActivity viewer = (ImageViewerActivity) AppStart.follow(shadowOf(app).getNextStartedActivity());
        final ViewPager pager = (ViewPager) viewer.findViewById(R.id.view_pager);
        // The pager's adapter is set later, so the test polls for it.
        AppStart.runServicesUntil(() -> pager.getAdapter() != null);
        // Only the two images are pages; the PDF is not in the viewer.
        assertEquals(2, pager.getAdapter().getCount());
        assertDownloaded("a.png");
        pager.setCurrentItem(1);
        final Menu menu = ((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu();
        // The save item turns visible once the second page's image is ready, and only then is
        // `b.png` checked on disk.
        AppStart.runServicesUntil(() -> menu.findItem(R.id.action_save).isVisible());
        File b = assertDownloaded("b.png");
        // The screen text is the failure message, so a failure shows what was displayed.
        assertTrue(AppStart.screenText(viewer), AppStart.screenText(viewer).contains("b.png"));

        // save it to Downloads, then share it
        shadowOf(viewer).clickMenuItem(R.id.action_save);
        assertEquals(viewer.getString(R.string.saved_to_download_directory), ShadowToast.getTextOfLatestToast());
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "b.png");
        // The copy in the public Downloads folder must hold the same 300 bytes that were attached.
        assertArrayEquals(AttachmentMail.bytes("b.png"), Files.readAllBytes(saved.toPath()));
        assertTrue(menu.findItem(R.id.action_save_to_cloud).isVisible());
        shadowOf(viewer).clickMenuItem(R.id.action_save_to_cloud);
        // The started intent wraps the actual send intent in `EXTRA_INTENT`, which is unwrapped
        // here.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The stream shared is the app's own downloaded copy, not the copy in Downloads.
        assertEquals(Uri.fromFile(b), share.getParcelableExtra(Intent.EXTRA_STREAM));
        // Finishing the viewer returns to the conversation, whose tiles are still held in `tiles`.
        viewer.finish();

        // another file is downloaded with a progress dialog, then opened by its type
        tiles.getChildAt(2).performClick();
        final Dialog progress = ShadowProgressDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The polling waits until a newer alert dialog replaces the progress dialog as the latest
        // one.
        AppStart.runServicesUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != progress);
        File c = assertDownloaded("c.pdf");
        // The positive button of that prompt opens the file by its MIME type.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertEquals(Uri.fromFile(c), open.getData());
    }

    @Test
    public void aFileGoneFromTheServerIsReportedAndNotKept() throws Exception {
        ConvThreadActivity conv = openConversation();
        // Every inbox message of the user is deleted on the server before the click, so the PDF
        // can no longer be fetched.
        server.greenMail.getManagers().getImapHostManager().getInbox(
                server.greenMail.getManagers().getUserManager().getUser(account.getEmail())).deleteAllMessages();
        ((ViewGroup) conv.findViewById(R.id.single_row_attachment_container)).getChildAt(2).performClick();
        AppStart.runServicesUntil(() -> !ShadowProgressDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.download_error_message, "c.pdf"), ShadowToast.getTextOfLatestToast());
        // A failed download leaves no file behind.
        assertFalse(downloaded("c.pdf").exists());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aFileThatCannotBeSavedIsReportedAsFailed() throws Exception {
        ConvThreadActivity conv = openConversation();
        // The download folder is deleted and replaced by a plain file of the same name, so the
        // attachment cannot be written beneath it; `createNewFile` returning true confirms the
        // replacement happened.
        File folder = downloaded("c.pdf").getParentFile();
        FileUtils.deleteDirectory(folder);
        assertTrue(folder.createNewFile());
        ((ViewGroup) conv.findViewById(R.id.single_row_attachment_container)).getChildAt(2).performClick();
        AppStart.runServicesUntil(() -> !ShadowProgressDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.download_error_message, "c.pdf"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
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
        // The polling stops when the file reaches 300 bytes, the length that
        // `AttachmentMail.bytes` produces, and then the content is compared byte for byte.
        final File file = downloaded(name);
        AppStart.runServicesUntil(() -> file.length() == 300);
        assertArrayEquals(AttachmentMail.bytes(name), Files.readAllBytes(file.toPath()));
        return file;
    }

    private ConvThreadActivity openConversation() throws Exception {
        final Activity home = AppStart.launch();
        final DataSource ds = new DataSource(app);
        AppStart.runServicesUntil(() -> DatabaseUtils.longForQuery(ds.getDbHelper().getReadableDatabase(),
                "select count(*) from table_attachment", null) == 3);
        // Every stored message belongs to the one delivered mail, so the first `thread_id`
        // returned is that conversation's.
        long threadId = DatabaseUtils.longForQuery(ds.getDbHelper().getReadableDatabase(), "select thread_id from table_message", null);
        Intent intent = ((BaseActivity) home).getConvThreadIntent(MailFolderConst.WEMAIL_INBOX, threadId, -1, null);
        final ConvThreadActivity conv = (ConvThreadActivity) AppStart.follow(intent);
        // The polling waits until the attachment container exists before its tiles are used.
        AppStart.runServicesUntil(() -> conv.findViewById(R.id.single_row_attachment_container) != null);
        return conv;
    }

    private File downloaded(String name) {
        // Looks up the uid of the mail holding an attachment of this name and builds the path from
        // the account, the "INBOX" folder, that uid and the name.
        long uid = DatabaseUtils.longForQuery(new DataSource(app).getDbHelper().getReadableDatabase(),
                "select mail_uid from table_attachment where file_name = ?", new String[] {name});
        return new File(SolnerioUtil.getDownloadFilePath(account.getEmail(), "INBOX", uid, name));
    }
}
