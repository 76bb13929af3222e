/*
 * Drives the category service from the shared factory against a KioskServer loaded with
 * stubs/kiosk.json, and reads each listener answer from the Recorder in the order it arrived. Each
 * test pairs get calls, which answer with flags 1, with request calls, which answer with flags 2.
 * Between them it checks the has…AlreadyBeenRequested marks, the way results are paged and cached,
 * how stop works, and what comes back on errors.
 */
package com.ralvavan.dp.kioskkit.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.service.category.interfaces.CategoryServiceInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kioskserver.KioskServer;

@RunWith(RobolectricTestRunner.class)
public class CategoryServiceTest extends KioskKitTestBase {

    /**
     * A fresh service for each test, because JUnit builds a new test instance, and so a new
     * factory, for every test method.
     */
    private final CategoryServiceInterface _service = _factory.getCategoryService();

    @Test
    public void factoryBuildsEachServiceOnce() {
        // Every service type comes back as the same instance on each call to the factory.
        assertSame(_service, _factory.getCategoryService());
        assertSame(_factory.getTitleService(), _factory.getTitleService());
        assertSame(_factory.getIssueService(), _factory.getIssueService());
        assertSame(_factory.getFeaturedItemService(), _factory.getFeaturedItemService());
        assertSame(_factory.getAccountService(), _factory.getAccountService());
    }

    @Test
    public void rootCategoriesAreRequestedPagedThenGotFromTheCache() throws Exception {
        // Before any request the store holds no root categories, so the get answers with flags 1
        // and an empty list, and nothing counts as requested yet.
        _service.getAllRootCategories(0, 2, _recorder);
        _recorder.expect(1);
        assertFalse(_service.hasAllRootCategoriesAlreadyBeenRequested(0, 2));

        _service.requestAllRootCategories(0, 2, _recorder);
        _recorder.expect(2, "hobbies", "news");
        assertRequested(() -> _service.hasAllRootCategoriesAlreadyBeenRequested(0, 2));
        // Second page: start 2 with count 2 leaves only the one remaining root category.
        _service.requestAllRootCategories(2, 2, _recorder);
        _recorder.expect(2, "sport");

        // The same start and count as the first request, so the store now gives exactly that page.
        _service.getAllRootCategories(0, 2, _recorder);
        _recorder.expect(1, "hobbies", "news");
    }

    @Test
    public void categoryByIdAndByIdList() throws Exception {
        _service.requestCategoryWithId("world", _recorder);
        _recorder.expect(2, "world");
        assertRequested(() -> _service.hasCategoryAlreadyBeenRequested("world"));
        // The mark is kept per id, so an id that was never requested stays unmarked.
        assertFalse(_service.hasCategoryAlreadyBeenRequested("economy"));
        _service.getCategoryWithId("world", _recorder);
        _recorder.expect(1, "world");

        _service.requestAllRootCategories(0, 10, _recorder);
        // next() only drains the root-category answer, so that the following expect reads the
        // answer for the id list.
        _recorder.next();
        _service.getCategoriesWithIdList(Arrays.asList("world", "sport", "unknown"), _recorder);
        // Unknown ids are left out, and results come in the store's order rather than the list's:
        // world was asked for first, yet sport comes first.
        _recorder.expect(1, "sport", "world");
    }

    @Test
    public void subcategoriesArePagedAndKnownByStart() throws Exception {
        // With count 1, start 0 gives cycling and start 1 gives football.
        _service.requestSubcategoriesForCategory("sport", 0, 1, _recorder);
        _recorder.expect(2, "cycling");
        _service.requestSubcategoriesForCategory("sport", 1, 1, _recorder);
        _recorder.expect(2, "football");
        assertRequested(() -> _service.hasSubcategoriesForCategoryAlreadyBeenRequested("sport", 1));
        assertFalse(_service.hasSubcategoriesForCategoryAlreadyBeenRequested("news", 0));

        // Known by start alone: the page requested at 0 answers a get at 0 of another count.
        _service.getSubcategoriesForCategory("sport", 0, 10, _recorder);
        _recorder.expect(1, "cycling");
        _service.getSubcategoriesForCategory("sport", 1, 10, _recorder);
        _recorder.expect(1, "football");
        // A parent that was never requested still gets an answer: an empty list with flags 1, not
        // silence.
        _service.getSubcategoriesForCategory("news", 0, 10, _recorder);
        _recorder.expect(1);
    }

    @Test
    public void navigationMenuComesFromTheServer() throws Exception {
        assertFalse(_service.hasCategoriesForNavigationMenuAlreadyBeenRequested());
        _service.requestCategoriesForNavigationMenu(_recorder);
        _recorder.expect(2, "news", "sport");
        assertRequested(() -> _service.hasCategoriesForNavigationMenuAlreadyBeenRequested());
    }

