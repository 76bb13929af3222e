/*
 * Maps titles between JSON, the title table and TitleServiceListener, and adds two features beside
 * the Scheduler queries of KioskKitService. Favourites are booleans in private SharedPreferences
 * keyed by title id. The retrieve calls skip the Scheduler and the store: each starts a thread
 * that either hands back a list kept in _retrieved while its timer entry is up to date, or fetches
 * from the web service and keeps the answer for ttl seconds. get methods schedule with flags 1,
 * request methods with 2 or with what requestFlags gives.
 */
package com.ralvavan.dp.kioskkit.service.title;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.KioskWebService;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackByIDs;
import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackLimited;
import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackSearch;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.service.KioskKitService;
import com.ralvavan.dp.kioskkit.service.title.interfaces.TitleServiceInterface;
import com.ralvavan.dp.kioskkit.service.title.listener.TitleServiceListener;
import com.ralvavan.utils.cache.CacheRequestTimer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Titles from the local store (get) and the web service (request), favourites in the service's
 * SharedPreferences, and the deprecated retrieve calls, answered by the web service alone.
 */
public class TitleServiceImpl extends KioskKitService<TitleServiceListener, Title> implements TitleServiceInterface {

    /**
     * Name of the SharedPreferences file; each key is a title id and each value says whether that
     * title is a favourite.
     */
    private static final String FAVORITES = "kioskkit_favorites";
    /**
     * Pattern for issue dates read from JSON and for the since parameter sent.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private final SharedPreferences _favorites;
    /**
     * Lists fetched by retrieve, keyed by collection plus parameters; a ConcurrentHashMap because
     * each retrieve runs on its own thread.
     */
    private final Map<String, List<?>> _retrieved = new ConcurrentHashMap<>();
    /**
     * Expiry per retrieve key; an entry is added only after a successful fetch.
     */
    private final CacheRequestTimer<String> _retrieveTimers = new CacheRequestTimer<>();

    public TitleServiceImpl(Context context) {
        super(context, "title", "titles");
        _favorites = context.getSharedPreferences(FAVORITES, Context.MODE_PRIVATE);
    }

    private static String allTitlesTaskId(boolean onlyFree, int start, int count) {
        // onlyFree, start and count all form the id, e.g. the defaults give
        // "all:false:0:2147483647".
        return "all:" + onlyFree + ":" + start + ":" + count;
    }

    private static String categoryTaskId(String categoryId, int start) {
        // Only categoryId and start form the id; allParams and count are left out, so calls
        // differing only in those share a task.
        return "category:" + categoryId + ":" + start;
    }

    @Override
    protected Title fromJson(JSONObject object) {
        // optString with a null default keeps bundleId null when absent; optBoolean gives false
        // for a missing free or purchased.
        return new Title(object.optString("id"), object.optString("name"), object.optString("categoryId"),
                object.optString("bundleId", null), object.optBoolean("free"), object.optBoolean("purchased"));
    }

    @Override
    protected Title fromCursor(Cursor cursor) {
        // The table has no bundle or purchased column, so those come back as null and false; free
        // is true only for a stored 1.
        return new Title(cursor.getString(cursor.getColumnIndexOrThrow("id")),
                cursor.getString(cursor.getColumnIndexOrThrow("name")),
                cursor.getString(cursor.getColumnIndexOrThrow("category_id")),
                null, cursor.getInt(cursor.getColumnIndexOrThrow("free")) == 1, false);
    }

    @Override
    protected ContentValues toValues(Title title) {
        ContentValues values = new ContentValues();
        values.put("id", title.getId());
        values.put("name", title.getName());
        values.put("category_id", title.getCategoryId());
        // Only these four columns are saved; bundle id and purchased state are dropped here.
        values.put("free", title.isFree() ? 1 : 0);
        return values;
    }

    @Override
    protected void notifyListener(TitleServiceListener listener, List<Title> results, int flags, ConnectionError error) {
        listener.onTitlesReceived(results, flags, error);
    }

    private static Issue issueFromJson(JSONObject object) {
        Date date;
        try {
            // A new SimpleDateFormat per call, as that class is not thread-safe and this runs on
            // retrieve's threads; a missing date gives empty text, which fails to parse and leaves
            // date null.
            date = new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(object.optString("date"));
        } catch (ParseException e) {
            date = null;
        }
        List<String> sources = new ArrayList<>();
        JSONArray array = object.optJSONArray("sources");
        // A missing or non-array sources value leaves the list empty; the null check sits in the
        // loop condition.
        for (int i = 0; array != null && i < array.length(); i++)
            sources.add(array.optString(i));
        return new Issue(object.optString("id"), object.optString("titleId"), object.optString("name"), date, sources);
    }

