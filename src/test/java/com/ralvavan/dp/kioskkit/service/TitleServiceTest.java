/*
 * Drives the title service from the shared factory against a KioskServer, reading answers from the
 * Recorder. The tests check paging and the free filter, lookups by id, favorites, search, category
 * pages with and without force, cache invalidation, and stop. The last test covers the retrieve…
 * calls, which answer through a results-and-error callback with no flags and reuse an answer only
 * while its ttl lasts.
 */
package com.ralvavan.dp.kioskkit.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        // With no arguments, every title comes back, and the get that follows gives the same list
        // from the store.
        _recorder.expect(2, "globe", "goal", "markets", "daily", "wheels");
        assertRequested(() -> _service.hasAllTitleAlreadyBeenRequested());
        _service.getAllTitles(_recorder);
        _recorder.expect(1, "globe", "goal", "markets", "daily", "wheels");

        // The first flag limits the result to free titles, which are goal and daily as the get
        // further down shows. Start 1 skips goal, leaving daily.
        _service.requestAllTitles(true, 1, 5, true, _recorder);
        _recorder.expect(2, "daily");
        // The last flag is not part of the key: asking with false still finds the forced request.
        assertRequested(() -> _service.hasAllTitleAlreadyBeenRequested(true, 1, 5, false));
        // Not forced, and already requested: answered from the cache.
        _service.requestAllTitles(true, 1, 5, false, _recorder);
        _recorder.expect(1, "daily");

        _service.getAllTitles(true, 0L, 10L, _recorder);
        _recorder.expect(1, "goal", "daily");
        // Without the filter, start 1 with count 2 skips globe and gives goal and markets.
        _service.getAllTitles(false, 1L, 2L, _recorder);
        _recorder.expect(1, "goal", "markets");

        // A listener that asks again from its answer is answered too.
        _service.requestAllTitles(true, 1, 5, true, (titles, flags, error) -> _service.requestAllTitles(true, 1, 5, true, _recorder));
        // Only the inner call's answer reaches _recorder, because the outer lambda records nothing
        // itself.
        _recorder.expect(2, "daily");
    }

    @Test
    public void titlesByIdAndByIdList() throws Exception {
        _service.requestTitleWithIds(Arrays.asList("wheels", "globe"), _recorder);
        // The answer follows the server's order, globe before wheels, even though wheels was asked
        // for first; the has check takes the list as it was asked.
        _recorder.expect(2, "globe", "wheels");
        assertRequested(() -> _service.hasTitleIdsAlreadyBeenRequested(Arrays.asList("wheels", "globe")));
        _service.requestTitleWithId("goal", _recorder);
        _recorder.expect(2, "goal");
        assertRequested(() -> _service.hasTitleAlreadyBeenRequested("goal"));
        assertFalse(_service.hasTitleAlreadyBeenRequested("daily"));

        _service.getTitleWithId("goal", _recorder);
        _recorder.expect(1, "goal");
        _service.getTitleWithIds(Arrays.asList("goal", "wheels", "daily"), _recorder);
        // daily is left out because only ids the store holds come back, in the store's order.
        _recorder.expect(1, "goal", "wheels");
    }

    @Test
    public void favoritesOutliveTheService() {
        assertFalse(_service.isFavorite("daily"));
        _service.setFavorite("daily", true);
        _service.setFavorite("globe", true);
        _service.setFavorite("globe", false);

        // A service from a second factory reads the same favorites, so they are kept outside the
        // service instance; setting false undoes an earlier true.
        TitleServiceInterface another = new KioskKitServiceFactoryImpl(_context).getTitleService();
        assertTrue(another.isFavorite("daily"));
        assertFalse(another.isFavorite("globe"));
    }

    @Test
    public void searchSendsTheParameterMap() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("free", true);
        _service.requestTitlesWithSearchTerm("O", params, _recorder);
        _recorder.expect(2, "goal", "daily");
        assertRequested(() -> _service.hasTitlesWithSearchTerm("O", params));
        assertFalse(_service.hasTitlesWithSearchTerm("O", Collections.emptyMap()));

        // The store search uses the term and ignores the empty map.
        _service.getTitlesWithSearchTerm("goal", Collections.emptyMap(), _recorder);
        _recorder.expect(1, "goal");
    }

    @Test
    public void titlesForCategorySkipAnEmptyStoreUnlessForced() throws Exception {
        // With an empty store and no force, the get stays silent both times; when forced, it
        // answers an empty list with flags 1.
        _service.getTitlesForCategory("world", Collections.emptyMap(), 0, 10, false, _recorder);
        _service.getTitlesForCategory("world", Collections.emptyMap(), 0, 10, false, _recorder);
        _recorder.expectNone();
        _service.getTitlesForCategory("economy", Collections.emptyMap(), 0, 10, true, _recorder);
        _recorder.expect(1);

        Map<String, Object> params = new HashMap<>();
        params.put("free", false);
        _service.requestTitlesForCategory("world", params, 0, 10, false, _recorder);
        _recorder.expect(2, "globe");
        // The key is the category and start only; neither the params nor the count play a part.
        assertRequested(() -> _service.hasTitlesForCategoryAlreadyBeenRequested("world", 0));
        // The same request without force is answered from the cache with flags 1, while a forced
        // request at start 1 goes to the server.
        _service.requestTitlesForCategory("world", params, 0, 10, false, _recorder);
        _recorder.expect(1, "globe");
        _service.requestTitlesForCategory("world", Collections.emptyMap(), 1, 10, true, _recorder);
        _recorder.expect(2, "daily");

        // Start 5 finds nothing and, without force, stays silent. Start 0 still gives only globe,
        // the page requested at 0, and not daily from the page at 1.
        _service.getTitlesForCategory("world", Collections.emptyMap(), 5, 10, false, _recorder);
        _recorder.expectNone();
        _service.getTitlesForCategory("world", Collections.emptyMap(), 0, 10, false, _recorder);
        _recorder.expect(1, "globe");
    }

    @Test
    public void invalidatedCachesAreReadAgainFromTheStore() throws Exception {
        // The get's first empty result is reused even after the request by ids has stored daily
        // and wheels, until invalidateCaches makes the store be read again.
        _service.getAllTitles(_recorder);
        _recorder.expect(1);
        _service.requestTitleWithIds(Arrays.asList("daily", "wheels"), _recorder);
        _recorder.next();
        _service.getAllTitles(_recorder);
        _recorder.expect(1);

        // A listener answered from the cache is not told again when the store is read anew.
        Recorder other = new Recorder();
        _service.invalidateCaches();
        _service.getAllTitles(other);
        other.expect(1, "daily", "wheels");
        _recorder.expectNone();
    }

    @Test
    public void stopLeavesListenersUnnotified() throws Exception {
        // Four requests are held and stopped before any answer. Each still completes and marks its
        // key, but no listener is told.
        try (ServerSocket held = holdRequests()) {
            _service.requestAllTitles(_recorder);
            _service.requestTitleWithId("daily", _recorder);
            _service.requestTitlesWithSearchTerm("x", Collections.emptyMap(), _recorder);
            _service.requestTitlesForCategory("world", Collections.emptyMap(), 0, 5, true, _recorder);
            _service.stopRequestAllTitles(_recorder);
            _service.stopRequestTitleWithId("daily", _recorder);
            _service.stopRequestTitlesWithSearchTerm("x", Collections.emptyMap(), _recorder);
            _service.stopRequestTitlesForCategory("world", 0, _recorder);
            for (int i = 0; i < 4; i++)
                answer(held);
            assertRequested(() -> _service.hasAllTitleAlreadyBeenRequested()
                    && _service.hasTitleAlreadyBeenRequested("daily")
                    && _service.hasTitlesWithSearchTerm("x", Collections.emptyMap())
                    && _service.hasTitlesForCategoryAlreadyBeenRequested("world", 0));
            _recorder.expectNone();
        }
    }

    @Test
    public void deprecatedRetrieveCalls() throws Exception {
        final List<Issue> issues = new ArrayList<>();
        _service.retrieveIssueAndSourcesForTitleID("daily", 60, (results, error) -> {
            issues.addAll(results);
            _recorder.onResult(results, error);
        });
        // The callback both keeps the issues, so their sources and date can be checked, and
        // records their ids.
        _recorder.expect(0, "daily-1208", "daily-1201");
        assertEquals(1, issues.get(0).getSources().size());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-08"), issues.get(0).getDate());

        _service.retrieveLatestIssuesForTitleID("daily", new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-05"), 60, _recorder::onResult);
        _recorder.expect(0, "daily-1208");
        // A null date is accepted and still yields an issue list.
        _service.retrieveLatestIssuesForTitleID("press", null, 60, _recorder::onResult);
        _recorder.expect(0, "press-12");
        _service.retrieveTitleByID("wheels", 0, _recorder::onResult);
        _recorder.expect(0, "wheels");
        _service.retrieveTitlesForBundleID("press", 60, _recorder::onResult);
        _recorder.expect(0, "globe", "markets");
        _service.retrieveTitles(60, 1, 2, _recorder::onResult);
        _recorder.expect(0, "goal", "markets");
        _service.retrieveTitlesWithPurchases(60, 0, 10, _recorder::onResult);
        _recorder.expect(0, "globe");
        _service.retrieveTitlesInCategory("world", 60, _recorder::onResult);
        _recorder.expect(0, "globe", "daily");
        _service.retrieveTitlesBySearchTerm("WHEEL", 60, _recorder::onResult);
        _recorder.expect(0, "wheels");

        // Inside its ttl an answer is handed over again; past it the server is asked.
        stopServer();
        // These are the same arguments as earlier with a ttl of 60, so the earlier answer is
        // handed over again although the server is down.
        _service.retrieveTitles(60, 1, 2, _recorder::onResult);
        _recorder.expect(0, "goal", "markets");
        // wheels was last fetched with a ttl of 0, so this call goes to the stopped server and
        // fails with NETWORK_ERROR and no titles.
        _service.retrieveTitleByID("wheels", 60, _recorder::onResult);
        Answer answer = _recorder.next();
        assertEquals(ConnectionError.NETWORK_ERROR, answer.error);
        assertTrue(answer.ids.isEmpty());
    }
}
