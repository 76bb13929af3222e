/*
 * Runs each list query through a shared Scheduler keyed by a task id string, so a matching stop or
 * hasBeenRequested call must rebuild the very same id. A subclass supplies the table, the web
 * collection and four conversions: JSON to model, cursor row to model, model to row, and delivery
 * to its listener. The db step reads paged rows with read; the ws step fetches through
 * KioskWebService, saves the answer with write and, on failure, falls back to the stored rows
 * while passing the error on.
 */
package com.ralvavan.dp.kioskkit.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvavan.dp.connection.KioskWebService;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.db.KioskKitDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * What the category and title services share: each query is a Scheduler job whose db step reads
 * the local store and whose ws step asks the web service on a background thread, writing what it
 * answers into the store.
 */
public abstract class KioskKitService<ListenerType, ModelType> {

    /**
     * Used as a count meaning no limit.
     */
    protected static final int ALL = Integer.MAX_VALUE;

    /**
     * Subclasses call stop and hasBeenRequested on it with task ids built exactly as the ones
     * passed to schedule.
     */
    protected final Scheduler<ListenerType, List<ModelType>> _scheduler = new Scheduler<>();
    private final KioskKitDatabase _database;
    private final KioskWebService _webService;
    private final String _table;
    private final String _collection;

    protected KioskKitService(Context context, String table, String collection) {
        _database = new KioskKitDatabase(context);
        _webService = new KioskWebService(context);
        _table = table;
        _collection = collection;
    }

    protected abstract ModelType fromJson(JSONObject object);

    protected abstract ModelType fromCursor(Cursor cursor);

    protected abstract ContentValues toValues(ModelType model);

    protected abstract void notifyListener(ListenerType listener, List<ModelType> results, int flags, ConnectionError error);

    public void invalidateRequestCache() {
        _scheduler.clearRequestsCache();
    }

    public void invalidateQueriesCache() {
        _scheduler.clearQueriesCache();
    }

    /**
     * A request that is not forced is answered from the store once its id has been requested.
     */
    protected int requestFlags(String taskId, boolean force) {
        // E.g. force false on an id already requested gives 1, a store answer; a forced call or a
        // first call gives 2.
        return !force && _scheduler.hasBeenRequested(taskId) ? 1 : 2;
    }

    protected static String idsTaskId(List<String> ids) {
        // Uses List.toString, so [a, b] becomes "ids:[a, b]" and the same ids in another order
        // make a different task.
        return "ids:" + ids;
    }

    protected static String searchTaskId(String searchTerm, Map<String, Object> allParams) {
        // Copying into a TreeMap sorts the keys, so {b=1, a=2} and {a=2, b=1} both give
        // "search:x:{a=2, b=1}"; a null key makes the copy throw.
        return "search:" + searchTerm + ":" + new TreeMap<>(allParams);
    }

    protected void scheduleIds(int flags, List<String> ids, ListenerType listener) {
        // One placeholder per id, e.g. three ids give "id IN (?,?,?)"; the ids go only into the
        // bound arguments.
        String where = "id IN (" + String.join(",", Collections.nCopies(ids.size(), "?")) + ")";
        schedule(idsTaskId(ids), flags, where, ids.toArray(new String[0]), 0, ALL, params("id", ids), listener);
    }

    protected void scheduleSearch(int flags, String searchTerm, Map<String, Object> allParams, ListenerType listener) {
        Map<String, Object> params = params("search", searchTerm);
        // allParams is added after search, so a search key in allParams replaces the term's value
        // while keeping the first position.
        params.putAll(allParams);
        // The term is wrapped for a substring match, e.g. "ab" becomes "%ab%"; a % or _ inside the
        // term also acts as a wildcard.
        schedule(searchTaskId(searchTerm, allParams), flags, "name LIKE ?", new String[]{"%" + searchTerm + "%"}, 0, ALL, params, listener);
    }

    /**
     * The db step reads the rows matching where, ordered by name and paged; a null where is a
     * query the store can't answer, whose db step finds nothing. The ws step sends params.
     */
    protected void schedule(String taskId, int flags, final String where, final String[] whereArgs,
                            final int start, final int count, final Map<String, Object> params,
                            ListenerType listener) {
        _scheduler.schedule(taskId, flags, _scheduler.new Job(taskId, flags) {
            @Override
            public void notifyCB(ListenerType cb, List<ModelType> results, int remainingFlags, ConnectionError error) {
                notifyListener(cb, results, remainingFlags, error);
            }

            @Override
            public void runDB(int remainingFlags) {
                cacheAndNotify(read(where, whereArgs, start, count), remainingFlags, ConnectionError.NO_ERROR);
            }

            @Override
            public void runWS(final int remainingFlags) {
                // Each ws step starts its own thread, so network and database work stay off the
                // caller's thread and several jobs can run at once.
                new Thread(() -> {
                    try {
                        List<ModelType> results = fetch(_collection, params, KioskKitService.this::fromJson);
                        // The answer is saved before it is delivered, so a later db step for the
                        // same query can find these rows.
                        write(results);
                        cacheAndNotify(results, remainingFlags, ConnectionError.NO_ERROR);
                    } catch (KioskWebService.WebServiceException e) {
                        // On failure the listener still gets the stored rows for the same query,
                        // paired with the error instead of NO_ERROR.
                        cacheAndNotify(read(where, whereArgs, start, count), remainingFlags, e.error);
                    }
                }).start();
            }
        }, listener);
    }

    protected <T> List<T> fetch(String collection, Map<String, Object> params, Function<JSONObject, T> parser)
            throws KioskWebService.WebServiceException {
        JSONArray array = _webService.get(collection, params);
        List<T> results = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            results.add(parser.apply(array.optJSONObject(i)));
        return results;
    }

    private List<ModelType> read(String where, String[] whereArgs, int start, int count) {
        List<ModelType> results = new ArrayList<>();
        if (where == null)
            return results;
        String[] args = new String[whereArgs.length + 2];
        System.arraycopy(whereArgs, 0, args, 0, whereArgs.length);
        // Count goes before start to match LIMIT ? OFFSET ?; e.g. whereArgs [x], start 20, count
        // 10 give [x, 10, 20].
        args[whereArgs.length] = String.valueOf(count);
        args[whereArgs.length + 1] = String.valueOf(start);
        try (Cursor cursor = _database.getReadableDatabase().rawQuery(
                "SELECT * FROM " + _table + " WHERE " + where + " ORDER BY name LIMIT ? OFFSET ?", args)) {
            while (cursor.moveToNext())
                results.add(fromCursor(cursor));
        }
        return results;
    }

    private void write(List<ModelType> results) {
        SQLiteDatabase db = _database.getWritableDatabase();
        // One transaction for the whole list: if an exception escapes, setTransactionSuccessful is
        // skipped and endTransaction rolls back every row; CONFLICT_REPLACE lets a row with a
        // known id replace the stored one.
        db.beginTransaction();
        try {
            for (ModelType model : results)
                db.insertWithOnConflict(_table, null, toValues(model), SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * A parameter map in the order given: key, value, key, value...
     */
    protected static Map<String, Object> params(Object... keysAndValues) {
        Map<String, Object> params = new LinkedHashMap<>();
        // Needs an even number of arguments with String keys; e.g. params("a", 1, "b", 2) gives
        // {a=1, b=2}, and a repeated key keeps its first position with the last value.
        for (int i = 0; i < keysAndValues.length; i += 2)
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return params;
    }
}