    private void scheduleAllTitles(int flags, boolean onlyFree, int start, int count, TitleServiceListener listener) {
        // start and count go to the web service; free is sent only when onlyFree is set, so an
        // unfiltered call omits it.
        Map<String, Object> params = params("start", start, "count", count);
        if (onlyFree)
            params.put("free", true);
        // free >= 1 keeps only free titles; free >= 0 matches both stored values, 0 and 1, so it
        // keeps all.
        schedule(allTitlesTaskId(onlyFree, start, count), flags, "free >= ?", new String[]{onlyFree ? "1" : "0"},
                start, count, params, listener);
    }

    @Override
    public void getAllTitles(TitleServiceListener titleServiceListener) {
        // Defaults: all titles, start 0, count ALL.
        getAllTitles(false, 0L, (long) ALL, titleServiceListener);
    }

    @Override
    public void getAllTitles(boolean onlyFree, Long start, Long count, TitleServiceListener titleServiceListener) {
        // Long arguments are narrowed with intValue; a value outside int range wraps, and a null
        // argument throws on unboxing.
        scheduleAllTitles(1, onlyFree, start.intValue(), count.intValue(), titleServiceListener);
    }

    @Override
    public void stopGetAllTitles(TitleServiceListener titleServiceListener) {
        // Rebuilds the id of the default getAllTitles call, so it stops only that one.
        stopGetAllTitles(false, 0, ALL, titleServiceListener);
    }

    @Override
    public void stopGetAllTitles(boolean onlyFree, int start, int count, TitleServiceListener titleServiceListener) {
        _scheduler.stop(allTitlesTaskId(onlyFree, start, count));
    }

    @Override
    public void requestAllTitles(TitleServiceListener titleServiceListener) {
        // The default request is forced, so it always reaches the web service.
        requestAllTitles(false, 0, ALL, true, titleServiceListener);
    }

    @Override
    public void requestAllTitles(boolean onlyFree, int start, int count, boolean forceRequest, TitleServiceListener titleServiceListener) {
        // E.g. a second call with forceRequest false and the same arguments is answered from the
        // store with flags 1.
        scheduleAllTitles(requestFlags(allTitlesTaskId(onlyFree, start, count), forceRequest), onlyFree, start, count, titleServiceListener);
    }

    @Override
    public void stopRequestAllTitles(TitleServiceListener titleServiceListener) {
        // forceRequest has no part in the id, so this stops any job for the default arguments.
        stopRequestAllTitles(false, 0, ALL, true, titleServiceListener);
    }

    @Override
    public void stopRequestAllTitles(boolean onlyFree, final int start, final int count, boolean forceRequest, TitleServiceListener titleServiceListener) {
        _scheduler.stop(allTitlesTaskId(onlyFree, start, count));
    }

    @Override
    public boolean hasAllTitleAlreadyBeenRequested() {
        return hasAllTitleAlreadyBeenRequested(false, 0, ALL, true);
    }

    @Override
    public boolean hasAllTitleAlreadyBeenRequested(boolean onlyFree, int start, int count, boolean forceRequest) {
        // forceRequest is ignored; only onlyFree, start and count select the id.
        return _scheduler.hasBeenRequested(allTitlesTaskId(onlyFree, start, count));
    }

    @Override
    public void getTitleWithId(@NonNull String titleId, TitleServiceListener titleServiceListener) {
        // Goes through the list form, so its task id is "ids:[id]".
        getTitleWithIds(Collections.singletonList(titleId), titleServiceListener);
    }

    @Override
    public void getTitleWithIds(@NonNull List<String> titleIds, TitleServiceListener titleServiceListener) {
        // Rows come back ordered by name, not in the order of titleIds.
        scheduleIds(1, titleIds, titleServiceListener);
    }

    @Override
    public void stopGetTitleWithId(@NonNull String titleId, TitleServiceListener titleServiceListener) {
        stopGetTitleWithIds(Collections.singletonList(titleId), titleServiceListener);
    }

    @Override
    public void stopGetTitleWithIds(@NonNull List<String> titleIds, TitleServiceListener titleServiceListener) {
        // The list must hold the same ids in the same order as the scheduled call, since idsTaskId
        // uses the list's text.
        _scheduler.stop(idsTaskId(titleIds));
    }

    @Override
    public void requestTitleWithId(String titleId, TitleServiceListener titleServiceListener) {
        requestTitleWithIds(Collections.singletonList(titleId), titleServiceListener);
    }

    @Override
    public void requestTitleWithIds(@NonNull List<String> titleIds, TitleServiceListener titleServiceListener) {
        // Always flags 2, with no requestFlags check, so repeated requests reach the web service.
        scheduleIds(2, titleIds, titleServiceListener);
    }

