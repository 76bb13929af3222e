package com.ralvavan.dp.kioskkit.service.title.interfaces;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackByIDs;
import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackLimited;
import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackSearch;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.service.title.listener.TitleServiceListener;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Title operations come in four kinds: get, request, stop and has-already-been-requested. Each
 * start call has a stop counterpart taking the same listener. The paged getAllTitles overload
 * takes Long start and count, while its stop overload takes int values. requestAllTitles, its stop
 * overload and its check all carry forceRequest as well as onlyFree, start and count. The category
 * stop methods take only the category id and start. hasTitlesForCategoryAlreadyBeenRequested takes
 * a bufferHash instead of the paging arguments. hasTitlesWithSearchTerm is the already-requested
 * check for title searches, and it is keyed by the term and the full parameter map. Favorites are
 * read and written by title id alone. The deprecated retrieve methods take a ttl and report
 * through CallbackByIDs, CallbackLimited or CallbackSearch instead of TitleServiceListener.
 */
public interface TitleServiceInterface {

    /**
     * Send a request for all titles.
     */
    void getAllTitles(TitleServiceListener titleServiceListener);

    /**
     * Send a request for all titles.
     */
    void getAllTitles(boolean onlyFree, Long start, Long count, TitleServiceListener titleServiceListener);

    /**
     * Stop getting all titles.
     */
    void stopGetAllTitles(TitleServiceListener titleServiceListener);

    /**
     * Stop getting all titles.
     */
    void stopGetAllTitles(boolean onlyFree, int start, int count, TitleServiceListener titleServiceListener);

    /**
     * Void caches data for all requests.
     */
    void invalidateRequestCache();

    /**
     * Send a request to fetch all titles.
     */
    void requestAllTitles(TitleServiceListener titleServiceListener);

    /**
     * Send a request to fetch all titles.
     */
    void requestAllTitles(boolean onlyFree, int start, int count, boolean forceRequest, TitleServiceListener titleServiceListener);

    /**
     * Stopped requested for all titles identifiers.
     */
    void stopRequestAllTitles(TitleServiceListener titleServiceListener);

    /**
     * Stopped requested for all titles identifiers.
     */
    void stopRequestAllTitles(boolean onlyFree, final int start, final int count, boolean forceRequest, TitleServiceListener titleServiceListener);

    /**
     * Is all Titles Id already been requested.
     */
    boolean hasAllTitleAlreadyBeenRequested();

    /**
     * Is all Titles Id already been requested.
     */
    boolean hasAllTitleAlreadyBeenRequested(boolean onlyFree, int start, int count, boolean forceRequest);

    /**
     * Send a request to get an object Title with a given ID.
     */
    void getTitleWithId(@NonNull String titleId, TitleServiceListener titleServiceListener);

    /**
     * Send a request to get an list of object Title with a given IDs.
     */
    void getTitleWithIds(@NonNull List<String> titleIds, TitleServiceListener titleServiceListener);

    /**
     * Stop getting an object Title with a given ID.
     */
    void stopGetTitleWithId(@NonNull String titleId, TitleServiceListener titleServiceListener);

    /**
     * Stop getting the objects Title with the given IDs.
     */
    void stopGetTitleWithIds(@NonNull List<String> titleIds, TitleServiceListener titleServiceListener);

    /**
     * Send a request to fetch object Title item with a given ID.
     */
    void requestTitleWithId(String titleId, TitleServiceListener titleServiceListener);

    /**
     * Send a request to fetch object Titles item with a given list of IDs.
     */
    void requestTitleWithIds(@NonNull List<String> titleIds, TitleServiceListener titleServiceListener);

    /**
     * Stopped requested for a title with ID.
     */
    void stopRequestTitleWithId(@NonNull String titleId, TitleServiceListener titleServiceListener);

    /**
     * Stopped requested for a all title with ID.
     */
    void stopRequestTitleWithIds(@NonNull List<String> titleIds, TitleServiceListener titleServiceListener);

    /**
     * Is this title identifier is tracked as favorite.
     */
    boolean isFavorite(@NonNull String titleId);

    /**
     * Set tag a favorite, by id, a title.
     */
    void setFavorite(@NonNull String titleId, boolean isFavorite);

    /**
     * Is Titles Id already been requested.
     */
    boolean hasTitleAlreadyBeenRequested(@NonNull String titleId);

    /**
     * Is Titles Id already been requested.
     */
    boolean hasTitleIdsAlreadyBeenRequested(@NonNull List<String> titleIds);

    /**
     * Void caches data for queries (force query again).
     */
    void invalidateQueriesCache();

    /**
     * Send a request for search titles.
     */
    void requestTitlesWithSearchTerm(String searchTerm, Map<String, Object> allParams, TitleServiceListener titleServiceListener);

