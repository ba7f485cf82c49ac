package com.solnerio.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerio.helper.AppConfigHelper;
import com.solnerio.model.Account;
import com.solnerio.util.EmailAddressUtil;
import com.solnerio.util.TextUtil;
import com.wemail.R;

import java.util.Set;

/**
 * Dialog preference for the alias addresses of one account (the other From addresses it may send
 * with). The dialog lists the aliases, each with a remove button, and has a field for a new one,
 * added when the dialog is confirmed. Every change is stored through AppConfigHelper.setAlias at
 * once, and the change listener is called with the new set when the dialog closes. The summary
 * lists the aliases.
 */
public class AliasPreference extends DialogPreference {

    private Context context;
    private Account account;

    private Set<String> aliases;
    private boolean changed;
    private EditText newAliasText;

    public AliasPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        setPersistent(false);
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    /**
     * Reloads the aliases of the account and shows them as the summary.
     */
    public void refresh() {
        aliases = AppConfigHelper.getAlias(context, account.getEmail());
        setSummary(TextUtils.join(", ", aliases));
    }

    @Override
    protected View onCreateDialogView() {
        aliases = AppConfigHelper.getAlias(context, account.getEmail());
        changed = false;

        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        final LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        for (final String alias : aliases) {
            final LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);

            TextView aliasText = new TextView(context);
            aliasText.setText(alias);
            TextUtil.setRobotoRegular(aliasText);
            row.addView(aliasText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            Button removeButton = new Button(context);
            removeButton.setText(R.string.remove);
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    aliases.remove(alias);
                    AppConfigHelper.setAlias(context, account.getEmail(), aliases);
                    changed = true;
                    root.removeView(row);
                }
            });
            row.addView(removeButton);
            root.addView(row);
        }

        newAliasText = new EditText(context);
        newAliasText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        TextUtil.setRobotoRegular(newAliasText);
        root.addView(newAliasText);
        return root;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            String newAlias = newAliasText.getText().toString().trim();
            if (!TextUtils.isEmpty(newAlias)) {
                if (EmailAddressUtil.isValidEmail(newAlias)) {
                    aliases.add(newAlias);
                    AppConfigHelper.setAlias(context, account.getEmail(), aliases);
                    changed = true;
                } else {
                    Toast.makeText(context, R.string.invalid_email_address, Toast.LENGTH_SHORT).show();
                }
            }
        }
        // Removals are stored at once, so they count even when the dialog is cancelled.
        if (changed) {
            callChangeListener(aliases);
        }
    }
}
