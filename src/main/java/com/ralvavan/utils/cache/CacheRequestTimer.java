/*
 * Keeps a map from each key to an expiry time in milliseconds. add stores the current time plus a
 * time to live, isUpToDate compares the current time with that stored expiry, and remove forgets
 * the key. Every method is synchronized on the instance, so callers on several threads share one
 * consistent map.
 */
package com.ralvavan.utils.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Remembers when each key was added: a key is up to date while less than its time to live has
 * passed since then.
 */
public class CacheRequestTimer<K> {

    /**
     * Five minutes, in milliseconds.
     */
    public static final long DEFAULT_TIME_TO_LIVE = 5 * 60 * 1000;

    private final Map<K, Long> _expiries = new HashMap<>();

    public synchronized void add(K key) {
        add(key, DEFAULT_TIME_TO_LIVE);
    }

    public synchronized void add(K key, long timeToLiveMillis) {
        // Adding a key again replaces its expiry, which restarts its time to live. Expired entries
        // stay in the map until remove is called.
        _expiries.put(key, System.currentTimeMillis() + timeToLiveMillis);
    }

    public synchronized void remove(K key) {
        _expiries.remove(key);
    }

    public synchronized boolean isUpToDate(K key) {
        Long expiry = _expiries.get(key);
        // A key that is unknown or has been removed is never up to date. For example, a key added
        // at 1000 with a ttl of 500 is up to date at 1499 and stale from 1500 on.
        return expiry != null && System.currentTimeMillis() < expiry;
    }
}
