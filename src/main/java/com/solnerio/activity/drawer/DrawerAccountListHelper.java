/*
 * Inflates rows and appends them to the drawer's account list and system options containers,
 * styling each with the current theme's selector background and text colors. Rows are inflated
 * without attaching and then added explicitly, so the order of append calls is the order on
 * screen. Account rows re-read the account by email to get a current display name and avatar. The
 * unified inbox row uses a combined avatar built from all accounts and cached for one account set
 * at a time.
 */
package com.solnerio.activity.drawer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnerio.helper.AccountHelper;
import com.solnerio.theme.Theme;
import com.solnerio.theme.ThemeManager;
import com.solnerio.model.Account;
import com.solnerio.model.Member;
import com.solnerio.util.AccountIndicatorUtil;
import com.solnerio.util.TextUtil;
import com.solnerio.util.SolnerioUtil;
import com.solnerio.widget.BezelImageView;
import com.wemail.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DrawerAccountListHelper {

    private Activity mContext;
    private LinearLayout mAccountListContainer;
    private LinearLayout mSystemOptionsContainer;

    /**
     * Holds at most one bitmap, cleared before each insert. The key is the hash of the first three
     * emails joined together.
     */
    private Map<Integer, Bitmap> mAllAccountsAvatarCache = new HashMap<Integer, Bitmap>();

    private Theme theme;

    public DrawerAccountListHelper(Activity context, LinearLayout accountsContainer,
                                   LinearLayout sysOptionContainer) {
        mContext = context;
        mAccountListContainer = accountsContainer;
        mSystemOptionsContainer = sysOptionContainer;
        // The theme is read once here, so all rows appended by one helper share it.
        theme = ThemeManager.getCurrentTheme(mContext);
    }

    // append RowView for a given Account to the AccountList
    public void appendAccountView(Account account, boolean showAccountIndicator,
                                  View.OnClickListener onClickListener) {
        // Passing the container with attachToRoot false lets the inflater apply its layout params.
        // The view is added only after it is filled in.
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_account, mAccountListContainer, false);


        TextView profileEmailText = (TextView) view.findViewById(R.id.profile_email_text);
        TextUtil.setRobotoRegular(profileEmailText);

        View listItem = view.findViewById(R.id.account_list_item);
        listItem.setBackgroundResource(theme.getLeftDrawerSelector());


        profileEmailText.setText(account.getEmail());
        profileEmailText.setTextColor(theme.getDrawerTextColors());

        // The account is looked up again by email, so the avatar uses the display name
        // AccountHelper currently holds rather than the one in the passed object.
        Account updatedAccount = AccountHelper.getAccount(mContext, account.getEmail());

        BezelImageView profileImage = (BezelImageView) view.findViewById(R.id.profile_image);

        Drawable drawable = SolnerioUtil.getActionBarAvatarDrawable(mContext,
                new Member(updatedAccount.getDisplayName(), updatedAccount
                        .getEmail()));
        profileImage.setImageDrawable(drawable);

        View indicator = view.findViewById(R.id.account_indicator);

        // Only the colored indicator strip depends on it; the click listener is attached in both
        // cases.
        if (showAccountIndicator) {
            indicator.setVisibility(View.VISIBLE);
            indicator.setBackgroundColor(AccountIndicatorUtil.getColor(account.getEmail()));
        } else {
            indicator.setVisibility(View.GONE);
        }
        view.setOnClickListener(onClickListener);
        mAccountListContainer.addView(view);
    }

    // append RowView that represents Unified Inbox in Drawer
    public void appendUnifiedInboxView(View.OnClickListener onAllAccountsClickListener) {
        // Uses the same row layout as an account row, but with fixed unified inbox text and the
        // combined avatar. The indicator strip is left as the layout inflates it.
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_account, mAccountListContainer, false);


        TextView profileEmailText = (TextView) view.findViewById(R.id.profile_email_text);
        TextUtil.setRobotoRegular(profileEmailText);
        View listItem = view.findViewById(R.id.account_list_item);
        listItem.setBackgroundResource(theme.getLeftDrawerSelector());
        profileEmailText.setText(mContext.getResources().getString(R.string.account_list_unified_inbox));
        profileEmailText.setTextColor(theme.getDrawerTextColors());

        BezelImageView profileImage = (BezelImageView) view.findViewById(R.id.profile_image);

        Bitmap profileImageBitmap = getAllAccountsAvatar();

        profileImage.setImageBitmap(profileImageBitmap);
        view.setOnClickListener(onAllAccountsClickListener);
        mAccountListContainer.addView(view);
    }

    public void appendAddAccountView(View.OnClickListener onAddAccountClickListener) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_account, mAccountListContainer, false);

        TextView profileEmailText = (TextView) view.findViewById(R.id.profile_email_text);
        TextUtil.setRobotoRegular(profileEmailText);
        View listItem = view.findViewById(R.id.account_list_item);
        listItem.setBackgroundResource(theme.getLeftDrawerSelector());

        // Shows fixed add-account text, with the theme's add-account icon in place of an avatar.
        profileEmailText.setTextColor(theme.getDrawerTextColors());
        profileEmailText.setText(R.string.add_account_button_text);
        view.setOnClickListener(onAddAccountClickListener);

        ImageView profileImage = (ImageView) view.findViewById(R.id.profile_image);

        Drawable drawable =
                mContext.getResources().getDrawable(theme.getAddAccountIcon());
        profileImage.setImageDrawable(drawable);

        mAccountListContainer.addView(view);
    }

    public void appendSystemOptionsView(String text, int iconRes,
                                        View.OnClickListener listener) {
        // System options use a different row layout and go into the separate system options
        // container. Their placement relative to account rows is therefore set by the layout, not
        // by call order.
        View view = LayoutInflater.from(mContext).inflate(R.layout.drawer_list_item_sub, mSystemOptionsContainer, false);

        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        TextView title = (TextView) view.findViewById(R.id.title);
        TextUtil.setRobotoRegular(title);
        title.setTextColor(theme.getDrawerTextColors());

        icon.setImageResource(iconRes);
        title.setText(text);
        view.setOnClickListener(listener);
        view.setBackgroundResource(theme.getLeftDrawerSelector());
        mSystemOptionsContainer.addView(view);
    }

    private Bitmap getAllAccountsAvatar() {
        List<Member> members = new ArrayList<Member>();
        Account[] accounts = AccountHelper.getAccounts(mContext);

        int accountNumberForAvatar = 3;
        String accountsString = "";
        // Only the first three accounts feed the key: with 5 accounts the key uses 3 emails, and
        // with 2 accounts it uses both.
        int accountToLoad = accounts.length > accountNumberForAvatar ? accountNumberForAvatar : accounts.length;
        for (int i = 0; i < accountToLoad; i++) {
            members.add(new Member(accounts[i].getDisplayName(), accounts[i].getEmail()));
            // Joining the emails makes the key depend on order; for example, a@x then b@y gives
            // a@xb@y, which differs from b@ya@x.
            accountsString += accounts[i].getEmail();
        }

        Bitmap avatar = mAllAccountsAvatarCache.get(accountsString.hashCode());
        if (avatar == null) {
            int avatarSize = mContext.getResources()
                    .getDimensionPixelSize(R.dimen.account_list_avatar_size);
            // On a miss the bitmap is built from the full accounts array at
            // account_list_avatar_size.
            avatar = SolnerioUtil.getAllAccountsAvatar(mContext, accounts, avatarSize);
            mAllAccountsAvatarCache.clear();
            mAllAccountsAvatarCache.put(accountsString.hashCode(), avatar);
        }

        return avatar;
    }

}
