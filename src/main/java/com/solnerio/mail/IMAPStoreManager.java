/*
 * Pools IMAP connections: one shared Store guarded by mStoreLock, and for each folder full name a
 * queue of open read-only Folders that callers take with getFolder and hand back with
 * recycleFolder. A taken folder leaves the queue, so only one caller holds it; recycling appends
 * it and trims the queue by closing the oldest. getStore returns the cached Store only while it is
 * connected, and recycleStore adopts or closes a returned Store. Two sets record monitored stores
 * and folders for the dump methods.
 */
package com.solnerio.mail;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Store;
import com.solnerio.util.LogUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

public class IMAPStoreManager {
    private static final String TAG = "IMAPStoreManager";

    /**
     * Each folder queue is cut back to this many entries, so at most one idle folder per name
     * stays open.
     */
    private static final int LIST_SIZE_LIMIT = 1;

    /**
     * Guards mStore; getStore and recycleStore read and replace it only while holding this lock.
     */
    private final Object mStoreLock = new Object();
    private final HashSet<Folder> mActiveFolderRefs = new HashSet<Folder>();
    private final HashSet<Store> mActiveStore = new HashSet<Store>();

    private Store mStore;

    /**
     * Maps a folder full name to its queue; the map is locked for lookups and each queue is locked
     * for add and poll.
     */
    private FolderMap mReadOnlyFolderMap = new FolderMap();

    private static final boolean DEBUG_POOL = false;

    public void reset() {
        try {
            // Queues are trimmed to the limit, not emptied, so one pooled folder per name stays
            // open after reset.
            synchronized (mReadOnlyFolderMap) {
                Iterator<String> folderNames = mReadOnlyFolderMap.keySet().iterator();
                for (; folderNames.hasNext(); ) {
                    FolderList list = mReadOnlyFolderMap.get(folderNames.next());
                    cleanUpList(list);
                }
            }
            // The store is closed but mStore keeps the reference; a later getStore finds it
            // disconnected and clears it.
            Store store = getStore();
            if (store != null) {
                stopMonitorStore(store);
                store.close();
            }
        } catch (MessagingException e) {
            e.printStackTrace();
        }
    }

    public Store getStore() {
        synchronized (mStoreLock) {
            return getSingleStore();
        }
    }

    private Store getSingleStore() {
        // A disconnected store is unmonitored, closed and dropped; if isConnected or close throws,
        // it is dropped without another close. Null means no usable store is cached.
        if (mStore != null) {
            try {
                if (!mStore.isConnected()) {
                    stopMonitorStore(mStore);
                    mStore.close();
                    mStore = null;
                }
            } catch (Exception e) {
                stopMonitorStore(mStore);
                mStore = null;
            }
        }
        return mStore;
    }

    public void recycleStore(Store store, boolean connected) {
        boolean toClose = false;
        if (store != null) {
            LogUtil.d(TAG, "recycleStore " + store.hashCode() + " mStore:" + (mStore == null ? "null" : mStore.hashCode()));
            synchronized (mStoreLock) {
                // The first store handed back becomes the shared one, and a different store
                // arriving while one is cached is closed. A store reported disconnected is closed
                // even if it was just adopted, and the next getStore clears it.
                if (mStore == null) {
                    mStore = store;
                } else if (mStore != store) {
                    toClose = true;
                }
                toClose = toClose || !connected;
            }
            // Closing happens outside the lock, so close does not hold up getStore.
            if (toClose) {
                stopMonitorStore(store);
                try {
                    store.close();
                } catch (Exception ignored) {
                }
            }
            LogUtil.d(TAG, "end recycleStore mStore:" + (mStore == null ? "null" : mStore.hashCode()));
        }

    }

    private void cleanUpList(final FolderList list) {

        // poll takes the head, the oldest entry, because recycleFolder appends at the tail; e.g.
        // queue [A] plus recycled B becomes [A, B], size 2, so A is closed and [B] remains.
        while (list.size() > LIST_SIZE_LIMIT) {
            Folder folder;
            synchronized (list) {
                folder = list.poll();
            }
            if (folder != null) {
                LogUtil.d(TAG, "discard folder form pool: " + folder.hashCode() + " " + folder);
                try {
                    stopMonitorFolder(folder);
                    folder.close(true);
                } catch (Exception e) {
                    LogUtil.printStackTrace(e);
                }
            }
        }
    }

    public Folder getFolder(int folderMode, String folderName) {
        // Only read-only folders are pooled; read-write requests always get null.
        if (folderMode == Folder.READ_WRITE) {
            return null;
        }
        final FolderList list = getFolderList(mReadOnlyFolderMap, folderName);
        LogUtil.d(TAG, "- getFolder " + folderName + " list.size() " + list.size());
        // Entries are taken until an open one turns up; closed ones are unmonitored and closed,
        // and one that throws is dropped. The returned folder is out of the queue, and null means
        // none was usable.
        while (!list.isEmpty()) {
            Folder folder;
            synchronized (list) {
                folder = list.poll();
            }
            if (folder == null) break;
            try {
                if (!folder.isOpen()) {
                    stopMonitorFolder(folder);
                    folder.close(true);
                    continue;
                }
                return folder;
            } catch (Exception ignored) {

            }
        }
        return null;
    }


    public void recycleFolder(Folder folder) {
        // Folders in any other mode are neither queued nor closed here.
        if (folder != null && folder.getMode() == Folder.READ_ONLY) {
            final FolderList list = getFolderList(mReadOnlyFolderMap, folder.getFullName());
            synchronized (list) {
                list.add(folder);
            }
            cleanUpList(list);
        }
    }


    private static class FolderMap extends HashMap<String, FolderList> {
    }

    private static class FolderList extends LinkedList<Folder> {
    }

    /**
     * Creates and stores an empty queue on first use of a name, under the map lock, so two callers
     * get the same queue.
     */
    private FolderList getFolderList(FolderMap map, String folderName) {
        synchronized (map) {
            FolderList list = map.get(folderName);
            if (list == null) {
                list = new FolderList();
                map.put(folderName, list);
            }
            return list;
        }
    }

    public void monitorFolder(Folder folder) {
        if (folder != null) {
            synchronized (mActiveFolderRefs) {
                mActiveFolderRefs.add(folder);
            }
        }
    }

    public void stopMonitorFolder(Folder folder) {
        if (folder != null) {
            synchronized (mActiveFolderRefs) {
                mActiveFolderRefs.remove(folder);
            }
        }
    }

    public void monitorStore(Store store) {
        if (store != null) {
            synchronized (mActiveStore) {
                mActiveStore.add(store);
            }
        }
    }

    private void stopMonitorStore(Store store) {
        if (store != null) {
            synchronized (mActiveStore) {
                mActiveStore.remove(store);
            }
        }
    }

    public String dumpMonitorInfo() {
        return "monitored s:" + mActiveStore.size() + " f:" + mActiveFolderRefs.size();
    }

    public String dump() {
        StringBuilder builder = new StringBuilder();
        HashSet<Folder> temp;
        synchronized (mActiveFolderRefs) {
            // Copies the set under its lock so building the text does not hold the lock.
            temp = new HashSet<Folder>(mActiveFolderRefs);
        }
        if (temp.size() > 0) {
            builder.append("Active folders:\n");
            for (Iterator<Folder> i = temp.iterator(); i.hasNext(); ) {
                Folder folder = i.next();
                builder.append("- " + folder.hashCode()).append(' ').append(folder.toString()).append("\n");
            }
        }
        return builder.toString();
    }

}