    @Override
    public void stopRequestTitleWithId(@NonNull String titleId, TitleServiceListener titleServiceListener) {
        stopRequestTitleWithIds(Collections.singletonList(titleId), titleServiceListener);
    }

    @Override
    public void stopRequestTitleWithIds(@NonNull List<String> titleIds, TitleServiceListener titleServiceListener) {
        // Shares its id with stopGetTitleWithIds, so it stops a get or a request for these ids.
        _scheduler.stop(idsTaskId(titleIds));
    }

    @Override
    public boolean hasTitleAlreadyBeenRequested(@NonNull String titleId) {
        return hasTitleIdsAlreadyBeenRequested(Collections.singletonList(titleId));
    }

    @Override
    public boolean hasTitleIdsAlreadyBeenRequested(@NonNull List<String> titleIds) {
        return _scheduler.hasBeenRequested(idsTaskId(titleIds));
    }

    @Override
    public boolean isFavorite(@NonNull String titleId) {
        // An id never set, or set to false, reads as false.
        return _favorites.getBoolean(titleId, false);
    }

    @Override
    public void setFavorite(@NonNull String titleId, boolean isFavorite) {
        // apply writes to disk in the background; isFavorite sees the new value at once through
        // the same preferences object.
        _favorites.edit().putBoolean(titleId, isFavorite).apply();
    }

    @Override
    public void invalidateCaches() {
        // Calls the Scheduler's clearCache, separate from the clearRequestsCache and
        // clearQueriesCache behind the inherited invalidate methods.
        _scheduler.clearCache();
    }

    @Override
    public void getTitlesWithSearchTerm(String searchTerm, Map<String, Object> allParams, TitleServiceListener titleServiceListener) {
        // Store: name contains the term; web: search term plus allParams, with the task id built
        // from the sorted allParams.
        scheduleSearch(1, searchTerm, allParams, titleServiceListener);
    }

    @Override
    public void requestTitlesWithSearchTerm(String searchTerm, Map<String, Object> allParams, TitleServiceListener titleServiceListener) {
        scheduleSearch(2, searchTerm, allParams, titleServiceListener);
    }

    @Override
    public void stopGetTitlesWithSearchTerm(String searchTerm, Map<String, Object> allParams, TitleServiceListener titleServiceListener) {
        _scheduler.stop(searchTaskId(searchTerm, allParams));
    }

    @Override
    public void stopRequestTitlesWithSearchTerm(String searchTerm, Map<String, Object> allParams, TitleServiceListener titleServiceListener) {
        _scheduler.stop(searchTaskId(searchTerm, allParams));
    }

    @Override
    public boolean hasTitlesWithSearchTerm(String searchTerm, Map<String, Object> allParams) {
        return _scheduler.hasBeenRequested(searchTaskId(searchTerm, allParams));
    }

    private void scheduleTitlesForCategory(int flags, String categoryId, Map<String, Object> allParams, int start, int count, TitleServiceListener listener) {
        // Query order: categoryId first, then allParams, then start and count, which overwrite any
        // start or count in allParams.
        Map<String, Object> params = params("categoryId", categoryId);
        params.putAll(allParams);
        params.put("start", start);
        params.put("count", count);
        // The store filters on category_id alone; filters in allParams reach only the web service.
        schedule(categoryTaskId(categoryId, start), flags, "category_id = ?", new String[]{categoryId}, start, count, params, listener);
    }

    /**
     * Without forceResult, an empty answer of the store is not notified (0x100).
     */
    @Override
    public void getTitlesForCategory(@NonNull String categoryId, Map<String, Object> allParams, int start, int count, boolean forceResult, TitleServiceListener titleServiceListener) {
        // Without forceResult the flags are 1 | 0x100 = 0x101, that is 257.
        scheduleTitlesForCategory(forceResult ? 1 : 1 | 0x100, categoryId, allParams, start, count, titleServiceListener);
    }

    @Override
    public void requestTitlesForCategory(String categoryId, Map<String, Object> allParams, int start, int count, boolean forceResult, TitleServiceListener titleServiceListener) {
        // forceResult serves as requestFlags' force: not forced and already requested gives 1,
        // otherwise 2; unlike the get, no 0x100 bit is added.
        scheduleTitlesForCategory(requestFlags(categoryTaskId(categoryId, start), forceResult), categoryId, allParams, start, count, titleServiceListener);
    }

    @Override
    public void stopRequestTitlesForCategory(@NonNull String categoryId, int start, TitleServiceListener titleServiceListener) {
        // Keyed by categoryId and start only, so it stops whichever count was scheduled at that
        // start.
        _scheduler.stop(categoryTaskId(categoryId, start));
    }

