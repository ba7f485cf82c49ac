/*
 * Stand-in for the TimedCache utility (no registry serves it), written from its one caller
 * (FolderSelector): a map whose entries expire after the lifetime given to put, in seconds. get
 * returns null for a missing or expired key. The constructor's number is read as the most entries
 * kept; the least recently used one is dropped beyond that.
 */
package com.timed.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class TimedCache<K, V> {

    private final LinkedHashMap<K, Entry<V>> entries;

    public TimedCache(final int maxEntries) {
        entries = new LinkedHashMap<K, Entry<V>>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, Entry<V>> eldest) {
                return size() > maxEntries;
            }
        };
    }

    public V get(K key) {
        Entry<V> entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (System.currentTimeMillis() >= entry.expiresAt) {
            entries.remove(key);
            return null;
        }
        return entry.value;
    }

    public void put(K key, V value, int lifetimeSeconds) {
        entries.put(key, new Entry<V>(value, System.currentTimeMillis() + lifetimeSeconds * 1000L));
    }

    private static class Entry<V> {
        final V value;
        final long expiresAt;

        Entry(V value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }
}
