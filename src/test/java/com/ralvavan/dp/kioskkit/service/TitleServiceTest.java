package com.ralvavan.dp.kioskkit.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.service.title.interfaces.TitleServiceInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TitleServiceTest extends KioskKitTestBase {

    private final TitleServiceInterface _service = _factory.getTitleService();

    @Test
    public void allTitlesPagedAndFreeOnly() throws Exception {
        _service.requestAllTitles(_recorder);
        _recorder.expect(2, "t1", "t2", "t3", "t4");
        assertRequested(() -> _service.hasAllTitleAlreadyBeenRequested());
        _service.getAllTitles(_recorder);
        _recorder.expect(1, "t1", "t2", "t3", "t4");

        _service.requestAllTitles(true, 1, 5, true, _recorder);
        _recorder.expect(2, "t3");
        assertRequested(() -> _service.hasAllTitleAlreadyBeenRequested(true, 1, 5, false));
        // Not forced, and already requested: answered from the cache.
        _service.requestAllTitles(true, 1, 5, false, _recorder);
        _recorder.expect(1, "t3");

        _service.getAllTitles(true, 0L, 10L, _recorder);
        _recorder.expect(1, "t1", "t3");
        _service.getAllTitles(false, 1L, 2L, _recorder);
        _recorder.expect(1, "t2", "t3");
    }

    @Test
    public void titlesByIdAndByIdList() throws Exception {
        _service.requestTitleWithIds(Arrays.asList("t4", "t2"), _recorder);
        _recorder.expect(2, "t2", "t4");
        assertRequested(() -> _service.hasTitleIdsAlreadyBeenRequested(Arrays.asList("t4", "t2")));
        _service.requestTitleWithId("t3", _recorder);
        _recorder.expect(2, "t3");
        assertRequested(() -> _service.hasTitleAlreadyBeenRequested("t3"));
        assertFalse(_service.hasTitleAlreadyBeenRequested("t1"));

        _service.getTitleWithId("t3", _recorder);
        _recorder.expect(1, "t3");
        _service.getTitleWithIds(Arrays.asList("t3", "t4", "t1"), _recorder);
        _recorder.expect(1, "t3", "t4");
    }

    @Test
    public void favoritesOutliveTheService() {
        assertFalse(_service.isFavorite("t1"));
        _service.setFavorite("t1", true);
        _service.setFavorite("t2", true);
        _service.setFavorite("t2", false);

        TitleServiceInterface another = new KioskKitServiceFactoryImpl(_context).getTitleService();
        assertTrue(another.isFavorite("t1"));
        assertFalse(another.isFavorite("t2"));
    }

    @Test
    public void searchSendsTheParameterMap() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("free", true);
        _service.requestTitlesWithSearchTerm("A", params, _recorder);
        _recorder.expect(2, "t1", "t3");
        assertRequested(() -> _service.hasTitlesWithSearchTerm("A", params));
        assertFalse(_service.hasTitlesWithSearchTerm("A", Collections.emptyMap()));

        _service.getTitlesWithSearchTerm("art", Collections.emptyMap(), _recorder);
        _recorder.expect(1, "t1");
    }

    @Test
    public void titlesForCategorySkipAnEmptyStoreUnlessForced() throws Exception {
        _service.getTitlesForCategory("a1", Collections.emptyMap(), 0, 10, false, _recorder);
        _recorder.expectNone();
        _service.getTitlesForCategory("a2", Collections.emptyMap(), 0, 10, true, _recorder);
        _recorder.expect(1);

        Map<String, Object> params = new HashMap<>();
        params.put("free", false);
        _service.requestTitlesForCategory("a1", params, 0, 10, false, _recorder);
        _recorder.expect(2, "t2");
        assertRequested(() -> _service.hasTitlesForCategoryAlreadyBeenRequested("a1", 0));
        _service.requestTitlesForCategory("a1", params, 0, 10, false, _recorder);
        _recorder.expect(1, "t2");
        _service.requestTitlesForCategory("a1", Collections.emptyMap(), 1, 10, true, _recorder);
        _recorder.expect(2, "t2");

        _service.getTitlesForCategory("a1", Collections.emptyMap(), 5, 10, false, _recorder);
        _recorder.expectNone();
        _service.getTitlesForCategory("a1", Collections.emptyMap(), 0, 10, false, _recorder);
        _recorder.expect(1, "t2");
    }

    @Test
    public void invalidatedCachesAreReadAgainFromTheStore() throws Exception {
        _service.getAllTitles(_recorder);
        _recorder.expect(1);
        _service.requestTitleWithIds(Arrays.asList("t1", "t4"), _recorder);
        _recorder.next();
        _service.getAllTitles(_recorder);
        _recorder.expect(1);

        _service.invalidateCaches();
        _service.getAllTitles(_recorder);
        _recorder.expect(1, "t1", "t4");
    }

    @Test
    public void stopLeavesListenersUnnotified() throws Exception {
        try (ServerSocket held = holdRequests()) {
            _service.requestAllTitles(_recorder);
            _service.requestTitleWithId("t1", _recorder);
            _service.requestTitlesWithSearchTerm("x", Collections.emptyMap(), _recorder);
            _service.requestTitlesForCategory("a1", Collections.emptyMap(), 0, 5, true, _recorder);
            _service.stopRequestAllTitles(_recorder);
            _service.stopRequestTitleWithId("t1", _recorder);
            _service.stopRequestTitlesWithSearchTerm("x", Collections.emptyMap(), _recorder);
            _service.stopRequestTitlesForCategory("a1", 0, _recorder);
            for (int i = 0; i < 4; i++)
                answer(held);
            assertRequested(() -> _service.hasAllTitleAlreadyBeenRequested()
                    && _service.hasTitleAlreadyBeenRequested("t1")
                    && _service.hasTitlesWithSearchTerm("x", Collections.emptyMap())
                    && _service.hasTitlesForCategoryAlreadyBeenRequested("a1", 0));
            _recorder.expectNone();
        }
    }

    @Test
    public void deprecatedRetrieveCalls() throws Exception {
        final List<Issue> issues = new ArrayList<>();
        _service.retrieveIssueAndSourcesForTitleID("t1", 60, (results, error) -> {
            issues.addAll(results);
            _recorder.onResult(results, error);
        });
        _recorder.expect(0, "i2", "i1");
        assertEquals(Arrays.asList("s2", "s3"), issues.get(0).getSources());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2026-06-01"), issues.get(0).getDate());

        _service.retrieveLatestIssuesForTitleID("t1", new SimpleDateFormat("yyyy-MM-dd").parse("2026-05-01"), 60, _recorder::onResult);
        _recorder.expect(0, "i2");
        _service.retrieveLatestIssuesForTitleID("bx", null, 60, _recorder::onResult);
        _recorder.expect(0, "i3");
        _service.retrieveTitleByID("t4", 0, _recorder::onResult);
        _recorder.expect(0, "t4");
        _service.retrieveTitlesForBundleID("bx", 60, _recorder::onResult);
        _recorder.expect(0, "t2", "t3");
        _service.retrieveTitles(60, 1, 2, _recorder::onResult);
        _recorder.expect(0, "t2", "t3");
        _service.retrieveTitlesWithPurchases(60, 0, 10, _recorder::onResult);
        _recorder.expect(0, "t2");
        _service.retrieveTitlesInCategory("a1", 60, _recorder::onResult);
        _recorder.expect(0, "t1", "t2");
        _service.retrieveTitlesBySearchTerm("WEEK", 60, _recorder::onResult);
        _recorder.expect(0, "t4");

        // Inside its ttl an answer is handed over again; past it the server is asked.
        stopServer();
        _service.retrieveTitles(60, 1, 2, _recorder::onResult);
        _recorder.expect(0, "t2", "t3");
        _service.retrieveTitleByID("t4", 60, _recorder::onResult);
        Answer answer = _recorder.next();
        assertEquals(ConnectionError.NETWORK_ERROR, answer.error);
        assertTrue(answer.ids.isEmpty());
    }
}
