package com.ralvavan.dp.kioskkit.service.category.interfaces;

import android.support.annotation.NonNull;

import com.ralvavan.dp.kioskkit.service.category.listener.CategoryServiceListener;

import java.util.List;
import java.util.Map;

/**
 * Category operations come in four kinds: get, request, stop and has-already-been-requested. A
 * stop call should name the same listener passed to the call it cancels. The subcategory stop
 * methods take the category id and start but no count.
 * hasSubcategoriesForCategoryAlreadyBeenRequested takes the category id and count but no start.
 * The root-category calls take start and count in both their start and stop forms. Search calls
 * are identified by the search term together with the whole parameter map, so a check or stop must
 * pass an equal map.
 */
public interface CategoryServiceInterface {

    /**
     * Send a request to fetch root categories.
     */
    void requestAllRootCategories(int start, int count, CategoryServiceListener categoryServiceListener);

    /**
     * Stop the request to fetch root categories.
     */
    void stopRequestAllRootCategories(int start, int count, CategoryServiceListener categoryServiceListener);

    /**
     * Is root categories already been requested.
     */
    boolean hasAllRootCategoriesAlreadyBeenRequested(int start, int count);

    /**
     * Void all cached data on all requests (force re-request).
     */
    void invalidateRequestCache();

    /**
     * Send a request to get an object Category with a given ID.
     */
    void getCategoryWithId(@NonNull String categoryId, CategoryServiceListener categoryServiceListener);

    /**
     * Get root categories.
     */
    void getAllRootCategories(int start, int count, CategoryServiceListener categoryServiceListener);

    /**
     * Stop getting root categories.
     */
    void stopGetAllRootCategories(int start, int count, CategoryServiceListener categoryServiceListener);

    /**
     * Send a request to get an list object Category with a list of IDs.
     */
    void getCategoriesWithIdList(@NonNull List<String> categoryIds, CategoryServiceListener categoryServiceListener);

    /**
     * Get the subcategories of a given category.
     */
    void getSubcategoriesForCategory(@NonNull String categoryId, int start, int count, CategoryServiceListener categoryServiceListener);

    /**
     * Send a request to fetch the subcategories of a given category.
     */
    void requestSubcategoriesForCategory(String categoryId, int start, int count, CategoryServiceListener categoryServiceListener);

    /**
     * Is Subcategories's Category already been requested.
     */
    boolean hasSubcategoriesForCategoryAlreadyBeenRequested(@NonNull String categoryId, int count);

    /**
     * Void caches data for queries (force query again).
     */
    void invalidateQueriesCache();

    /**
     * Stop getting the subcategories of a given category.
     */
    void stopGetSubcategoriesForCategory(@NonNull String categoryId, int start, CategoryServiceListener categoryServiceListener);

    /**
     * Stop the request to fetch the subcategories of a given category.
     */
    void stopRequestSubcategoriesForCategory(@NonNull String categoryId, int start, CategoryServiceListener categoryServiceListener);

    /**
     * Stop getting an object Category with a given ID.
     */
    void stopGetCategoryWithId(@NonNull String categoryId, CategoryServiceListener categoryServiceListener);

    /**
     * Send a request to fetch object Category with a given ID.
     */
    void requestCategoryWithId(String categoryId, CategoryServiceListener categoryServiceListener);

    /**
     * Stop the request to fetch an object Category with a given ID.
     */
    void stopRequestCategoryWithId(@NonNull String categoryId, CategoryServiceListener categoryServiceListener);

    /**
     * Is Category already been requested.
     */
    boolean hasCategoryAlreadyBeenRequested(String categoryId);

    /**
     * Send a request to fetch all category for main navigation menu.
     */
    void requestCategoriesForNavigationMenu(CategoryServiceListener categoryServiceListener);

    /**
     * Is all Category for navigation menu already been requested.
     */
    boolean hasCategoriesForNavigationMenuAlreadyBeenRequested();

    /**
     * Send a request for search category.
     */
    void requestCategoriesWithSearchTerm(String searchTerm, Map<String, Object> allParams, CategoryServiceListener categoryServiceListener);

    /**
     * Stop send a request for search category.
     */
    void stopRequestCategoriesWithSearchTerm(String searchTerm, Map<String, Object> allParams, CategoryServiceListener categoryServiceListener);

    /**
     * Is a search term has been already request for categories.
     */
    boolean hasCategoriesWithSearchTermAlreadyBeenRequested(String searchTerm, Map<String, Object> allParams);

    /**
     * Get the categories matching a search term.
     */
    void getCategoriesWithSearchTerm(String searchTerm, Map<String, Object> allParams, CategoryServiceListener categoryServiceListener);

    /**
     * Stop getting the categories matching a search term.
     */
    void stopGetCategoriesWithSearchTerm(String searchTerm, Map<String, Object> allParams, CategoryServiceListener categoryServiceListener);

}
