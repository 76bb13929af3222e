package com.ralvavan.dp.kioskkit.service;

import android.support.annotation.NonNull;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.utils.cache.CacheRequestTimer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs at most one db step and one ws step at a time per task id, whatever the number of callers.
 * Callers that arrive while a step runs only join its callback list. Results are cached per task
 * id, and a request timer marks the id fresh once a ws step has completed.
 */
public class Scheduler<CallbackType, CacheType extends Collection> {
    private Map<String, CacheType> _cache = new ConcurrentHashMap<>();
    private final CacheRequestTimer<String> _requestTimers = new CacheRequestTimer<>();
    private final List<String> _dbRunning = new ArrayList<>();
    private final List<String> _wsRunning = new ArrayList<>();

    private Map<String, CopyOnWriteArrayList<CallbackType>> _dbCallbacks = new HashMap<>();
    private Map<String, CopyOnWriteArrayList<CallbackType>> _wsCallbacks = new HashMap<>();

    /* Schedule a new request.
     * Request db step or ws step depending on the given flags (bit 1: db, bit 2: ws).
     * When a cached result exists the db step is answered from it; if that result
     * is outdated and the 0x800 flag is given, the callback is not called for that step.
     * The given callback will be called during or at the end of the request. */
    public void schedule(@NonNull String taskID,
                         int flags,
                         @NonNull Scheduler<CallbackType, CacheType>.Job request,
                         CallbackType cb) {

        boolean shouldRequestDB = (flags & 1) > 0;
        boolean shouldRequestWS = (flags & 2) > 0;

        if (shouldRequestDB) {
            // The callback receives the db bit plus 0x10000 when a ws step was requested in the
            // same call. For example, flags 3 gives 0x10001 and flags 1 gives 1.
            int adjustedFlags = 1 | (shouldRequestWS ? 0x10000 : 0);
            CacheType cache = _cache.get(taskID);

            if (cache != null) {
                // Cache hit !
                if (_requestTimers.isUpToDate(taskID)){
                    request.notifyCB(cb, cache, adjustedFlags, ConnectionError.NO_ERROR);
                }else {
                    // When the cache is stale it is still served, and the db step is not run
                    // again. Removing the timer makes hasBeenRequested return false until a ws
                    // step completes once more.
                    _requestTimers.remove(taskID);
                    if ((flags & 0x800) == 0) {
                        request.notifyCB(cb, cache, adjustedFlags, ConnectionError.NO_ERROR);
                    }
                }
            } else {
                boolean run;
                // runDB is called while this lock is held. Java locks are reentrant, so a job that
                // calls cacheAndNotify on the same thread does not deadlock. A second caller for a
                // running id only adds its callback and is notified when the running step
                // finishes.
                synchronized (_dbRunning) {
                    // Only a step that runs or is running notifies the callbacks it holds.
                    addCallback(_dbCallbacks, taskID, cb);
                    run = !_dbRunning.contains(taskID);
                    if (run) {
                        // Mark this task id as running
                        _dbRunning.add(taskID);
                        request.runDB(adjustedFlags);
                    }
                }
            }
        }

        if (shouldRequestWS) {
            boolean run;
            synchronized (_wsRunning) {
                addCallback(_wsCallbacks, taskID, cb);
                run = !_wsRunning.contains(taskID);
                if (run) {
                    _wsRunning.add(taskID);
                    // The ws step gets only bit 2, never the 0x10000 marker.
                    request.runWS(2);
                }
            }
        }
    }

    /**
     * True only after a ws step for this id has completed, and only while the timer still reports
     * it up to date. Db-only results never make this true.
     */
    public boolean hasBeenRequested(String taskId) {
        return _requestTimers.isUpToDate(taskId);
    }

    /**
     * Drops every callback for the id, not only one caller's. A job that is still running will
     * still cache its result when it finishes, but it finds no listeners to notify.
     */
    public void stop(String taskId) {
        synchronized (_dbRunning){
            _dbCallbacks.remove(taskId);
            _dbRunning.remove(taskId);
        }
        synchronized (_wsRunning){
            _wsCallbacks.remove(taskId);
            _wsRunning.remove(taskId);
        }
    }

    /**
     * A callback already in the list is not added again, so scheduling twice with the same
     * callback notifies it once per step.
     */
    private void addCallback(Map<String, CopyOnWriteArrayList<CallbackType>> store,
                             String taskID,
                             CallbackType cb) {
        CopyOnWriteArrayList<CallbackType> listeners = store.get(taskID);
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<>();
            store.put(taskID, listeners);
        }
        if (!listeners.contains(cb)) {
            listeners.add(cb);
        }
    }

    /**
     * Both clear methods empty the same result map, and neither resets the request timers. After a
     * clear, hasBeenRequested can still be true while the next db step finds no cache.
     */
    public void clearQueriesCache() {
        _cache.clear();
    }

    public void clearRequestsCache() {
        _cache.clear();
    }

    public void clearCache() {
        clearQueriesCache();
        clearRequestsCache();
    }

    /**
     * An inner class, so each Job writes into the cache and callback lists of the Scheduler that
     * created it. _originalFlags keeps the caller's flags for the 0x100 check.
     */
    public abstract class Job {
        String _taskID;
        int _originalFlags;

        public Job(String taskID, int originalFlags) {
            _taskID = taskID;
            _originalFlags = originalFlags;
        }

        public abstract void notifyCB(final CallbackType cb,
                                      final CacheType results,
                                      int remainingFlags,
                                      @NonNull ConnectionError error);

        public abstract void runDB(int remainingFlags);
        public abstract void runWS(int remainingFlags);

        /**
         * results must not be null, since its size is read. One call may carry both bit 1 and bit
         * 2 and then completes both steps. An empty db result skipped because of 0x100 is not
         * cached, and its step ends with its callbacks unnotified.
         */
        public final void cacheAndNotify(CacheType results,
                                         int flags,
                                         @NonNull ConnectionError error) {

            // Results are cached before any callback runs, so a callback that schedules the same
            // id again gets a cache hit instead of a new run.
            if ((flags & 1) == 0 || results.size() > 0 || (_originalFlags & 0x100) == 0) {
                _cache.put(_taskID, results);
            } else {
                synchronized (_dbRunning) {
                    _dbRunning.remove(_taskID);
                    _dbCallbacks.remove(_taskID);
                }
            }

            // Empty db results are only notified when 0x100 was not in the original flags
            if ((flags & 1) > 0 && ((results.size() > 0) ||
                        (results.isEmpty() && (_originalFlags & 0x100) == 0))) {
                synchronized (_dbRunning) {
                    CopyOnWriteArrayList<CallbackType> listeners = _dbCallbacks.get(_taskID);
                    if (listeners != null) {
                        for (CallbackType cb : listeners) {
                            notifyCB(cb, results, flags, error);
                        }
                    }
                    _dbRunning.remove(_taskID);
                    _dbCallbacks.remove(_taskID);
                }
            }
            if ((flags & 2) > 0) {
                synchronized (_wsRunning) {
                    // The step ends before its listeners are told, so one that schedules this id
                    // again starts a new step.
                    CopyOnWriteArrayList<CallbackType> listeners = _wsCallbacks.remove(_taskID);
                    _wsRunning.remove(_taskID);
                    if (listeners != null) {
                        for (CallbackType cb : listeners) {
                            notifyCB(cb, results, flags, error);
                        }
                    }
                    // The id becomes fresh only when a ws step completes, never when a db step
                    // does.
                    _requestTimers.add(_taskID);
                }
            }
        }
    }
}
