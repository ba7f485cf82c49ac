/*
 * Shows a contact's profile (name, email, generated avatar) above a list of attachments exchanged
 * with that contact, which the user can filter and open. The callers' factory methods pack the
 * account, contact and unified flag into the intent, and onCreate turns them into the fields that
 * the query builders read later. Loader 0 runs a CursorLoader over the attachments-with-message
 * URI, using getSelection and getWhereArgs, and hands the result to the inherited adapter. Tapping
 * the name or email opens the inherited compose panel addressed to the contact from mAccountEmail.
 */
package com.solnerio.activity;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnerio.SolnerioApplication;
import com.solnerio.contentprovider.EmailContentProvider;
import com.solnerio.database.DataSource;
import com.solnerio.helper.AccountHelper;
import com.solnerio.theme.Theme;
import com.solnerio.theme.ThemeHelper;
import com.solnerio.model.Account;
import com.solnerio.model.Member;
import com.solnerio.util.ImageUtil;
import com.solnerio.util.TextUtil;
import com.solnerio.util.SolnerioUtil;
import com.wemail.R;
import com.solnerio.constant.AppConst;

public class ContactProfileActivity extends BaseMediaActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    private static final String EXTRA_ACCOUNT_EMAIL = "account_email";
    private static final String EXTRA_CONTACT_EMAIL = "email";
    private static final String EXTRA_CONTACT_NAME = "name";
    private static final String EXTRA_UNIFIED = "unified";

    private static final String TAG = "ContactProfileActivity";

    /**
     * Set in onCreate from dimension resources, so they are zero until then; they size the avatar
     * bitmap in bindViews.
     */
    private int AVATAR_WIDTH;
    private int AVATAR_HEIGHT;
    private int AVATAR_FONT_SIZE;

    private Account mAccount;
    /**
     * mAccountEmail is never left empty after onCreate: when the intent has none, it is filled
     * from the active account.
     */
    private String mContactName, mContactEmail, mAccountEmail;
    private boolean mUnified;

    private Member mContact;

    public static Intent newIntentSingleAccount(Context context, String account, String to_name, String to_email) {
        return newIntent(context, account, to_name, to_email, false);
    }

    /**
     * Passes a null account, so onCreate falls back to the active account, and the query is not
     * limited to one account.
     */
    public static Intent newIntentUnified(Context context, String to_name, String to_email) {
        return newIntent(context, null, to_name, to_email, true);
    }

    private static Intent newIntent(Context context, String accountEmail, String contactName, String contactEmail,
            boolean isUnified) {
        Intent intent = new Intent(context, ContactProfileActivity.class);
        intent.putExtra(EXTRA_ACCOUNT_EMAIL, accountEmail);
        intent.putExtra(EXTRA_CONTACT_NAME, contactName);
        intent.putExtra(EXTRA_CONTACT_EMAIL, contactEmail);
        intent.putExtra(EXTRA_UNIFIED, isUnified);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_profile_activity);

        // Read before the loader starts, because getSelection and getWhereArgs branch on it and
        // must agree on the number of placeholders.
        mUnified = getIntent().getBooleanExtra(EXTRA_UNIFIED, false);

        mContactName = getIntent().getStringExtra(EXTRA_CONTACT_NAME);
        mContactEmail = getIntent().getStringExtra(EXTRA_CONTACT_EMAIL);

        mContact = new Member(mContactName, mContactEmail);

        mAccountEmail = getIntent().getStringExtra(EXTRA_ACCOUNT_EMAIL);

        // An empty extra, including the null that newIntentUnified stores, selects the
        // application's active account; mAccount must be non-null here because getSelection calls
        // getProvider on it.
        if (TextUtils.isEmpty(mAccountEmail)) {
            mAccount = SolnerioApplication.getInstance().getActiveAccount();
            mAccountEmail = mAccount.getEmail();
        } else {
            mAccount = AccountHelper.getAccount(this, mAccountEmail);
        }

        Resources res = getResources();
        AVATAR_WIDTH = res.getDimensionPixelSize(R.dimen.profile_avatar_width);
        AVATAR_HEIGHT = res.getDimensionPixelSize(R.dimen.profile_avatar_height);
        // The avatar letter is drawn at 64.8% of the avatar width; for a width of 100 px this
        // gives (int) 64.8 = 64 px.
        AVATAR_FONT_SIZE = (int) (AVATAR_WIDTH * AppConst.AVATAR_WIDTH_TO_FONT_SIZE_RATIO);

        bindViews();
        initActionBar();
        initAttachments();
        initCompose();
        // Saved compose state is restored only after initCompose has built the compose UI it
        // writes into.
        if (savedInstanceState != null) {
            restoreComposeState(savedInstanceState);
        }
        // Started last, so mAccount, mUnified and mContactEmail are set before onCreateLoader
        // builds the query.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveComposeState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // After going back, the call still falls through to the superclass handler below.
                super.onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void bindViews() {

        Theme theme = ThemeHelper.getCurrentTheme(this);

        findViewById(R.id.root_view).setBackgroundColor(theme.getBackgroundColor());

        // info group
        View infoGroup = findViewById(R.id.info_group);
        // Setting a background resource can replace a view's padding with the drawable's own
        // padding. The top and bottom values are therefore read first and applied again, while
        // left and right are forced to 0.
        int paddingTop = infoGroup.getPaddingTop();
        int paddingBottom = infoGroup.getPaddingBottom();
        infoGroup.setBackgroundResource(theme.getInfoGroupBackground());
        infoGroup.setPadding(0, paddingTop, 0, paddingBottom);

        TextView name = (TextView) findViewById(R.id.name);
        TextView email = (TextView) findViewById(R.id.email);
        TextUtil.setRobotoLight(name);
        TextUtil.setRobotoLight(email);
        name.setText(mContactName);
        email.setText(mContactEmail);

        name.setTextColor(theme.getNameTextColor());
        name.setOnClickListener(this);
        email.setOnClickListener(this);

        ImageView avatarView = (ImageView) findViewById(R.id.avatar);
        // The avatar is built from mContact, so it must be created after onCreate has set
        // mContact.
        avatarView.setImageBitmap(SolnerioUtil.getAvatarBitmap(this, mContact, AVATAR_WIDTH, AVATAR_HEIGHT, AVATAR_FONT_SIZE, true));

        TextUtil.setRobotoRegular((TextView) findViewById(R.id.no_attachments_text));
    }

    @Override
    public void initActionBar() {
        super.initActionBar();

        showAllMenuItem();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        ThemeHelper.applyToActionBar(this, getSupportActionBar());
        // setStatusBarColor exists only from API 21 (Lollipop) upward, so older devices keep the
        // default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int res = ThemeHelper.getActionBarColorRes(this);
            int color = getResources().getColor(res);
            getWindow().setStatusBarColor(ImageUtil.getStatusBarColor(color));
        }
    }

    @Override
    protected boolean isShowSender() {
        return false;
    }

    @Override
    protected void goToAttachmentViewer(int attachmentId) {
        Intent intent = new Intent(this, AttachmentViewerActivity.class);
        // The contact's email, not its display name, is passed under the contactName key, and the
        // attachment id goes under the position key.
        intent.putExtra("com.solnerio.extra.string.contactName", mContactEmail);
        intent.putExtra("com.solnerio.extra.long.position", attachmentId);
        startActivity(intent);
    }

    @Override
    protected void updateComposeLayout() {
        // nothing to do
    }

    @Override
    protected void onSend() {
        // nothing to do
    }

    @Override
    protected void onComposeFinish() {
        // Compose changes the action bar, so it is rebuilt here to restore this screen's look and
        // menu items.
        initActionBar();
    }

    @Override
    public boolean isSupportDraft() {
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.name:
            case R.id.email:
                // The final argument is true; the compose panel is addressed to this contact from
                // the account resolved in onCreate.
                showCompose(mAccountEmail, mContact, true);
                break;
        }
    }

    /**
     * Builds the WHERE clause with ? placeholders in this fixed order: account (not unified),
     * doc_type (filter not 0), send_from, send_to, file_name. getWhereArgs must give its values in
     * the same order.
     */
    @Override
    protected String getSelection(int filterType, boolean ignoreVoiceFiles) {
        String selection = "";
        if (!mUnified) {
            selection += "table_message.account = ? AND ";
        }
        // filter type 0 matches every document type
        if (filterType == 0) {
            selection += " ( send_from LIKE ? OR send_to LIKE ?  ) AND file_name LIKE ?";
        } else {
            selection += "doc_type = ? AND  ( send_from LIKE ? OR send_to LIKE ?  ) AND file_name LIKE ?";
        }

        if (ignoreVoiceFiles) {
            // This clause is literal text with no placeholder, so it leaves the argument count
            // unchanged.
            selection += " AND file_name NOT LIKE 'WeMail-VoiceFile%'";
        }

        // The provider-specific label criteria are appended as-is. Any ? they held would need a
        // value that getWhereArgs does not supply.
        String extraSelection = DataSource.getAllMailLabelCriteria(mAccount.getProvider());

        if (!TextUtils.isEmpty(extraSelection)) {
            selection += " AND " + extraSelection;
        }

        return selection;
    }

    @Override
    protected String[] getWhereArgs(int filterType) {
        // Wrapping both values in % makes LIKE a substring match, so the contact is found anywhere
        // in a sender or recipient list; an empty keyword gives "%%", which matches every file
        // name.
        String search = "%" + mKeyword + "%";
        String contact = "%" + mContactEmail + "%";
        if (mUnified) {
            if (filterType == 0) {
                return new String[]{contact, contact, search};
            } else {
                return new String[]{String.valueOf(filterType), contact, contact, search};
            }
        } else {
            if (filterType == 0) {
                return new String[]{mAccount.getEmail(), contact, contact, search};
            } else {
                return new String[]{mAccount.getEmail(), String.valueOf(filterType), contact, contact, search};
            }

        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Voice files are always excluded from this list, and the newest attachments come first.
        return new CursorLoader(this, EmailContentProvider.ATTACHMENTS_WITH_MESSAGE_URI, null, getSelection(mFilterType, true),
                getWhereArgs(mFilterType), "time DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the adapter's cursor so it holds no reference to the cursor the loader is about
        // to release.
        mAdapter.swapCursor(null);
    }
}
