/*
 * Robolectric JUnit tests that call the app's text, folder, content-provider and upgrade helpers
 * directly with the test application as context, without a mail server or an activity. The folder
 * and upgrade tests write values through AppConfigHelper, DataSource or the account, then read
 * them back, so the order of calls within each test matters: custom IMAP folders are set between
 * two mapping checks, and the old widget id and theme are stored before onAppUpgraded runs.
 */
package com.solnerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.solnerio.constant.MailFolderConst;
import com.solnerio.contentprovider.EmailContentProvider;
import com.solnerio.database.DataSource;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.helper.UpgradeHelper;
import com.solnerio.mail.MailServerConfig;
import com.solnerio.mail.MailServerConfigHelper;
import com.solnerio.model.Account;
import com.solnerio.model.MailFolder;
import com.solnerio.theme.ThemeManager;
import com.solnerio.util.MailFolderHelper;
import com.solnerio.util.TextUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The rules the mail jobs rest on: subjects, quotes and HTML; folder mapping and stored folders; stored attachments;
 * upgrade decisions.
 */
@RunWith(RobolectricTestRunner.class)
public class MailRulesTest {

    /**
     * Robolectric's application for the running test; every helper below takes it as its Context.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void replyPrefixesQuotesAndHtml() {
        // A bracketed reply count and the "Aw:" form both count as reply prefixes; "Fwd:" does
        // not, and "Regarding:" fails though it begins with "Re".
        assertTrue(TextUtil.startsWithReplyPrefix("RE[2]: Lunch"));
        assertTrue(TextUtil.startsWithReplyPrefix("Aw: Lunch"));
        assertFalse(TextUtil.startsWithReplyPrefix("Fwd: Lunch"));
        assertFalse(TextUtil.startsWithReplyPrefix("Regarding: Lunch"));
        // replaceAll on the removal pattern strips a chain of mixed reply and forward prefixes,
        // leaving only "Lunch".
        assertEquals("Lunch", TextUtil.getRemoveSubjectPrefixPattern().matcher("Re: Fwd: RE[2]: Lunch").replaceAll(""));

        // 5 is the index just after "Yes\n\n" (3 letters and 2 newlines), where the "On ...
        // wrote:" line begins.
        assertEquals(5, TextUtil.findQuoteTextBeginPosition("Yes\n\nOn Mon, Bob <b@x> wrote:\n> Lunch?"));
        // 4 is the index after "Yes\n", where the line starting with "> " begins.
        assertEquals(4, TextUtil.findQuoteTextBeginPosition("Yes\n> Lunch?"));
        // A ">" in the middle of a line does not start a quote, so no position is found.
        assertEquals(-1, TextUtil.findQuoteTextBeginPosition("Yes > no"));
        // 10 is the length of "<p>Yes</p>", so the quote starts at the opening tag of the
        // gmail_quote div.
        assertEquals(10, TextUtil.findQuoteTextBeginPositionInHtml("<p>Yes</p><div class=\"gmail_quote\">Lunch?</div>"));

        // With true, the blockquote's text is left out of the preview and the tags are stripped,
        // so "Lunch?" is gone.
        assertEquals("Yes Bob", TextUtil.extractPreviewText("<p>Yes <b>Bob</b></p><blockquote>Lunch?</blockquote>", true));
        // Plain text becomes HTML: "<" is escaped, the newline becomes <br>, and the bare URL is
        // wrapped in a link to itself.
        assertEquals("a &lt; b<br>see <a href=\"http://x.org/a\">http://x.org/a</a>",
                TextUtil.getFormatedHtmlFromPlainText("a < b\nsee http://x.org/a"));
        // The angle brackets and quotes around a URL are escaped and kept outside the link; "&"
        // inside the URL becomes "&amp;" in both the href and the link text.
        assertEquals("&lt;<a href=\"http://x.org/a\">http://x.org/a</a>&gt; &quot;<a href=\"http://x.org/?b=1&amp;c=2\">"
                        + "http://x.org/?b=1&amp;c=2</a>&quot;",
                TextUtil.getFormatedHtmlFromPlainText("<http://x.org/a> \"http://x.org/?b=1&c=2\""));
        // Two paragraphs come back as text separated by one blank line.
        assertEquals("Yes\n\nBob", TextUtil.getStringFromHtml("<p>Yes</p><p>Bob</p>"));
    }

    @Test
    public void localFoldersMapToEachProvidersServerFolders() {
        // For Yahoo the local inbox is synced from two server folders, "Inbox" and "Sent".
        assertEquals(Arrays.asList("Inbox", "Sent"), MailFolderHelper.getProviderSyncFoldersMapping(app,
                Account.PROVIDER_YAHOO, "a@yahoo.com", MailFolderConst.WEMAIL_INBOX));
        assertEquals("Deleted", MailFolderHelper.getRemoteFolderForSyncing(app,
                Account.PROVIDER_OUTLOOK, "a@outlook.com", MailFolderConst.WEMAIL_TRASH));

        // custom IMAP: the folders found by listing, INBOX before any were found
        String email = "a@example.org";
        // With no sent folder configured yet, All Mail maps to INBOX alone.
        assertEquals(Arrays.asList("INBOX"), MailFolderHelper.getProviderSyncFoldersMapping(app,
                Account.PROVIDER_OTHER_IMAP, email, MailFolderConst.WEMAIL_ALL_MAIL));
        // A custom IMAP account has no trash default until one is configured.
        assertNull(MailFolderHelper.getProviderDefaultFolderMapping(app, Account.PROVIDER_OTHER_IMAP, email,
                MailFolderConst.WEMAIL_TRASH));
        AppConfigHelper.setCustomImapSentFolder(app, email, "Sent Items");
        AppConfigHelper.setCustomImapTrashFolder(app, email, "Deleted Items");
        // A local folder that is not a predefined one maps first to itself, then to INBOX and the
        // configured sent folder.
        assertEquals(Arrays.asList("Work", "INBOX", "Sent Items"), MailFolderHelper.getProviderSyncFoldersMapping(app,
                Account.PROVIDER_OTHER_IMAP, email, "Work"));
        assertEquals("Deleted Items", MailFolderHelper.getRemoteFolderForSyncing(app,
                Account.PROVIDER_OTHER_IMAP, email, MailFolderConst.WEMAIL_TRASH));

        // a folder made on the server later is stored though another one has the same UIDVALIDITY
        DataSource ds = new DataSource(app);
        ds.updateMailFolderList(email, new ArrayList<>(Arrays.asList(folder(email, "INBOX"), folder(email, "Work"))));
        ds.updateMailFolderList(email, new ArrayList<>(Arrays.asList(folder(email, "INBOX"), folder(email, "Work"),
                folder(email, "Trips"))));
        assertEquals(3, ds.getMailFolderList(email).size());
    }

    /**
     * Every folder built here has no attributes and the same UIDVALIDITY, so only the name tells
     * two of them apart.
     */
    private static MailFolder folder(String email, String name) {
        return new MailFolder(name, email, new String[0], 1700000000L);
    }

