/*
 * Keeps one display color per account email. getColor serves colors from a lazily created static
 * cache and, on a miss, loads the color stored on the account; updateColor overwrites a cached
 * entry. assignColor takes the first palette entry that no other account uses, and only when every
 * entry is taken does it fall back to nextColor. nextColor's round-robin counter is shared with
 * the deprecated getDefaultColor.
 */
package com.solnerio.util;

import android.content.Context;

import com.solnerio.SolnerioApplication;
import com.solnerio.helper.AccountHelper;
import com.solnerio.model.Account;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.apache.commons.lang3.ArrayUtils;

public class AccountIndicatorUtil {
    @Deprecated
    private static HashMap<String,Integer> sColorMap = new HashMap<String, Integer>();

    /**
     * Twelve-entry palette; its order decides which free color assignColor picks first and the
     * sequence nextColor walks.
     */
    public static final int[] COLORS = new int[]{-6306073,-6237310,-4013374,-1454457,-1463874,-3754261,-5583665,-3365204,-2506797,-8534877,-1328515,-7169070};
    /**
     * Counts every nextColor call, whether from getDefaultColor or assignColor, so both draw from
     * one sequence.
     */
    private static int sAccountCount = 0;
    private static HashMap<String,Integer> sAccountColorCache;

    private static HashMap<String, Integer> getAccountColorCache(){
        if(sAccountColorCache==null)
            sAccountColorCache = new HashMap<String, Integer>();

        return sAccountColorCache;
    }

    public static int getColor(String accEmail){
          // Entries stay until updateColor replaces them; a miss reads the account once and caches
          // its color.
          Integer color = getAccountColorCache().get(accEmail);
          if(color == null){
              Account account = AccountHelper.getAccount(SolnerioApplication.getInstance(),accEmail);
              color = account.getColor();
              getAccountColorCache().put(accEmail, color);
          }
          return color;
    }

    public static void updateColor(String accEmail, int color){
       getAccountColorCache().put(accEmail,color);
    }

    @Deprecated
    public static int getDefaultColor(String id) {
        // Lower-casing makes ids that differ only in case share a color; the first lookup of an id
        // fixes its color from the sequence.
        id = id.toLowerCase();
        int color;
        Integer c = sColorMap.get(id);
        if(c==null) {
            color = nextColor();
            sColorMap.put(id, color);
        }else{
            color = c;
        }
        return color;
    }

    /**
     * assigned color to an account
     */
    public static int assignColor(Context ctx, String accEmail){
        Account[] accounts = AccountHelper.getAccounts(ctx);
        // LinkedHashSet keeps palette order, so after used colors are removed the free ones stay
        // in their original order; e.g. if other accounts hold COLORS[0] and COLORS[2], the pick
        // is COLORS[1].
        LinkedHashSet<Integer> colors = new LinkedHashSet<Integer>(Arrays.asList(ArrayUtils.toObject(AccountIndicatorUtil.COLORS)));
        for(Account a: accounts){
            // An account that already has this email keeps its stored color, and nothing new is
            // assigned.
            if(a.getEmail().equals(accEmail)){
                return a.getColor();
            }else{
                //remove used color if not current email
                colors.remove(a.getColor());
            }
        }

        //find unused color
        Integer assignedColor = null;
        if(colors.size()>0){
            Iterator<Integer> itor = colors.iterator();
            if(itor.hasNext()){
                assignedColor = itor.next();
            }
        }else {
            //if all color has been used, assign color by sequence
            assignedColor = nextColor();
        }

        return assignedColor;
    }

    private static int nextColor(){
        // The index wraps at the palette length: the 13th call, with the counter at 12, returns
        // COLORS[0] again.
        int c = AccountIndicatorUtil.COLORS[sAccountCount%AccountIndicatorUtil.COLORS.length];
        sAccountCount++;
        return c;
    }
}
