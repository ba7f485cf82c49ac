/*
 * Prunes downloaded files under an account's app directory by age and decides when a prune is due.
 * cleanUpAttachmentsByDownloadedTime walks the tree depth-first. It skips any directory whose name
 * is on its skip list, deletes files older than the cutoff and removes directories left empty.
 * shouldTriggerCleanUp limits this to once per 24 hours, using the last clean-up time stored in
 * app config.
 */
package com.solnerio.util;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.solnerio.helper.AppConfigHelper;

import java.io.File;

public class CleanUpUtil {
    private static final String TAG = "CleanUpUtil";
    public static final boolean DEBUG = false;

    /**
     * Deletes files in the account's Solnerio directory that were last modified before
     * iterateTime. Folders named in deleteFolders are skipped and left untouched.
     *
     * @return number of deleted files
     */
    public static int cleanUpAttachmentsByDownloadedTime(String account, long iterateTime){
        //iterate SOLNERIO folder
        int result = 0;
        String path = SolnerioUtil.getSolnerioDirectory(account);

        // folders to skip
        String[] deleteFolders = {"Voice"};

        //iterate delete
        File file = new File(path);
        if(file.exists()) {
            // Returns 0 when the account directory doesn't exist.
            result = recursiveDelete(file,iterateTime,deleteFolders);
        }

        return result;
    }

    /**
     * Counts deleted files only; emptied directories are removed but not counted. E.g. a folder
     * with one file older than iterateTime and one newer yields 1, and the folder stays.
     */
    private static int recursiveDelete(File file, long iterateTime, String[] deleteFolders){
        int result = 0;
        if(file == null)
            return result;
        if(file.isDirectory()){
            // check white list:
            if(foundIn(deleteFolders,file.getName())) {
                // A skipped directory is not descended into, so nothing under it is deleted or
                // counted.
                return result;
            }
            for(File child:file.listFiles()){
                result+=recursiveDelete(child, iterateTime,deleteFolders);
            }
            // Listing again after the pass over the children shows whether this directory is now
            // empty; empty directories are deleted even if they held nothing to begin with.
            File[] dir = file.listFiles();
            if(dir == null || dir.length == 0)
                file.delete();
        }else{
            if(file.lastModified()<iterateTime){
                file.delete();
                result++;
            }
        }
        return result;
    }

    private static boolean foundIn(String[] dir, String str){
        boolean found = false;
        if(dir != null){
            for(String s : dir){
                if(TextUtils.equals(s,str))
                    return true;
            }
        }

        return found;
    }


    private static final long CLEAN_UP_RATE_LIMIT =  24* DateUtils.HOUR_IN_MILLIS; // 24 hrs
    public static boolean shouldTriggerCleanUp(Context ctx) {
        long lastTime = AppConfigHelper.getLastCleanUpTime(ctx);

        // The comparison is strict: exactly 24 hours after the last clean-up still returns false.
        return (System.currentTimeMillis() - lastTime) > CLEAN_UP_RATE_LIMIT;
    }
}
