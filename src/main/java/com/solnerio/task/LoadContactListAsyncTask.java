/*
 * Builds two contact lists off the UI thread. Frequent contacts are ranked from recent messages
 * read through DataSource, and device contacts with email addresses come from the Android contacts
 * provider, optionally rendering each device contact's avatar to a disk cache. doInBackground runs
 * the frequent pass first and the device pass second, each only when its subclass hook asks for
 * it. Results are left in the protected fields contactList, frequentContacts and groupListMap for
 * subclasses to read.
 */
package com.solnerio.task;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.solnerio.database.DataSource;
import com.solnerio.model.Member;
import com.solnerio.model.RecentContact;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.FileUtil;
import com.solnerio.util.LogUtil;
import com.solnerio.util.SolnerioUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Load contacts list and it's related avatars and generate cache
 *
 */
public abstract class LoadContactListAsyncTask extends AsyncTask<Void, Void, Void> {

    public static final int FREQUENT_CONTACT_COUNT_WEIGHT_TO = 2;
    public static final int FREQUENT_CONTACT_COUNT_WEIGHT_BY_ME = 5;

    /**
     * The product is 2,592,000,000 ms, which is above Integer.MAX_VALUE, so the literal needs its
     * long suffix.
     */
    protected static final long FREQUENT_RECENT_LIMITATION = 2592000000l; // 1000 * 60 * 60 * 24 * 30 = 30 days
    /**
     * Passed to DataSource as the message count for the recent-messages cursor, through
     * getFrequentContactLatestMessageCount.
     */
    protected static final int FREQUENT_CONTACT_LATEST_MESSAGE_COUNT = 50;
    /**
     * Default cap and per-contact minimum for frequent contacts; subclasses can override the
     * getters below to change them.
     */
    protected static final int FREQUENT_CONTACT_MAX_COUNT = 5;
    protected static final int FREQUENT_CONTACT_MIN_MESSAGE_PER_CONTACT = 5;

    protected DataSource mDataSource;

    /**
     * Set only by setAvatarConfigs; while it is false, loadContacts renders no avatars.
     */
    protected boolean createAvatarDiskCache = false;

    protected int avatarSize;
    protected int avatarFontSize;

    protected ArrayList<Member> contactList = new ArrayList<Member>();
    /**
     * Holds the top-ranked members keyed by email; as a HashMap it does not keep their rank order.
     */
    protected Map<String, Member> frequentContacts = new HashMap<String, Member>();
    /**
     * Group ids per member gathered from the recent-message cursor; a member listed here is stored
     * as a RecentContact instead of a plain Member.
     */
    protected Map<Member, ArrayList<Long>> groupListMap = new HashMap<Member, ArrayList<Long>>();

    private Context context;
    private String[] accounts;

    private static final Pattern EMAIL_REGULAR_EXPRESSION_PATTERN_PARTIAL_IGNORE_CASE = Pattern.compile(
            "[_a-zA-Z0-9-+]+(\\.[_a-zA-Z0-9-+]+)*@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*(\\.[a-zA-Z]{2,})");

    public LoadContactListAsyncTask(Context context, String[] accounts) {

        this.context = context;
        mDataSource = new DataSource(context);

        this.accounts = accounts;
    }

    protected int getFrequentContactMaxCount() {

        return FREQUENT_CONTACT_MAX_COUNT;
    }

    protected int getFrequentContactMinMessagePerContact() {

        return FREQUENT_CONTACT_MIN_MESSAGE_PER_CONTACT;
    }

    protected abstract boolean needToUpdateFrequentContacts();

    protected abstract boolean needToUpdateDeviceContacts();

    public int getFrequentContactLatestMessageCount() {

        return FREQUENT_CONTACT_LATEST_MESSAGE_COUNT;
    }

    /**
     * Must be called before execute: the size and font size feed createImageDiskCache, and only
     * the flag set here makes loadContacts write avatars.
     */
    protected void setAvatarConfigs(int size, int fontSize) {

        this.avatarSize = size;
        this.avatarFontSize = fontSize;
        createAvatarDiskCache = true;
    }

