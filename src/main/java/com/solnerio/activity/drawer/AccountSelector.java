/*
 * Rebuilds the drawer's account menu from AccountHelper each time updateAccountList runs, using a
 * fresh DrawerAccountListHelper to append rows. Row order is fixed: an optional unified inbox row,
 * the other accounts, an add-account row, and then a help entry in the system options area. Clicks
 * go back to SideMenu to toggle the selector, and to SideMenuListener for account changes, adding
 * accounts and help.
 */
package com.solnerio.activity.drawer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solnerio.SolnerioApplication;
import com.solnerio.analytics.GATrackerManager;
import com.solnerio.helper.AccountHelper;
import com.solnerio.model.Account;
import com.solnerio.util.DebugLogger;
import com.wemail.R;

// View component that shows list of accounts to be selected
public class AccountSelector extends SideMenuComponent {

    /**
     * Screen and button names sent with the analytics click event for the unified inbox row.
     */
    private static final String SCREEN_NAME = "AccountSelector";
    private static final String BUTTON_ALL_ACCOUNTS = "button_all_accounts";
    private ViewGroup mAccountMenuContainer;
    private LinearLayout mAccountListContainer;
    private LinearLayout mSystemOptionContainer;

    public AccountSelector(SideMenu sideMenu, ViewGroup container,
                           SideMenuListener listener) {
        super(sideMenu, listener);

        mAccountMenuContainer = container;

        mAccountListContainer = (LinearLayout) mAccountMenuContainer.findViewById(R.id.account_list);
        mSystemOptionContainer = (LinearLayout) mAccountMenuContainer
                .findViewById(R.id.system_option_list);
    }

    public void updateAccountList() {
        Account[] accounts = AccountHelper.getAccounts(getContext());
        Account activeAccount = SolnerioApplication.getInstance().getActiveAccount();

        // Both containers are emptied first, so repeated calls don't stack duplicate rows.
        mAccountListContainer.removeAllViews();
        mSystemOptionContainer.removeAllViews();

        DrawerAccountListHelper helper = new DrawerAccountListHelper(getActivity(),
                mAccountListContainer, mSystemOptionContainer);

        // The unified inbox row appears only when a single account is being shown and more than
        // one account exists.
        if (!isShowingAllAccounts() && accounts.length > 1) {
            helper.appendUnifiedInboxView(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    GATrackerManager.sendButtonClickEvent(getContext(), SCREEN_NAME,
                            BUTTON_ALL_ACCOUNTS);
                    getSideMenu().toggleSelector();
                    getSideMenu().onAllAccountsSelected();
                }
            });
        }

        // In single-account mode the active account is left out, since the header already shows
        // it. In all-accounts mode every account is listed and passed as clickable, which turns on
        // its color indicator.
        for (final Account account : accounts) {
            // skip the current account
            if (isShowingAllAccounts() || !account.getEmail().equals(activeAccount.getEmail())) {
                helper.appendAccountView(account, isShowingAllAccounts(), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Change selected account
                        getSideMenu().toggleSelector();
                        setSelectedAccount(account.getEmail());
                    }
                });
            }
        }

        helper.appendAddAccountView(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSideMenuListener().onAddAccountSelected();
            }
        });

        helper.appendSystemOptionsView(getString(R.string.help),
                R.drawable.selector_icon_menu_help, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        getSideMenuListener().onSystemItemSelected(SideMenu.ItemType.APP_HELP);
                    }
                });
    }

    public View getAccountListView() {
        return mAccountListContainer;
    }

    // Change selected account and notify listener
    private void setSelectedAccount(String accountEmail) {
        Toast.makeText(getActivity(), accountEmail, Toast.LENGTH_SHORT).show();
        DebugLogger.i("Select account: " + accountEmail);
        // The application's active account is switched before the listener is notified, so the
        // listener sees the new account as active.
        SolnerioApplication.getInstance().selectAccount(accountEmail);
        getSideMenuListener().onAccountSelected(accountEmail);
    }

    public void show() {
        mAccountMenuContainer.setVisibility(View.VISIBLE);
        mAccountListContainer.setVisibility(View.VISIBLE);
        // Alpha and vertical offset are reset so the list shows in place even if an earlier change
        // moved or faded it.
        mAccountListContainer.setAlpha(1.0f);
        mAccountListContainer.setTranslationY(0);
    }

    public void hide() {
        // Hiding the outer container also hides the system options list inside it.
        mAccountMenuContainer.setVisibility(View.GONE);
    }
}