    @Test
    public void anAttachmentIsDeletedByItsOwnId() {
        // Both rows below carry message_id 5; only the id in the first row's URI tells them apart.
        ContentValues values = new ContentValues();
        values.put("message_id", 5);
        Uri first = app.getContentResolver().insert(EmailContentProvider.ATTACHMENTS_CONTENT_URI, values);
        app.getContentResolver().insert(EmailContentProvider.ATTACHMENTS_CONTENT_URI, values);
        assertEquals(1, app.getContentResolver().delete(Uri.withAppendedPath(
                EmailContentProvider.ATTACHMENTS_CONTENT_URI, first.getLastPathSegment()), null, null));
        // One row with message_id 5 is left, so the delete matched the row id and not the message
        // id.
        assertEquals(1, DatabaseUtils.queryNumEntries(new DataSource(app).getDbHelper().getReadableDatabase(),
                "table_attachment", "message_id = 5"));
    }

    @Test
    public void anUpgradeMovesOldWidgetIdsAndDropsAnUnsharedLockedTheme() {
        // A Gmail OAuth account whose default servers are derived for an address at localhost.
        MailServerConfig config = MailServerConfigHelper.newDefaultMailServerConfig("a@localhost", Account.PROVIDER_GMAIL);
        Account account = Account.Builder.newBuilder().fill("a", "a@localhost", Account.PROVIDER_GMAIL, Account.OAUTH, true)
                .setIncomingServer(config.getIncomingServerInformation())
                .setOutgoingServer(config.getOutgoingServerInformation()).build();
        account.setOAuthTokens("refresh", "access");
        account.setPushGuid("guid"); // Robolectric's AccountManager takes no null user data
        account.save(app);
        // The old single widget id 7 and theme 14 are stored before the upgrade runs.
        AppConfigHelper.setInboxWidgetId(app, "a@localhost", 7);
        AppConfigHelper.setTheme(app, 14);
        // When the old and new versions are both 5, neither upgrade applies.
        assertFalse(UpgradeHelper.shouldUpgradeWidgetConfig(app, 5, 5));
        assertFalse(UpgradeHelper.shouldUpgradeShareStatsConfig(app, 5, 5));

        // Upgrading from 4 to 5 clears the single widget id, adds "7" to the id set, and resets
        // the theme to 0.
        SolnerioApplication.getInstance().onAppUpgraded(4, 5);
        assertEquals(0, AppConfigHelper.getInboxWidgetId(app, "a@localhost"));
        assertTrue(AppConfigHelper.getInboxWidgetIds(app, "a@localhost").contains("7"));
        assertEquals(0, ThemeManager.getCurrentTheme(app).getThemeId());
        // The widget move is not applied again on a later upgrade from 5 to 6.
        assertFalse(UpgradeHelper.shouldUpgradeWidgetConfig(app, 5, 6));

        // Theme 14 is set again, now with stats shared, and the share-stats upgrade from 5 to 6
        // still does not apply.
        AppConfigHelper.setTheme(app, 14);
        AppConfigHelper.setStatsShared(app, true);
        assertFalse(UpgradeHelper.shouldUpgradeShareStatsConfig(app, 5, 6));
    }
}
