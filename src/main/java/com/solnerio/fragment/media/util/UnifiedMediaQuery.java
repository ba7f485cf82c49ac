/*
 * Builds the selection, arguments and sort order for media rows across all accounts. It works like
 * the per-account query, but has no account clause and asks for label criteria with provider 0. As
 * there, each "?" in getSelection is bound in order from getWhereArgs, so the two methods must
 * change together.
 */
package com.solnerio.fragment.media.util;

import android.text.TextUtils;

import com.solnerio.database.DataSource;
import com.solnerio.fragment.media.MediaState;
import com.solnerio.util.LogUtil;

public class UnifiedMediaQuery implements MediaQuery {
  private static final String TAG = "UnifiedMediaQuery";
  private MediaState mState;
  private boolean mHideWeMailVoice;

  public UnifiedMediaQuery(MediaState state, boolean hideWeMailVoice) {
    mState = state;
    mHideWeMailVoice = hideWeMailVoice;
  }

  @Override
  public String getSelection() {
    String selection;
    if (mState.getFilterType() == 0) {
      selection = "(send_from LIKE ? OR file_name LIKE ?)";
    } else {
      selection = "doc_type = ? AND (send_from LIKE ? OR file_name LIKE ?)";
    }
    if (mHideWeMailVoice) {
      selection += " AND file_name NOT LIKE 'WeMail-VoiceFile%'";
    }
    // Provider 0 is passed here in place of a real account's provider, and the clause is skipped
    // when it comes back empty.
    String labelSelection = DataSource.getAllMailLabelCriteria(0);
    if (!TextUtils.isEmpty(labelSelection)) {
      selection += " AND " + labelSelection;
    }

    // Leave out messages in the two statuses passed as the last arguments
    selection += " AND status not in ( ?, ? )";
    // Logs the final selection string before it is returned.
    LogUtil.d(TAG, selection);
    return selection;
  }

  @Override
  public String[] getWhereArgs() {
    int filterType = mState.getFilterType();
    String keyword = "%" + mState.getKeyword() + "%";
    String excludedStatus1 = String.valueOf(7);
    String excludedStatus2 = String.valueOf(5);
    // For example, filter 0 and keyword "pdf" give {"%pdf%", "%pdf%", "7", "5"}, while filter 3
    // prepends "3" for doc_type.
    return filterType == 0 ? new String[] {
        keyword, keyword, excludedStatus1, excludedStatus2
    } : new String[] {
        String.valueOf(filterType), keyword, keyword, excludedStatus1, excludedStatus2
    };
  }

  @Override
  public String getOrder() {
    return "time DESC";
  }
}
