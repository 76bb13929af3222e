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

    private final CategoryServiceInterface _service = _factory.getCategoryService();

    @Test
    public void factoryBuildsEachServiceOnce() {
        assertSame(_service, _factory.getCategoryService());
        assertSame(_factory.getTitleService(), _factory.getTitleService());
        assertSame(_factory.getIssueService(), _factory.getIssueService());
        assertSame(_factory.getFeaturedItemService(), _factory.getFeaturedItemService());
        assertSame(_factory.getAccountService(), _factory.getAccountService());
    }

    @Test
    public void rootCategoriesAreRequestedPagedThenGotFromTheCache() throws Exception {
        _service.getAllRootCategories(0, 2, _recorder);
        _recorder.expect(1);
        assertFalse(_service.hasAllRootCategoriesAlreadyBeenRequested(0, 2));

        _service.requestAllRootCategories(0, 2, _recorder);
        _recorder.expect(2, "a", "b");
        assertRequested(() -> _service.hasAllRootCategoriesAlreadyBeenRequested(0, 2));
        _service.requestAllRootCategories(2, 2, _recorder);
        _recorder.expect(2, "c");

        _service.getAllRootCategories(0, 2, _recorder);
        _recorder.expect(1, "a", "b");
    }

    @Test
    public void categoryByIdAndByIdList() throws Exception {
        _service.requestCategoryWithId("a2", _recorder);
        _recorder.expect(2, "a2");
        assertRequested(() -> _service.hasCategoryAlreadyBeenRequested("a2"));
        assertFalse(_service.hasCategoryAlreadyBeenRequested("a1"));
        _service.getCategoryWithId("a2", _recorder);
        _recorder.expect(1, "a2");

        _service.requestAllRootCategories(0, 10, _recorder);
        _recorder.next();
        _service.getCategoriesWithIdList(Arrays.asList("c", "a2", "unknown"), _recorder);
        _recorder.expect(1, "c", "a2");
    }

    @Test
    public void subcategoriesArePagedAndKnownByStart() throws Exception {
        _service.requestSubcategoriesForCategory("a", 0, 2, _recorder);
        _recorder.expect(2, "a1", "a3");
        _service.requestSubcategoriesForCategory("a", 2, 2, _recorder);
        _recorder.expect(2, "a2");
        assertRequested(() -> _service.hasSubcategoriesForCategoryAlreadyBeenRequested("a", 2));
        assertFalse(_service.hasSubcategoriesForCategoryAlreadyBeenRequested("b", 0));

        // Known by start alone: the page requested at 0 answers a get at 0 of another count.
        _service.getSubcategoriesForCategory("a", 0, 10, _recorder);
        _recorder.expect(1, "a1", "a3");
        _service.getSubcategoriesForCategory("a", 1, 10, _recorder);
        _recorder.expect(1, "a3", "a2");
    }

    @Test
    public void navigationMenuComesFromTheServer() throws Exception {
        assertFalse(_service.hasCategoriesForNavigationMenuAlreadyBeenRequested());
        _service.requestCategoriesForNavigationMenu(_recorder);
        _recorder.expect(2, "a", "c");
        assertRequested(() -> _service.hasCategoriesForNavigationMenuAlreadyBeenRequested());
    }

    @Test
    public void searchSendsTheParameterMapAndIsKnownByIt() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("parentId", "a");
        _service.requestCategoriesWithSearchTerm("A", params, _recorder);
        _recorder.expect(2, "a1", "a2");
        assertRequested(() -> _service.hasCategoriesWithSearchTermAlreadyBeenRequested("A", new HashMap<>(params)));
        assertFalse(_service.hasCategoriesWithSearchTermAlreadyBeenRequested("A", Collections.emptyMap()));

        // The map only goes to the server: the store matches the term alone.
        _service.getCategoriesWithSearchTerm("a", Collections.emptyMap(), _recorder);
        _recorder.expect(1, "a1", "a2");
    }

    @Test
    public void invalidatedCachesAreReadAgainFromTheStore() throws Exception {
        _service.getAllRootCategories(0, 10, _recorder);
        _recorder.expect(1);
        _service.requestAllRootCategories(0, 3, _recorder);
        _recorder.next();
        _service.getAllRootCategories(0, 10, _recorder);
        _recorder.expect(1);

        _service.invalidateQueriesCache();
        _service.getAllRootCategories(0, 10, _recorder);
        _recorder.expect(1, "a", "b", "c");
        _service.getSubcategoriesForCategory("a", 0, 10, _recorder);
        _recorder.expect(1);
        _service.requestSubcategoriesForCategory("a", 5, 10, _recorder);
        _recorder.next();
        _service.invalidateRequestCache();
        _service.getSubcategoriesForCategory("a", 0, 10, _recorder);
        _recorder.expect(1);
    }

    @Test
    public void secondCallerJoinsARunningRequestAndStopLeavesListenersUnnotified() throws Exception {
        try (ServerSocket held = holdRequests()) {
            Recorder second = new Recorder();
            _service.requestAllRootCategories(0, 5, _recorder);
            _service.requestAllRootCategories(0, 5, second);
            assertEquals("GET /categories?parentId=&start=0&count=5 HTTP/1.1", answer(held));
            _recorder.expect(2);
            second.expect(2);

            _service.requestCategoryWithId("a1", _recorder);
            _service.requestSubcategoriesForCategory("a", 0, 5, _recorder);
            _service.requestCategoriesWithSearchTerm("x", Collections.emptyMap(), _recorder);
            _service.stopRequestCategoryWithId("a1", _recorder);
            _service.stopRequestSubcategoriesForCategory("a", 0, _recorder);
            _service.stopRequestCategoriesWithSearchTerm("x", Collections.emptyMap(), _recorder);
            for (int i = 0; i < 3; i++)
                answer(held);
            assertRequested(() -> _service.hasCategoriesWithSearchTermAlreadyBeenRequested("x", Collections.emptyMap())
                    && _service.hasCategoryAlreadyBeenRequested("a1")
                    && _service.hasSubcategoriesForCategoryAlreadyBeenRequested("a", 0));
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
        _service.requestAllRootCategories(0, 10, _recorder);
        Answer answer = _recorder.next();
        assertEquals(ConnectionError.NETWORK_ERROR, answer.error);
        assertEquals(Arrays.asList("a", "b", "c"), answer.ids);

        _server = KioskServer.start(_port, "{\"titles\": []}");
        _service.requestSubcategoriesForCategory("a", 0, 10, _recorder);
        answer = _recorder.next();
        assertEquals(ConnectionError.SERVER_ERROR, answer.error);
        assertTrue(answer.ids.isEmpty());
    }
}
