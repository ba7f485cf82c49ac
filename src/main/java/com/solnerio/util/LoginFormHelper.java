/*
 * Binds an Account to the name, email and password fields found by id under a root view.
 * setAccount fills all three fields from the account. updateAccount copies back only name and
 * password, so the email stays as the account holds it. validateInputFields checks email before
 * password and focuses the first empty one.
 */
package com.solnerio.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solnerio.model.Account;
import com.wemail.R;

/**
 * a simple form for logging in:
 *   name, email, password
 */
public class LoginFormHelper {

  Context mContext;
  View mRoot;

  /**
   * Only the password field is null-checked here. The setters, getters and validation look fields
   * up without a check, so the root must contain all three.
   */
  public LoginFormHelper(Context context, View root) {
    mRoot = root;
    mContext = context;
    EditText passwordText = getEditText(R.id.password);
    if(passwordText != null) {
      passwordText.setTypeface(TextUtil.getRobotoRegular());
    }
  }

  /**
   * Always returns true.
   */
  public boolean updateAccount(Account account) {
    account.setDisplayName(getName());
    account.setIncomingServerPassword(getPassword());
    return true;
  }

  public void setAccount(Account account) {
    setName(account.getDisplayName());
    setEmail(account.getEmail());
    setPassword(account.getIncomingServerPassword());
  }

  /**
   * if set a Account, you should disable editing the email
   */
  public void disableEmail() {
    getEditText(R.id.email).setEnabled(false);
  }

  public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
    EditText passwordText = getEditText(R.id.password);
    if(passwordText != null) {
      passwordText.setOnEditorActionListener(listener);
    }
  }

  /**
   * Returns false after focusing the email field if it is empty, or else the password field if
   * that is empty. The name may stay empty.
   */
  public boolean validateInputFields() {
    if(TextUtils.isEmpty(this.getEmail())) {
      getEditText(R.id.email).requestFocus();
    } else if(TextUtils.isEmpty(this.getPassword())) {
      getEditText(R.id.password).requestFocus();
    } else {
      return true;
    }
    return false;
  }

  public void setName(String name) {
    getEditText(R.id.name).setText(name);
  }

  public void setEmail(String email) {
    getEditText(R.id.email).setText(email);
  }

  public void setPassword(String password) {
    getEditText(R.id.password).setText(password);
  }

  public String getName() {
    return getEditTextStr(R.id.name);
  }

  public String getEmail() {
    return getEditTextStr(R.id.email);
  }

  public String getPassword() {
    return getEditTextStr(R.id.password);
  }

  private TextView getTextView(int id) {
    return (TextView) mRoot.findViewById(id);
  }

  private EditText getEditText(int id) {
    return (EditText) mRoot.findViewById(id);
  }

  /**
   * Yields an empty string, never null, for a blank field.
   */
  private String getEditTextStr(int id) {
    return getEditText(id).getText().toString();
  }
}
