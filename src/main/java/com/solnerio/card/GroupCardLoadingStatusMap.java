/*
 * Keeps a count of newly loaded items per group id, shared through one lazily created instance.
 * addCount raises a group's count, getItemCount reads one group and getTotalCount adds up all of
 * them. enableAll marks each entry with a removal flag, and clear drops every entry.
 */
package com.solnerio.card;

import android.support.v4.util.LongSparseArray;

/**
 * Singleton
 */
public class GroupCardLoadingStatusMap {
    /**
     * Keyed by group id; each entry also carries that id and the flags enableRemoval and seen.
     */
    private LongSparseArray<GroupHeaderNewlyLoadedStatus> newlyLoadedStatusMap = new LongSparseArray<>();
    private static GroupCardLoadingStatusMap map;

    /**
     * The instance is created on the first call and then reused for the life of the process.
     */
    public static GroupCardLoadingStatusMap getInstance() {
        if (map == null) {
            map = new GroupCardLoadingStatusMap();
        }
        return map;
    }

    /**
     * Entries that are null count as zero, so the sum covers only stored statuses.
     */
    public int getTotalCount() {
        int totalCount = 0;
        for (int i = 0; i < newlyLoadedStatusMap.size(); i++) {
            long key = newlyLoadedStatusMap.keyAt(i);
            totalCount += newlyLoadedStatusMap.get(key) == null ? 0 : newlyLoadedStatusMap.get(key).getNewlyLoadedCount();
        }
        return totalCount;

    }

    /**
     * A group not seen before gets an entry starting at 0 before the increment, so two calls for a
     * new id leave its count at 2.
     */
    public void addCount(long groupId) {
        if (newlyLoadedStatusMap.get(groupId) == null) {
            newlyLoadedStatusMap.put(groupId, new GroupHeaderNewlyLoadedStatus(groupId, 0));
        }
        newlyLoadedStatusMap.get(groupId).setNewlyLoadedCount(newlyLoadedStatusMap.get(groupId).getNewlyLoadedCount() + 1);
    }

    /**
     * An unknown group id gives 0 rather than null.
     */
    public int getItemCount(long groupId) {
        return newlyLoadedStatusMap.get(groupId) == null ? 0 : newlyLoadedStatusMap.get(groupId).getNewlyLoadedCount();
    }

    public void notifyStatusSeen(long groupId) {
    }

    public void clear() {
        newlyLoadedStatusMap.clear();
    }

    /**
     * Only the enableRemoval flag changes; counts stay as they are.
     */
    public void enableAll() {
        for (int i = 0; i < newlyLoadedStatusMap.size(); i++) {
            long key = newlyLoadedStatusMap.keyAt(i);
            if (newlyLoadedStatusMap.get(key) == null) {
                continue;
            } else {
                newlyLoadedStatusMap.get(key).setEnableRemoval(true);
            }
        }
    }

    public static class GroupHeaderNewlyLoadedStatus {
        private long groupId;
        private int newlyLoadedCount;
        private boolean enableRemoval;
        private boolean seen;

        public GroupHeaderNewlyLoadedStatus(long groupId, int newlyLoadedCount) {
            this.groupId = groupId;
            this.newlyLoadedCount = newlyLoadedCount;
            this.enableRemoval = false;
            this.seen = false;
        }

        public long getGroupId() {
            return groupId;
        }

        public void setGroupId(long groupId) {
            this.groupId = groupId;
        }

        public int getNewlyLoadedCount() {
            return newlyLoadedCount;
        }

        public void setNewlyLoadedCount(int newlyLoadedCount) {
            this.newlyLoadedCount = newlyLoadedCount;
        }

        public boolean isEnableRemoval() {
            return enableRemoval;
        }

        public void setEnableRemoval(boolean enableRemoval) {
            this.enableRemoval = enableRemoval;
        }

        public boolean isSeen() {
            return seen;
        }

        public void setSeen(boolean seen) {
            this.seen = seen;
        }
    }
}
