/*
 * Maps categories between JSON, the category table and CategoryServiceListener, and builds a task
 * id for each query so that get, request, stop and already-requested calls for the same query meet
 * in the Scheduler. get methods schedule with flags 1 and request methods with flags 2. The
 * matching stop methods share one id, so stopping a get also stops a request made with the same
 * arguments. Every web answer is written into the table before it is delivered.
 */
package com.ralvavan.dp.kioskkit.service.category;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.service.KioskKitService;
import com.ralvavan.dp.kioskkit.service.category.interfaces.CategoryServiceInterface;
import com.ralvavan.dp.kioskkit.service.category.listener.CategoryServiceListener;

import org.json.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Categories from the local store (get) and the web service (request). A root category's parent
 * id is empty.
 */
public class CategoryServiceImpl extends KioskKitService<CategoryServiceListener, Category> implements CategoryServiceInterface {

    /**
     * Fixed id: there is only one navigation menu query.
     */
    private static final String MENU_TASK_ID = "menu";

    public CategoryServiceImpl(Context context) {
        super(context, "category", "categories");
    }

    private static String rootTaskId(int start, int count) {
        // Both start and count are part of the id, e.g. start 0 and count 20 give "root:0:20".
        return "root:" + start + ":" + count;
    }

    private static String subcategoriesTaskId(String categoryId, int start) {
        // Only categoryId and start form the id; two calls that differ only in count share it,
        // e.g. "subcategories:7:0".
        return "subcategories:" + categoryId + ":" + start;
    }

    @Override
    protected Category fromJson(JSONObject object) {
        // optString gives empty text for a missing key, so a category without parentId is stored
        // as a root and matched by parent_id = ''.
        return new Category(object.optString("id"), object.optString("name"), object.optString("parentId"));
    }

    @Override
    protected Category fromCursor(Cursor cursor) {
        // Column names must match the table created in KioskKitDatabase.
        return new Category(cursor.getString(cursor.getColumnIndexOrThrow("id")),
                cursor.getString(cursor.getColumnIndexOrThrow("name")),
                cursor.getString(cursor.getColumnIndexOrThrow("parent_id")));
    }

    @Override
    protected ContentValues toValues(Category category) {
        ContentValues values = new ContentValues();
        values.put("id", category.getId());
        values.put("name", category.getName());
        values.put("parent_id", category.getParentId());
        return values;
    }

    @Override
    protected void notifyListener(CategoryServiceListener listener, List<Category> results, int flags, ConnectionError error) {
        // Flags and error pass through unchanged from the Scheduler job.
        listener.onCategoriesReceived(results, flags, error);
    }

    private void scheduleRootCategories(int flags, int start, int count, CategoryServiceListener listener) {
        // Roots are found in the store by empty parent_id and asked for by sending parentId as
        // empty text; start and count page both.
        schedule(rootTaskId(start, count), flags, "parent_id = ?", new String[]{""}, start, count,
                params("parentId", "", "start", start, "count", count), listener);
    }

    @Override
    public void getAllRootCategories(int start, int count, CategoryServiceListener categoryServiceListener) {
        scheduleRootCategories(1, start, count, categoryServiceListener);
    }

    @Override
    public void requestAllRootCategories(int start, int count, CategoryServiceListener categoryServiceListener) {
        // Always flags 2, with no requestFlags check, so every call reaches the web service.
        scheduleRootCategories(2, start, count, categoryServiceListener);
    }

    @Override
    public void stopRequestAllRootCategories(int start, int count, CategoryServiceListener categoryServiceListener) {
        // Same id as stopGetAllRootCategories, so either one stops both kinds of job for these
        // arguments; the listener is not used.
        _scheduler.stop(rootTaskId(start, count));
    }

    @Override
    public void stopGetAllRootCategories(int start, int count, CategoryServiceListener categoryServiceListener) {
        _scheduler.stop(rootTaskId(start, count));
    }

    @Override
    public boolean hasAllRootCategoriesAlreadyBeenRequested(int start, int count) {
        // Looks up the id schedule used, so start and count must match the earlier call.
        return _scheduler.hasBeenRequested(rootTaskId(start, count));
    }

    @Override
    public void getCategoryWithId(@NonNull String categoryId, CategoryServiceListener categoryServiceListener) {
        // One id goes through the list path, giving the task id "ids:[id]".
        getCategoriesWithIdList(Collections.singletonList(categoryId), categoryServiceListener);
    }

    @Override
    public void getCategoriesWithIdList(@NonNull List<String> categoryIds, CategoryServiceListener categoryServiceListener) {
        // All ids are read in one query; rows come back ordered by name, not in the order of the
        // list.
        scheduleIds(1, categoryIds, categoryServiceListener);
    }