    /**
     * Stop send a request for search titles.
     */
    void stopRequestTitlesWithSearchTerm(String searchTerm, Map<String, Object> allParams, TitleServiceListener titleServiceListener);

    /**
     * Is a search term has been already request for titles.
     */
    boolean hasTitlesWithSearchTerm(String searchTerm, Map<String, Object> allParams);

    /**
     * Void caches data for all requests and queries (force request and query again).
     */
    void invalidateCaches();

    /**
     * Send a request for search titles.
     */
    void getTitlesWithSearchTerm(String searchTerm, Map<String, Object> allParams, TitleServiceListener titleServiceListener);

    /**
     * Stop send a request for search titles.
     */
    void stopGetTitlesWithSearchTerm(String searchTerm, Map<String, Object> allParams, TitleServiceListener titleServiceListener);

    /**
     * Send a request to fetch all titles present in given category.
     */
    void requestTitlesForCategory(String categoryId, Map<String, Object> allParams, int start, int count, boolean forceResult, TitleServiceListener titleServiceListener);

    /**
     * Stopped requested for all titles in the given category.
     */
    void stopRequestTitlesForCategory(@NonNull String categoryId, int start, TitleServiceListener titleServiceListener);

    /**
     * Stopped requested for all titles in the given category.
     */
    void stopGetTitlesForCategory(@NonNull String categoryId, int start, TitleServiceListener titleServiceListener);

    /**
     * Send a request to get an list object Title with a given category ID.
     */
    void getTitlesForCategory(@NonNull String categoryId, Map<String, Object> allParams, int start, int count, boolean forceResult, TitleServiceListener titleServiceListener);

    /**
     * Is this titles had already bean requested for the given category.
     */
    boolean hasTitlesForCategoryAlreadyBeenRequested(@NonNull String categoryId, int bufferHash);

    /**
     * Retrieve the issues and their sources for a given title.
     *
     * @param titleId  the id of the title
     * @param ttl      the time to live of the response
     * @param callback call back to trigger at the end of request
     */
    @Deprecated
    void retrieveIssueAndSourcesForTitleID(@NonNull String titleId,
                                           int ttl,
                                           @NonNull CallbackByIDs<Issue> callback);

    /**
     * Retrieve a title by its ID.
     *
     * @param ttl      the time to live of current request
     * @param callback call back to trigger at the end of request
     * @param titleID  id of the title to request
     */
    @Deprecated
    void retrieveTitleByID(@NonNull String titleID,
                           int ttl,
                           @NonNull CallbackByIDs<Title> callback);

    /**
     * Retrieve the latest issues.
     *
     * @param bundleID the id to retrieve the latest issues for
     * @param since    the date from which you want the latest issues, may be null
     * @param ttl      the time to live of the response
     * @param callback call back to trigger at the end of request
     */
    @Deprecated
    void retrieveLatestIssuesForTitleID(@NonNull String bundleID,
                                        @Nullable Date since,
                                        int ttl,
                                        @NonNull CallbackByIDs<Issue> callback);

    /**
     * Retrieve the titles of a given bundle.
     *
     * @param bundleID the id of the bundle to retrieve titles
     * @param ttl      the time to live of the response
     * @param callback call back to trigger at the end of request
     */
    @Deprecated
    void retrieveTitlesForBundleID(@NonNull String bundleID,
                                   int ttl,
                                   @NonNull CallbackByIDs<Title> callback);

    /**
     * Retrieve a page of titles.
     *
     * @param ttl      the time to live of the response
     * @param start    the offset of the first element
     * @param count    the max number of elements
     * @param callback call back to trigger at the end of request
     */
    @Deprecated
    void retrieveTitles(int ttl,
                        int start,
                        int count,
                        @NonNull CallbackLimited<Title> callback);

    /**
     * Retrieve a page of the titles purchased by the current user.
     *
     * @param ttl      the time to live of current request
     * @param start    the offset of the first element
     * @param count    the max number of elements
     * @param callback call back to trigger at the end of request
     */
    @Deprecated
    void retrieveTitlesWithPurchases(int ttl,
                                     int start,
                                     int count,
                                     @NonNull CallbackLimited<Title> callback);

    /**
     * Retrieve the titles of a given category.
     *
     * @param categoryID the id of the category to retrieve titles
     * @param ttl        the time to live of the response
     * @param callback   call back to trigger at the end of request
     */
    @Deprecated
    void retrieveTitlesInCategory(@NonNull String categoryID,
                                  int ttl,
                                  @NonNull CallbackByIDs<Title> callback);

    /**
     * Retrieve the titles matching a search term.
     *
     * @param searchTerm Text to use for search.
     * @param ttl        the time to live of the response
     * @param callback   call back to trigger at the end of request
     */
    @Deprecated
    void retrieveTitlesBySearchTerm(@NonNull String searchTerm,
                                    int ttl,
                                    @NonNull CallbackSearch<Title> callback);
}
