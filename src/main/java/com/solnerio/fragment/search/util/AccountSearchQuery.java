/*
 * Builds the SQL selection, arguments and sort order that limit a keyword search to the active
 * account's messages. getSelection and getSelectionArgs both split the trimmed keyword from the
 * shared SearchState on whitespace. As a result, the number of placeholder groups and the number
 * of arguments grow together, and the two calls must see the same keyword and mode for them to
 * line up. Results are ordered newest first by time.
 */
package com.solnerio.fragment.search.util;

import com.solnerio.SolnerioApplication;
import com.solnerio.activity.BaseSearchActivity;
import com.solnerio.fragment.search.SearchState;

public class AccountSearchQuery implements SearchQuery {

    SearchState mState;

    public AccountSearchQuery(SearchState state) {
        mState = state;
    }

    @Override
    public String getSelection() {
        String query = mState.getKeyword();
        BaseSearchActivity.SearchMode mode = mState.getSearchMode();
        // Each token adds one bracketed OR-group, joined by AND, so every word must match some
        // column; an empty keyword still yields one empty token, hence one group whose arguments
        // are all %%.
        String[] tokens = query.trim().split("\\s+");
        String selection;
        int count = tokens.length;
        switch (mode) {
            case PEOPLE:
                selection = SearchQueryHelper.getAccountSearchPeopleSelection(count);
                break;
            case ATTACHMENT:
                selection = SearchQueryHelper.getAccountSearchAttachmentSelection(count);
                break;
            default:
                selection = SearchQueryHelper.getAccountSearchAllSelection(count);
                break;
        }

        return selection;
    }

    @Override
    public String[] getSelectionArgs() {
        String input = mState.getKeyword();
        BaseSearchActivity.SearchMode mode = mState.getSearchMode();
        String args[] = null;
        String[] tokens = input.trim().split("\\s+");
        int count = tokens.length;
        switch (mode) {
            case PEOPLE:
                // email address is only searched in the following fields
                if (count == 0) {
                    args = new String[] {
                            SolnerioApplication.getInstance().getActiveAccount().getEmail(),
                            "%" + input + "%", "%" + input + "%", "%" + input + "%",
                            "%" + input + "%"
                    };
                } else {
                    // Layout matches the placeholders of getAccountSearchPeopleSelection: index 0
                    // fills table_message.account = ?, then four per token for send_from, send_to,
                    // send_cc, send_bcc. For "ann lee" count is 2, so there are 9 args: the email,
                    // four %ann%, four %lee%.
                    args = new String[count * 4 + 1];
                    args[0] = SolnerioApplication.getInstance().getActiveAccount().getEmail();
                    for (int i = 0; i < count; i++) {
                        for (int j = 0; j < 4; j++) {
                            args[i * 4 + 1 + j] = "%" + tokens[i] + "%";
                        }
                    }
                }
                break;
            case ATTACHMENT:
                if (count == 0) {
                    args = new String[] {
                            SolnerioApplication.getInstance().getActiveAccount().getEmail(),
                            "%" + input + "%", "%" + input + "%", "%" + input + "%"
                    };
                } else {
                    // Three per token in the order content, send_from, file_name, after the
                    // account email at index 0.
                    args = new String[count * 3 + 1];
                    args[0] = SolnerioApplication.getInstance().getActiveAccount().getEmail();
                    for (int i = 0; i < count; i++) {
                        for (int j = 0; j < 3; j++) {
                            args[i * 3 + 1 + j] = "%" + tokens[i] + "%";
                        }
                    }
                }
                break;
            default:
                if (count == 0) {
                    args = new String[] {
                            SolnerioApplication.getInstance().getActiveAccount().getEmail(),
                            "%" + input + "%", "%" + input + "%", "%" + input + "%",
                            "%" + input + "%", "%" + input + "%", "%" + input + "%"
                    };
                } else {
                    // Six per token covering content, send_from, send_to, send_cc, send_bcc and
                    // subject, again after the account email.
                    args = new String[count * 6 + 1];
                    args[0] = SolnerioApplication.getInstance().getActiveAccount().getEmail();
                    for (int i = 0; i < count; i++) {
                        for (int j = 0; j < 6; j++) {
                            args[i * 6 + 1 + j] = "%" + tokens[i] + "%";
                        }
                    }
                }
                break;
        }
        return args;
    }

    @Override
    public String getSortOrder() {
        return "time DESC";
    }

}