    @Override
    public void requestCategoryWithId(String categoryId, CategoryServiceListener categoryServiceListener) {
        // Only a single-id request exists; its task id equals that of getCategoryWithId for the
        // same id.
        scheduleIds(2, Collections.singletonList(categoryId), categoryServiceListener);
    }

    @Override
    public void stopGetCategoryWithId(@NonNull String categoryId, CategoryServiceListener categoryServiceListener) {
        // Stops only the single-id task; a list passed to getCategoriesWithIdList has its own id
        // unless it holds exactly this one id.
        _scheduler.stop(idsTaskId(Collections.singletonList(categoryId)));
    }

    @Override
    public void stopRequestCategoryWithId(@NonNull String categoryId, CategoryServiceListener categoryServiceListener) {
        _scheduler.stop(idsTaskId(Collections.singletonList(categoryId)));
    }

    @Override
    public boolean hasCategoryAlreadyBeenRequested(String categoryId) {
        return _scheduler.hasBeenRequested(idsTaskId(Collections.singletonList(categoryId)));
    }

    private void scheduleSubcategories(int flags, String categoryId, int start, int count, CategoryServiceListener listener) {
        // Store and web service both filter by parent id; count pages the query though it is not
        // in the task id.
        schedule(subcategoriesTaskId(categoryId, start), flags, "parent_id = ?", new String[]{categoryId}, start, count,
                params("parentId", categoryId, "start", start, "count", count), listener);
    }

    @Override
    public void getSubcategoriesForCategory(@NonNull String categoryId, int start, int count, CategoryServiceListener categoryServiceListener) {
        scheduleSubcategories(1, categoryId, start, count, categoryServiceListener);
    }

    @Override
    public void requestSubcategoriesForCategory(String categoryId, int start, int count, CategoryServiceListener categoryServiceListener) {
        scheduleSubcategories(2, categoryId, start, count, categoryServiceListener);
    }

    @Override
    public void stopGetSubcategoriesForCategory(@NonNull String categoryId, int start, CategoryServiceListener categoryServiceListener) {
        // start must equal the start of the call being stopped; count plays no part.
        _scheduler.stop(subcategoriesTaskId(categoryId, start));
    }

    @Override
    public void stopRequestSubcategoriesForCategory(@NonNull String categoryId, int start, CategoryServiceListener categoryServiceListener) {
        _scheduler.stop(subcategoriesTaskId(categoryId, start));
    }

    @Override
    public boolean hasSubcategoriesForCategoryAlreadyBeenRequested(@NonNull String categoryId, int count) {
        return _scheduler.hasBeenRequested(subcategoriesTaskId(categoryId, count));
    }

    /**
     * The store keeps no menu flag, so only the web service answers this one.
     */
    @Override
    public void requestCategoriesForNavigationMenu(CategoryServiceListener categoryServiceListener) {
        // Flags 2 with a null where: the ws step sends menu=true, and if it fails the fallback
        // read returns an empty list together with the error.
        schedule(MENU_TASK_ID, 2, null, null, 0, ALL, params("menu", true), categoryServiceListener);
    }

    @Override
    public boolean hasCategoriesForNavigationMenuAlreadyBeenRequested() {
        return _scheduler.hasBeenRequested(MENU_TASK_ID);
    }

    @Override
    public void getCategoriesWithSearchTerm(String searchTerm, Map<String, Object> allParams, CategoryServiceListener categoryServiceListener) {
        // Goes through scheduleSearch: a name substring match in the store, search plus allParams
        // on the web.
        scheduleSearch(1, searchTerm, allParams, categoryServiceListener);
    }

    @Override
    public void requestCategoriesWithSearchTerm(String searchTerm, Map<String, Object> allParams, CategoryServiceListener categoryServiceListener) {
        scheduleSearch(2, searchTerm, allParams, categoryServiceListener);
    }

    @Override
    public void stopGetCategoriesWithSearchTerm(String searchTerm, Map<String, Object> allParams, CategoryServiceListener categoryServiceListener) {
        // allParams must hold the same entries as in the scheduled call, in any order, since the
        // id sorts them.
        _scheduler.stop(searchTaskId(searchTerm, allParams));
    }

    @Override
    public void stopRequestCategoriesWithSearchTerm(String searchTerm, Map<String, Object> allParams, CategoryServiceListener categoryServiceListener) {
        _scheduler.stop(searchTaskId(searchTerm, allParams));
    }

    @Override
    public boolean hasCategoriesWithSearchTermAlreadyBeenRequested(String searchTerm, Map<String, Object> allParams) {
        return _scheduler.hasBeenRequested(searchTaskId(searchTerm, allParams));
    }
}
