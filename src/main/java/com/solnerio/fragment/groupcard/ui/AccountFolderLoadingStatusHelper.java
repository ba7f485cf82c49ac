/*
 * Loading-status helper for an account folder whose account-folder accessors return fixed values:
 * null for the account, email and folder, and 0 for the provider. Because isGmail compares
 * getProvider with 0, it returns true.
 */
package com.solnerio.fragment.groupcard.ui;

import android.content.Context;

import com.solnerio.card.LoadMoreCard;
import com.solnerio.fragment.groupcard.base.AccountFolderInterface;
import com.solnerio.fragment.groupcard.state.AccountFolderState;
import com.solnerio.fragment.groupcard.util.GroupCardGA;
import com.solnerio.model.Account;

public class AccountFolderLoadingStatusHelper extends LoadingStatusHelper
    implements AccountFolderInterface {

  public AccountFolderLoadingStatusHelper(Context context, AccountFolderState state, GroupCardGA ga,
      LoadMoreCard card) {
    super(context, state, ga, card);
  }

  @Override
  public boolean isGmail() {
    return getProvider() == 0;
  }

  @Override
  public Account getAccount() {
    return null;
  }

  @Override
  public String getEmail() {
    return null;
  }

  @Override
  public int getProvider() {
    return 0;
  }

  @Override
  public String getLocalFolder() {
    return null;
  }
}
