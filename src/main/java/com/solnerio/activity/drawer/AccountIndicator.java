/*
 * Header at the top of the side menu that shows either the active account's avatar, name and
 * email, or a combined avatar with an all-accounts label. Tapping its row asks the SideMenu to
 * toggle the account selector, and setExpand flips the arrow icon to match. Account data is read
 * from SolnerioApplication and AccountHelper each time showCurrentAccount runs. The combined avatar
 * is cached for one account set at a time.
 */
package com.solnerio.activity.drawer;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnerio.SolnerioApplication;
import com.solnerio.helper.AccountHelper;
import com.solnerio.model.Account;
import com.solnerio.model.Member;
import com.solnerio.util.TextUtil;
import com.solnerio.util.SolnerioUtil;
import com.wemail.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// View component that shows information about the current selected account
public class AccountIndicator extends SideMenuComponent {

    private View mAccountSpinnerView;
    private View mClickableArea;
    private ImageView mExpandAccountBoxIndicator;

    /**
     * Holds at most one bitmap, because it is cleared before each insert. The key is the sum of
     * the email hash codes of the first three accounts.
     */
    private Map<Integer, Bitmap> mAllAccountsAvatarCache = new HashMap<Integer, Bitmap>();

    private View mSelectedAccountView;

    public AccountIndicator(SideMenu sideMenu, View selectedAccount, SideMenuListener listener) {
        super(sideMenu, listener);
        mSelectedAccountView = selectedAccount;
        // Views must be bound before initAccountIndicator, which uses the arrow image and the
        // clickable row found here.
        bindViews(mSelectedAccountView);
        initAccountIndicator();
        show();
    }

    private void bindViews(View parentLayout) {
        mAccountSpinnerView = parentLayout.findViewById(R.id.account_spinner);
        mExpandAccountBoxIndicator = (ImageView) mAccountSpinnerView.findViewById(R.id.expand_account_box_indicator);
        mClickableArea = mAccountSpinnerView.findViewById(R.id.spinner_row);
    }

    public void setExpand(boolean isExpand) {
        mExpandAccountBoxIndicator.setImageResource(isExpand ? R.drawable.ic_drawer_accounts_collapse : R.drawable.ic_drawer_accounts_expand);
    }

    public void hide() {
        mSelectedAccountView.setVisibility(View.GONE);
    }

    private void show() {
        mSelectedAccountView.setVisibility(View.VISIBLE);
        // Alpha is reset to fully opaque so the header shows even if an earlier change left it
        // transparent.
        mSelectedAccountView.setAlpha(1.0f);
    }

    private void initAccountIndicator() {
        setExpand(false);

        // set click listener
        mClickableArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening or closing the account list is left to SideMenu.toggleSelector.
                getSideMenu().toggleSelector();
            }
        });
    }

    public void showCurrentAccount() {
        ImageView profileImage = (ImageView) mSelectedAccountView.findViewById(R.id.avatar);
        TextView viewallAccounts = (TextView) mSelectedAccountView.findViewById(R.id.all_accounts);
        TextUtil.setRobotoRegular(viewallAccounts);
        TextView accountName = (TextView) mSelectedAccountView.findViewById(R.id.name);
        TextUtil.setRobotoRegular(accountName);
        TextView accountEmail = (TextView) mSelectedAccountView.findViewById(R.id.email);
        TextUtil.setRobotoLight(accountEmail);
        // In all-accounts mode the name and email lines are hidden, and only the combined avatar
        // and the label show.
        if (isShowingAllAccounts()) {
            // showing all accounts
            profileImage.setImageBitmap(getAllAccountsAvatar());
            accountName.setVisibility(View.GONE);
            accountEmail.setVisibility(View.GONE);
            viewallAccounts.setVisibility(View.VISIBLE);
        } else {
            Account currentAccount = SolnerioApplication.getInstance().getActiveAccount();
            // With no active account, the previous text and image stay, but the name and email
            // views are still made visible.
            if (currentAccount != null) {
                Member member = new Member(currentAccount.getDisplayName(), currentAccount.getEmail());
                Drawable profileDrawable = SolnerioUtil.getActionBarAvatarDrawable(getContext(), member);
                // A null drawable keeps whatever image the view already had.
                if (profileDrawable != null) {
                    profileImage.setImageDrawable(profileDrawable);
                }

                accountName.setText(currentAccount.getDisplayName());
                accountEmail.setText(currentAccount.getEmail());
            }
            accountName.setVisibility(View.VISIBLE);
            accountEmail.setVisibility(View.VISIBLE);
            viewallAccounts.setVisibility(View.GONE);
        }
    }

    private Bitmap getAllAccountsAvatar() {
        List<Member> members = new ArrayList<Member>();
        Account[] accounts = AccountHelper.getAccounts(getContext());

        int accountNumberForAvatar = 3;
        int accountHashCode = 0;
        // Caps the accounts used for the key at three: 5 accounts give 3, and 2 accounts give 2.
        int accountToLoad = accounts.length > accountNumberForAvatar ? accountNumberForAvatar : accounts.length;
        for (int i = 0; i < accountToLoad; i++) {
            members.add(new Member(accounts[i].getDisplayName(), accounts[i].getEmail()));
            // Summing hash codes makes the key independent of the order of the first three
            // accounts; for example, hashes 10, 20 and 30 give key 60 in any order.
            accountHashCode += accounts[i].getEmail().hashCode();
        }

        Bitmap avatar = mAllAccountsAvatarCache.get(accountHashCode);
        if (avatar == null) {
            int avatarSize = getResources()
                    .getDimensionPixelSize(R.dimen.account_indicator_avatar_size);
            // On a cache miss the bitmap is rebuilt from the full accounts array, sized by
            // account_indicator_avatar_size.
            avatar = SolnerioUtil.getAllAccountsAvatar(getContext(), accounts, avatarSize);
            mAllAccountsAvatarCache.clear();
            mAllAccountsAvatarCache.put(accountHashCode, avatar);
        }

        return avatar;
    }

}