    @Override
    protected Void doInBackground(Void... arg0) {

        // Either pass is skipped entirely when its hook returns false, which leaves the
        // corresponding field empty as it was constructed.
        if (needToUpdateFrequentContacts()) {
            loadFrequentContacts();
        }

        if (needToUpdateDeviceContacts()) {
            loadContacts();
        }

        return null;
    }

    /**
     * A member qualifies when containIn(accounts) is false and its count reaches the minimum; with
     * a minimum of 5, a count of 5 passes and 4 fails.
     */
    private boolean isFrequentContact(Map.Entry<Member, Integer> mc, String[] accounts, int minCountPerContact) {

        boolean ret = false;

        if (!mc.getKey().containIn(accounts) &&
                mc.getValue() >= minCountPerContact) {

            ret = true;
        }
        return ret;
    }

    /**
     * Returns true at the first entry that passes isFrequentContact, and false for an empty map.
     */
    private boolean containsFrequentContacts(Map<Member, Integer> mms, String[] accounts, int minCountPerContact) {
        boolean ret = false;
        for (Map.Entry<Member, Integer> mc : mms.entrySet()) {

            if (isFrequentContact(mc, accounts, minCountPerContact)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    private void filterFrequentContacts(Map<Member, Integer> memberMap, Map<String, Member> contactMap, String[] accounts,
            int maxCount, int minCountPerContact, boolean countGroupWeight) {

        // The TreeMap orders members by descending count, looked up in memberMap. Because the
        // comparator never returns 0, members with equal counts are all kept rather than merged as
        // duplicate keys.
        Map<Member, Integer> sortedMap = new TreeMap<Member, Integer>(new FrequentContactComparator(
                memberMap));
        sortedMap.putAll(memberMap);

        // With a cap of 5, a minimum of 5 and counts 12, 9, 6 and 4, the first three are added and
        // 4 is rejected; a sixth qualifying member would stop the loop. A cap of 0 or less means
        // no limit.
        for (Map.Entry<Member, Integer> me : sortedMap.entrySet()) {
            if (maxCount > 0 && contactMap.size() >= maxCount) {
                break;
            }
            if (isFrequentContact(me, accounts, minCountPerContact)) {
                // Entries are keyed by email, so a second member with the same address overwrites
                // the first.
                if (groupListMap.containsKey(me.getKey())) {
                    contactMap.put(me.getKey().getEmail(), new RecentContact(me.getKey().getName(), me.getKey()
                            .getEmail(),
                            groupListMap.get(me.getKey()), me.getValue()));
                } else {
                    contactMap.put(me.getKey().getEmail(), me.getKey());
                }
            }
        }
    }

    private String getAvatarCacheKey(Member member, int size) {
        return SolnerioUtil.getAvatarCacheKey(member, size);
    }

    private void createImageDiskCache(Member member, String photoUri) {
        // An existing file at the cache path is kept as it is, so each path is rendered only once.
        String path = getAvatarCacheKey(member, avatarSize);

        File file = new File(path);
        if (file != null && file.exists()) {
            return;
        }
        try {
            if (context != null) {
                Bitmap image = SolnerioUtil.getContactAvatarBitmap(context, member, photoUri, avatarSize,
                        avatarFontSize, true);
                if (image != null) {
                    FileUtil.makeDirIfNotExist(path);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value 100 has no effect; the bytes are
                    // buffered in memory and then saved to the path.
                    image.compress(Bitmap.CompressFormat.PNG, 100, bos);
                    FileUtil.save(new ByteArrayInputStream(bos.toByteArray()), path);
                }
            }
        } catch (IOException e) {
            // Only IOException is caught here; any other exception from rendering reaches the
            // catch in loadContacts and ends the whole contact scan.
            LogUtil.printStackTrace(e);
        }
    }

    private void loadFrequentContacts() {
        try {
            long time = System.currentTimeMillis();

            time = time - FREQUENT_RECENT_LIMITATION;

            HashMap<Member, Integer> emailList = new HashMap<Member, Integer>();

            int count = 0;
            // Each cursor row is passed to DataSource, which fills emailList and groupListMap;
            // count only feeds the debug log.
            Cursor cursor = mDataSource.getLoadRecentMessagesCursor(accounts,
                    getFrequentContactLatestMessageCount());
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    count++;
                    mDataSource.loadRecentMembersFromCursor(accounts, cursor, emailList, groupListMap);
                }
                cursor.close();
                cursor = null;
            }
            DebugLogger.d("loadFrequentContacts!!! - count: " + count);

            // Ranking runs only after the cursor is fully read; an exception before this point
            // leaves frequentContacts empty, because the catch below only prints it.
            filterFrequentContacts(emailList, frequentContacts, accounts, getFrequentContactMaxCount(),
                    getFrequentContactMinMessagePerContact(), false);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadContacts() {

        try {
            List<String> keyList = new ArrayList<String>(frequentContacts.keySet());

            // The list is rebuilt on every run, and allEmails tracks lower-cased addresses to drop
            // duplicates.
            contactList.clear();
            HashSet<String> allEmails = new HashSet<String>();
            if (context != null) {
                ContentResolver cr = context.getContentResolver();
                // The order of this projection matters: index 1 is the display name, 3 the address
                // and 5 the photo thumbnail URI, all read by position below.
                String[] projection = new String[] { ContactsContract.CommonDataKinds.Email._ID,
                        ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Email.PHOTO_ID,
                        ContactsContract.CommonDataKinds.Email.DATA,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI,
                };

                // Names without "@" come first, then names that look like addresses, then rows are
                // sorted by name and finally by address case-insensitively. Since the first row
                // wins in deduplication, this order decides which duplicate survives.
                String order = "CASE WHEN "
                        + ContactsContract.Contacts.DISPLAY_NAME
                        + " NOT LIKE '%@%' THEN 1 ELSE 2 END, "
                        + ContactsContract.Contacts.DISPLAY_NAME
                        + ", "
                        + ContactsContract.CommonDataKinds.Email.DATA
                        + " COLLATE NOCASE";
                // Excludes rows whose address is empty.
                String filter = ContactsContract.CommonDataKinds.Email.DATA + " NOT LIKE ''";
                Cursor pCuror = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection,
                        filter, null, order);
                if (pCuror.moveToFirst()) {

                    // Cancellation is checked after each row, so a cancelled task stops between
                    // contacts and still closes the cursor.
                    do {
                        String contactName = pCuror.getString(1);
                        String emailAddress = pCuror.getString(3);
                        Matcher mc = EMAIL_REGULAR_EXPRESSION_PATTERN_PARTIAL_IGNORE_CASE.matcher(emailAddress);
                        if (mc.find()) {
                            String group = mc.group();
                            if (allEmails.add(group.toLowerCase())) {

                                Member member = new Member(contactName, group);

                                contactList.add(member);
                                String photoUri = pCuror.getString(5);
                                // Avatars are rendered inline on this background thread for each
                                // new contact, so enabling the cache lengthens the scan.
                                if (createAvatarDiskCache) {
                                    createImageDiskCache(member, photoUri);
                                }
                            }
                        }
                    } while (!isCancelled() && pCuror.moveToNext());
                }
                pCuror.close();
                pCuror = null;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Sorts by descending count from the given map and breaks ties with -1, never 0. A member
     * missing from the map makes the unboxing throw NullPointerException.
     */
    public class FrequentContactComparator implements Comparator<Member> {
        Map<Member, Integer> map;

        public FrequentContactComparator(Map<Member, Integer> map) {
            this.map = map;
        }

        @Override
        public int compare(Member longA, Member longB) {
            return (map.get(longA) >= map.get(longB) ? -1 : 1);
        }
    }

}
