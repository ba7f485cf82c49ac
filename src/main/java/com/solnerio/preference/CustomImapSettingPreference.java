/*
 * A dialog preference that edits one part of a mail account: its login details, its incoming IMAP
 * server or its outgoing SMTP server, chosen by calling one of the target setters before the
 * dialog opens. On bind, the layout for that target is inflated into the dialog's container and
 * the matching form helper fills it from the account. On a positive close, the same helper writes
 * the form back into the account, the account is saved, and the active-account copy is refreshed
 * when it is the same mailbox. If any field changed, the IMAP client instance for that email is
 * reset and a background task tests the new settings, reporting the result in toasts.
 */
package com.solnerio.preference;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import javax.mail.MessagingException;
import com.solnerio.SolnerioApplication;
import com.solnerio.exception.CannotConnectToIMAPHostException;
import com.solnerio.exception.FolderNotFoundException;
import com.solnerio.helper.AccountHelper;
import com.solnerio.mail.IMAPClient;
import com.solnerio.mail.SMTPClient;
import com.solnerio.model.Account;
import com.solnerio.util.CustomImapConfigFormHelper;
import com.solnerio.util.LoginFormHelper;
import com.wemail.R;

public class CustomImapSettingPreference extends DialogPreference {
    private CustomImapConfigFormHelper configFormHelper;
    private LoginFormHelper loginFormHelper;
    private Context context;

    private Handler handler;

    /**
     * Stays null until a setter runs; with null the dialog shows the account layout, fills no form
     * and updates nothing on close.
     */
    private SettingTarget target;
    public void setAccountTarget(){ target = SettingTarget.ACCOUNT; }
    public void setIncomingTarget(){
        target = SettingTarget.INCOMING;
    }
    public void setOutgoingTarget(){ target = SettingTarget.OUTGOING; }

    private Account account;

    public void setAccount(Account account){
        this.account = account;
    }

    public CustomImapSettingPreference(Context context, AttributeSet attrs){
        super(context, attrs);

        this.context = context;
        // Bound to the looper of the thread that constructs the preference.
        this.handler = new Handler();

        setDialogTitle(null);
        setDialogLayoutResource(R.layout.custom_imap_setting_dialog);
        setPersistent(false);
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);

        Window window = getDialog().getWindow();
        // ADJUST_RESIZE lets the dialog shrink when the soft keyboard opens, so the lower form
        // fields stay reachable.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // Any target other than INCOMING or OUTGOING, including null, falls through to the account
        // layout.
        int settingLayout = target == SettingTarget.INCOMING ? R.layout.custom_imap_incoming_setting :
                target == SettingTarget.OUTGOING ? R.layout.custom_imap_outgoing_setting : R.layout.custom_imap_account_setting;
        // The form helpers below look their fields up in the dialog view, so this inflation has to
        // happen before they are built.
        View.inflate(view.getContext(), settingLayout, (ViewGroup) view.findViewById(R.id.container));

        configFormHelper = new CustomImapConfigFormHelper(context, view);
        loginFormHelper = new LoginFormHelper(context, view);

        if (target == SettingTarget.ACCOUNT){
            loginFormHelper.setAccount(account);
            // The email field is locked here, and the account's email is what this class later
            // uses to find the IMAP client and the active account.
            loginFormHelper.disableEmail();
        } else if (target == SettingTarget.INCOMING) {
            configFormHelper.fillImap(account);
        } else if (target == SettingTarget.OUTGOING) {
            configFormHelper.fillSmtp(account);
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

            }
        }, 300);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult){
            // Stays false when target is null, so neither the client reset nor the connection test
            // runs.
            boolean hasFieldUpdated = false;

            if (target == SettingTarget.ACCOUNT){
                hasFieldUpdated = loginFormHelper.updateAccount(account);
            } else if (target == SettingTarget.INCOMING){
                hasFieldUpdated = configFormHelper.updateAccountImap(account);
            } else if (target == SettingTarget.OUTGOING){
                hasFieldUpdated = configFormHelper.updateAccountSmtp(account);
            }

            if (hasFieldUpdated){
                // Resetting the client obtained for this email drops its previous state so that
                // later use picks up the edited server settings.
                IMAPClient.getInstance(account.getEmail()).reset();
            }
            // The account is saved on every positive close, even when no field changed.
            account.save(context);

            // Matching by email decides whether the edited account is the active one whose
            // in-memory copy must be refreshed.
            if (account.getEmail().equals(SolnerioApplication.getInstance().getActiveAccount().getEmail())) {
                AccountHelper.updateCurrentActiveAccount();
            }

            if (hasFieldUpdated){
                // The test starts only after the save and the active-account refresh, so it runs
                // against the stored values.
                new ConnectionTestTask().execute();
            }
        }
    }

    /**
     * Shows a non-cancelable progress dialog on the UI thread, runs the connection test off it,
     * then dismisses the dialog and reports by toast.
     */
    private class ConnectionTestTask extends AsyncTask<Void, Void, Boolean> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(context, "", context.getString(R.string.authenticating));
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean success = false;

            try {
                if (target == SettingTarget.INCOMING) {
                    success = IMAPClient.getInstance(account.getEmail()).testConnection(account, 3000);
                } else if (target == SettingTarget.OUTGOING) {
                    success = SMTPClient.getInstance().testConnection(account, 3000);
                } else if (target == SettingTarget.ACCOUNT) {
                    // The account target is checked by the same IMAP connection test as the
                    // incoming target; each call passes 3000 as its timeout argument.
                    success = IMAPClient.getInstance(account.getEmail()).testConnection(account, 3000);
                }
            } catch (CannotConnectToIMAPHostException e) {
                success = false;
                e.printStackTrace();
            } catch (MessagingException e) {
                success = false;
                e.printStackTrace();
            } catch (FolderNotFoundException e) {
                success = false;
                e.printStackTrace();
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            progressDialog.dismiss();

            // Success uses one shared message; on failure the message depends on which part of the
            // account was edited.
            if (success) {
                showToast(context.getString(R.string.test_connection_success));
            }

            if (target == SettingTarget.INCOMING) {
                if (!success) {
                    showToast(context.getString(R.string.test_connection_fail_imap));
                }
            } else if (target == SettingTarget.OUTGOING) {
                if (!success) {
                    showToast(context.getString(R.string.test_connection_fail_smtp));
                }
            } else if (target == SettingTarget.ACCOUNT) {
                if (!success) {
                    showToast(context.getString(R.string.verify_error_message));
                }
            }
        }

        private void showToast(String text) {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        }
    }

    private enum SettingTarget{
        ACCOUNT,
        INCOMING,
        OUTGOING
    }
}