    @Test
    public void searchSendsTheParameterMapAndIsKnownByIt() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("parentId", "news");
        _service.requestCategoriesWithSearchTerm("O", params, _recorder);
        _recorder.expect(2, "economy", "world");
        // An equal copy of the map still finds the mark, so the key compares the map's contents;
        // an empty map counts as a different key.
        assertRequested(() -> _service.hasCategoriesWithSearchTermAlreadyBeenRequested("O", new HashMap<>(params)));
        assertFalse(_service.hasCategoriesWithSearchTermAlreadyBeenRequested("O", Collections.emptyMap()));

        // The map only goes to the server: the store matches the term alone.
        _service.getCategoriesWithSearchTerm("n", Collections.emptyMap(), _recorder);
        _recorder.expect(1, "economy", "world");
    }

    @Test
    public void invalidatedCachesAreReadAgainFromTheStore() throws Exception {
        // The store is empty at first. After news subcategories are requested from start 1, a get
        // at start 0 still answers empty because that get's earlier result is reused. Only after
        // invalidateRequestCache is the store read again, and then world appears.
        _service.getSubcategoriesForCategory("news", 0, 10, _recorder);
        _recorder.expect(1);
        _service.requestSubcategoriesForCategory("news", 1, 10, _recorder);
        _recorder.next();
        _service.getSubcategoriesForCategory("news", 0, 10, _recorder);
        _recorder.expect(1);
        _service.invalidateRequestCache();
        _service.getSubcategoriesForCategory("news", 0, 10, _recorder);
        _recorder.expect(1, "world");

        _service.getAllRootCategories(0, 10, _recorder);
        _recorder.expect(1);
        _service.requestAllRootCategories(0, 3, _recorder);
        _recorder.next();
        // invalidateQueriesCache does the same for the root-category get: the earlier empty result
        // is dropped and the three stored roots come back.
        _service.invalidateQueriesCache();
        _service.getAllRootCategories(0, 10, _recorder);
        _recorder.expect(1, "hobbies", "news", "sport");
    }

    @Test
    public void secondCallerJoinsARunningRequestAndStopLeavesListenersUnnotified() throws Exception {
        try (ServerSocket held = holdRequests()) {
            Recorder second = new Recorder();
            _service.requestAllRootCategories(0, 5, _recorder);
            _service.requestAllRootCategories(0, 5, second);
            // Both callers share one server call. The held socket sees a single request with an
            // empty parentId, and both listeners get its empty answer.
            assertEquals("GET /categories?parentId=&start=0&count=5 HTTP/1.1", answer(held));
            _recorder.expect(2);
            second.expect(2);

            // Three requests are started and then stopped before the server answers. They still
            // finish and mark their keys as requested, but the stopped listener hears nothing.
            _service.requestCategoryWithId("world", _recorder);
            _service.requestSubcategoriesForCategory("news", 0, 5, _recorder);
            _service.requestCategoriesWithSearchTerm("x", Collections.emptyMap(), _recorder);
            _service.stopRequestCategoryWithId("world", _recorder);
            _service.stopRequestSubcategoriesForCategory("news", 0, _recorder);
            _service.stopRequestCategoriesWithSearchTerm("x", Collections.emptyMap(), _recorder);
            // One answer() for each request that was started.
            for (int i = 0; i < 3; i++)
                answer(held);
            assertRequested(() -> _service.hasCategoriesWithSearchTermAlreadyBeenRequested("x", Collections.emptyMap())
                    && _service.hasCategoryAlreadyBeenRequested("world")
                    && _service.hasSubcategoriesForCategoryAlreadyBeenRequested("news", 0));
            _recorder.expectNone();
        }
    }

    @Test
    public void failedRequestsGiveTheErrorAndTheStoredData() throws Exception {
        _service.requestAllRootCategories(0, 10, _recorder);
        _recorder.next();
        // Scheduler drops a caller that joins an id while its last ws step is still ending.
        assertRequested(() -> _service.hasAllRootCategoriesAlreadyBeenRequested(0, 10));
        stopServer();
        // With the server down, the same request fails with NETWORK_ERROR but still hands over the
        // root categories already stored.
        _service.requestAllRootCategories(0, 10, _recorder);
        Answer answer = _recorder.next();
        assertEquals(ConnectionError.NETWORK_ERROR, answer.error);
        assertEquals(Arrays.asList("hobbies", "news", "sport"), answer.ids);

        // The server is restarted with other data, and the news subcategories request then ends in
        // SERVER_ERROR with no ids.
        _server = KioskServer.start(_port, "{\"titles\": []}");
        _service.requestSubcategoriesForCategory("news", 0, 10, _recorder);
        answer = _recorder.next();
        assertEquals(ConnectionError.SERVER_ERROR, answer.error);
        assertTrue(answer.ids.isEmpty());
    }
}
