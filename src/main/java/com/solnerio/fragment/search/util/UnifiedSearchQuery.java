/*
 * Builds the selection, arguments and sort order for a keyword search across all accounts, with no
 * account filter. getSelection and getSelectionArgs both split the trimmed keyword from the shared
 * SearchState on whitespace. The token count sets how many bracketed groups SearchQueryHelper
 * emits and how many arguments are filled, so both calls must see the same keyword and mode. Rows
 * come back newest first by time.
 */
package com.solnerio.fragment.search.util;

import com.solnerio.fragment.search.SearchState;

public class UnifiedSearchQuery implements SearchQuery {

    SearchState mState;

    public UnifiedSearchQuery(SearchState state) {
        mState = state;
    }

    @Override
    public String getSelection() {
        String query = mState.getKeyword().trim();
        String[] tokens = query.split("\\s+");
        String selection;
        // One group per whitespace-separated token, and at least one, since an empty keyword
        // splits into a single empty token.
        int leftBracketCount = tokens.length;

        switch (mState.getSearchMode()) {
            case PEOPLE:
                selection = SearchQueryHelper.getUnifiedSearchPeopleSelection(leftBracketCount);
                break;
            case ATTACHMENT:
                selection = SearchQueryHelper.getUnifiedSearchAttachmentSelection(leftBracketCount);
                break;
            default:
                selection = SearchQueryHelper.getUnifiedSearchAllSelection(leftBracketCount);
                break;
        }

        return selection;
    }

    @Override
    public String[] getSelectionArgs() {
        String input = mState.getKeyword();
        String[] tokens = input.trim().split("\\s+");
        int leftBracketCount = tokens.length;
        String args[] = null;
        switch (mState.getSearchMode()) {
            case PEOPLE:
                if (leftBracketCount == 0) {
                    args = new String[] {
                            "%" + input + "%", "%" + input + "%", "%" + input + "%", "%" + input
                                    + "%"
                    };
                } else {
                    // With no leading account argument, token i fills indexes i*4 to i*4+3 for
                    // send_from, send_to, send_cc, send_bcc. For "ann lee" that is 8 args: four
                    // %ann% then four %lee%.
                    args = new String[leftBracketCount * 4];
                    for (int i = 0; i < leftBracketCount; i++) {
                        for (int j = 0; j < 4; j++) {
                            args[i * 4 + j] = "%" + tokens[i] + "%";
                        }
                    }
                }
                break;
            case ATTACHMENT:
                if (leftBracketCount == 0) {
                    args = new String[] {
                            "%" + input + "%", "%" + input + "%", "%" + input + "%"
                    };
                } else {
                    // Three per token, for content, send_from and file_name.
                    args = new String[leftBracketCount * 3];
                    for (int i = 0; i < leftBracketCount; i++) {
                        for (int j = 0; j < 3; j++) {
                            args[i * 3 + j] = "%" + tokens[i] + "%";
                        }
                    }
                }
                break;
            default:
                if (leftBracketCount == 0) {
                    args = new String[] {
                            "%" + input + "%", "%" + input + "%", "%" + input + "%", "%" + input
                                    + "%", "%" + input + "%", "%" + input + "%"
                    };
                } else {
                    // Six per token in the column order of getSearchAllSelection.
                    args = new String[leftBracketCount * 6];
                    for (int i = 0; i < leftBracketCount; i++) {
                        for (int j = 0; j < 6; j++) {
                            args[i * 6 + j] = "%" + tokens[i] + "%";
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
