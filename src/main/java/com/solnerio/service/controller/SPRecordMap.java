/*
 * Keeps, in one static map shared by the whole process, a set of message UIDs for each
 * account-and-folder key. addUidList creates or refills a set; the two queries check whether a set
 * exists and whether an id is in it.
 */
package com.solnerio.service.controller;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class SPRecordMap {

    private static HashMap<String, RecordMap> sGmailSPRecordMap = new HashMap<>();

    private static class RecordMap extends HashSet<Long> {

    }

    /**
     * Ready only means a set has been created for the key, whatever it holds.
     */
    public static boolean isGmailSocialPromotionCategoryReady(String account, String folder) {
        return sGmailSPRecordMap.get(account + folder) != null;
    }

    public static boolean isInGmailSocialPromotionCategory(String accountEmail, String yahooTrashMessageFolder, long messageId) {
        RecordMap recordMap = sGmailSPRecordMap.get(accountEmail + yahooTrashMessageFolder);
        if (recordMap == null) {
            return false;
        }
        return recordMap.contains(messageId);
    }

    public static void addUidList(String folderKey, List<Long> uidList, boolean firstFeedFileSuccess) {
        RecordMap recordMap = sGmailSPRecordMap.get(folderKey);
        if (recordMap == null) {
            recordMap = new RecordMap();
            sGmailSPRecordMap.put(folderKey, recordMap);
        }
        // A true flag replaces the set's contents; false adds to them, and the set ignores
        // duplicates.
        if (firstFeedFileSuccess) {
            recordMap.clear();
        }
        recordMap.addAll(uidList);
    }
}
