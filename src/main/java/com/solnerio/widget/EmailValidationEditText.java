/*
 * Edit text that checks its content as an email address through EmailAddressUtil and flags a bad
 * one with a warning icon. The icon is hidden while the field has focus and shown on losing focus
 * only if the address fails the check; tapping it shows a short parse-error toast.
 */
package com.solnerio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.solnerio.util.EmailAddressUtil;
import com.wemail.R;

public class EmailValidationEditText extends ValidationEditText {

    public EmailValidationEditText(Context context) {
        super(context);
    }

    public EmailValidationEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmailValidationEditText(Context context, AttributeSet attrs,
                                   int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isInputValid() {
        return isEmailValid();
    }

    @Override
    protected int getRightIconResId() {
        return R.drawable.ic_report_problem_24dp;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        super.onFocusChange(v, hasFocus);
        // Validation waits until focus leaves the field, so a half-typed address is not flagged
        // while it is being entered.
        if (!hasFocus) {
            setRightIconVisible(!isEmailValid());
        } else {
            setRightIconVisible(false);
        }
    }

    @Override
    protected void onIconClicked() {
        Toast.makeText(getContext(), R.string.parse_address_error, Toast.LENGTH_SHORT).show();
    }

    private boolean isEmailValid() {
        return EmailAddressUtil.isValidEmail(getText());
    }
}