    @Override
    public void stopGetTitlesForCategory(@NonNull String categoryId, int start, TitleServiceListener titleServiceListener) {
        _scheduler.stop(categoryTaskId(categoryId, start));
    }

    @Override
    public boolean hasTitlesForCategoryAlreadyBeenRequested(@NonNull String categoryId, int bufferHash) {
        return _scheduler.hasBeenRequested(categoryTaskId(categoryId, bufferHash));
    }

    /**
     * Asks the web service on a background thread, unless the same call was answered less than
     * ttl seconds ago: then that answer is handed over again.
     */
    @SuppressWarnings("unchecked")
    private <T> void retrieve(String collection, Map<String, Object> params, int ttl, Function<JSONObject, T> parser, CallbackByIDs<T> callback) {
        // Key from the collection and the map's text, e.g. retrieveTitleByID("42") gives
        // "titles{id=42}"; the insertion-ordered map makes the same call give the same key.
        final String key = collection + params;
        new Thread(() -> {
            List<T> results;
            ConnectionError error = ConnectionError.NO_ERROR;
            if (_retrieveTimers.isUpToDate(key)) {
                // The cast holds because each collection is always parsed by the same method, and
                // every key starts with its collection.
                results = (List<T>) _retrieved.get(key);
            } else {
                try {
                    results = fetch(collection, params, parser);
                    // The list is stored before the timer entry is added, so a key is never marked
                    // fresh while its list is missing.
                    _retrieved.put(key, results);
                    // Multiplying by 1000L works in long, so a large ttl such as 3000000 gives
                    // 3000000000 instead of overflowing int.
                    _retrieveTimers.add(key, ttl * 1000L);
                } catch (KioskWebService.WebServiceException e) {
                    // A failed call caches nothing, so the next call with the same key asks the
                    // web service again; the callback gets an empty list and the error.
                    results = new ArrayList<>();
                    error = e.error;
                }
            }
            // The callback runs on this background thread, not on the caller's.
            callback.onResult(results, error);
        }).start();
    }

    @Override
    public void retrieveIssueAndSourcesForTitleID(@NonNull String titleId, int ttl, @NonNull CallbackByIDs<Issue> callback) {
        // Sends titleId to the issues collection; each element is parsed with issueFromJson.
        retrieve("issues", params("titleId", titleId), ttl, TitleServiceImpl::issueFromJson, callback);
    }

    @Override
    public void retrieveTitleByID(@NonNull String titleID, int ttl, @NonNull CallbackByIDs<Title> callback) {
        // Results come in a list even for one id, in the order the service answers.
        retrieve("titles", params("id", titleID), ttl, this::fromJson, callback);
    }

    @Override
    public void retrieveLatestIssuesForTitleID(@NonNull String bundleID, @Nullable Date since, int ttl, @NonNull CallbackByIDs<Issue> callback) {
        // The bundle id is sent under the titleId key.
        Map<String, Object> params = params("titleId", bundleID);
        if (since != null)
            params.put("since", new SimpleDateFormat(DATE_FORMAT, Locale.US).format(since));
        retrieve("issues", params, ttl, TitleServiceImpl::issueFromJson, callback);
    }

    @Override
    public void retrieveTitlesForBundleID(@NonNull String bundleID, int ttl, @NonNull CallbackByIDs<Title> callback) {
        retrieve("titles", params("bundleId", bundleID), ttl, this::fromJson, callback);
    }

    @Override
    public void retrieveTitles(int ttl, int start, int count, @NonNull CallbackLimited<Title> callback) {
        // callback::onResult adapts the CallbackLimited to the CallbackByIDs that retrieve
        // expects; start and count are part of the cache key.
        retrieve("titles", params("start", start, "count", count), ttl, this::fromJson, callback::onResult);
    }

    @Override
    public void retrieveTitlesWithPurchases(int ttl, int start, int count, @NonNull CallbackLimited<Title> callback) {
        retrieve("titles", params("purchased", true, "start", start, "count", count), ttl, this::fromJson, callback::onResult);
    }

    @Override
    public void retrieveTitlesInCategory(@NonNull String categoryID, int ttl, @NonNull CallbackByIDs<Title> callback) {
        // Unlike getTitlesForCategory, nothing is read from or written to the store.
        retrieve("titles", params("categoryId", categoryID), ttl, this::fromJson, callback);
    }

    @Override
    public void retrieveTitlesBySearchTerm(@NonNull String searchTerm, int ttl, @NonNull CallbackSearch<Title> callback) {
        retrieve("titles", params("search", searchTerm), ttl, this::fromJson, callback::onResult);
    }
}
