/*
 * Builds SQL WHERE text for message searches as repeated bracketed groups of LIKE placeholders,
 * one group per search token, joined with AND. The account variants put a table_message.account =
 * ? placeholder before the groups. The attachment variants end with GROUP BY table_message._id
 * after the closing bracket.
 */
package com.solnerio.fragment.search.util;

public class SearchQueryHelper {
    private static String getSearchPeopleSelection(int leftBracketCount) {
        String selection = " (  send_from like ?  OR send_to like ?  OR send_cc like ?  OR send_bcc like ?  )  ";
        // Starts at 1 because the first group is already in place, so a count of 3 gives three
        // groups and a count of 0 or 1 gives one.
        for (int i = 1; i < leftBracketCount; i++) {
            selection = selection
                    + " AND  (  send_from like ?  OR send_to like ?  OR send_cc like ?  OR send_bcc like ?  )  ";
        }
        return selection;
    }

    private static String getSearchAttachmentSelection(int leftBracketCount) {
        // Column order here fixes argument order: callers fill three values per token in content,
        // send_from, file_name order.
        String selection = " (  content like ?  OR send_from like ?  OR file_name like ?  )  ";
        for (int i = 1; i < leftBracketCount; i++) {
            selection = selection
                    + " AND  (  content like ?  OR send_from like ?  OR file_name like ?  )  ";
        }
        return selection;
    }

    private static String getSearchAllSelection(int leftBracketCount) {
        String selection = " (  content like ?  OR send_from like ?  OR send_to like ?  OR send_cc like ?  OR send_bcc like ?  OR subject like ?  )  ";
        for (int i = 1; i < leftBracketCount; i++) {
            selection = selection
                    + " AND  (  content like ?  OR send_from like ?  OR send_to like ?  OR send_cc like ?  OR send_bcc like ?  OR subject like ?  )  ";
        }
        return selection;
    }

    public static String getAccountSearchPeopleSelection(int leftBracketCount) {
        // The account placeholder comes first, so callers put the account email at argument index
        // 0.
        return "table_message.account = ?  AND  ( "
                + getSearchPeopleSelection(leftBracketCount)
                + " ) ";
    }

    public static String getAccountSearchAttachmentSelection(int leftBracketCount) {
        return "table_message.account = ?  AND  ( "
                + getSearchAttachmentSelection(leftBracketCount)
                + " )  GROUP BY table_message._id";
    }

    public static String getAccountSearchAllSelection(int leftBracketCount) {
        return "table_message.account = ?  AND  ( "
                + getSearchAllSelection(leftBracketCount) + " ) ";
    }

    public static String getUnifiedSearchPeopleSelection(int leftBracketCount) {
        return getSearchPeopleSelection(leftBracketCount);
    }

    public static String getUnifiedSearchAttachmentSelection(int leftBracketCount) {
        return " ( "
                + getSearchAttachmentSelection(leftBracketCount)
                + " )  GROUP BY table_message._id";
    }

    public static String getUnifiedSearchAllSelection(int leftBracketCount) {
        return getSearchAllSelection(leftBracketCount);
    }

}
