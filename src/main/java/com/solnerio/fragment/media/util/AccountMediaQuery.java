/*
 * Builds the SQL selection, the matching positional arguments and the sort order for one account's
 * media rows. Rows are matched by a keyword against sender or file name, and optionally by
 * document type. Each "?" in getSelection consumes the next entry of getWhereArgs in order, so a
 * clause added to one method needs an argument inserted at the same position in the other.
 */
package com.solnerio.fragment.media.util;

import android.text.TextUtils;

import com.solnerio.database.DataSource;
import com.solnerio.fragment.media.MediaState;
import com.solnerio.model.Account;

public class AccountMediaQuery implements MediaQuery {
  private MediaState mState;
  private Account mAccount;
  private boolean mHideWeMailVoice;

  public AccountMediaQuery(MediaState state, Account account, boolean hideWeMailVoice) {
    mState = state;
    mAccount = account;
    mHideWeMailVoice = hideWeMailVoice;
  }

  @Override
  public String getSelection() {
    String selection;
    // Filter type 0 adds no doc_type clause; any other value is bound as the doc_type argument.
    if (mState.getFilterType() == 0) {
      selection = "table_message.account = ? AND (send_from LIKE ? OR file_name LIKE ?)";
    } else {
      selection = "table_message.account = ? AND doc_type = ? AND (send_from LIKE ? OR file_name LIKE ?)";
    }
    if (mHideWeMailVoice) {
      selection += " AND file_name NOT LIKE 'WeMail-VoiceFile%'";
    }
    String labelSelection = DataSource.getAllMailLabelCriteria(mAccount.getProvider());
    if (!TextUtils.isEmpty(labelSelection)) {
      selection += " AND " + labelSelection;
    }
    // Leave out messages in the two statuses passed as the last arguments
    selection += " AND status not in ( ?, ? )";
    return selection;
  }

  @Override
  public String[] getWhereArgs() {
    int filterType = mState.getFilterType();
    String keyword = "%" + mState.getKeyword() + "%";
    // These two values fill the trailing "not in ( ?, ? )" placeholders, so they must stay last in
    // both arrays.
    String excludedStatus1 = String.valueOf(7);
    String excludedStatus2 = String.valueOf(5);
    // For example, filter 0 and keyword "pdf" give {email, "%pdf%", "%pdf%", "7", "5"}, while
    // filter 3 inserts "3" right after the email.
    return filterType == 0 ? new String[] {
        mAccount.getEmail(), keyword, keyword, excludedStatus1, excludedStatus2
    } : new String[] {
        mAccount.getEmail(), String.valueOf(filterType), keyword, keyword, excludedStatus1, excludedStatus2
    };
  }

  @Override
  public String getOrder() {
    return "time DESC";
  }
}
