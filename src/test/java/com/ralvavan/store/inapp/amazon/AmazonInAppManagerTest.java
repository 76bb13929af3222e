/*
 * Tests AmazonInAppManager against PurchasingService, whose catalog setUp fills with one product
 * of each type and whose paid flag tearDown resets to false. A Recorder stands in for both the
 * purchase and the restore listener and keeps every call it gets. PurchasingService posts its
 * answers to the main looper, so answer() must be called before they reach the manager and the
 * Recorder; purchase() joins a request with that step. The tests cover the billing support answer,
 * item data, purchase errors and payload ids, fulfillment and restore.
 */
package com.ralvavan.store.inapp.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.ralvavan.store.inapp.InAppManager;
import com.ralvavan.store.inapp.InAppManagerFactory;
import com.ralvavan.store.inapp.model.ItemData;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.ralvavan.store.inapp.model.TransactionData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AmazonInAppManagerTest {

    private final Context _context = RuntimeEnvironment.getApplication();
    private AmazonInAppManager _manager;
    /**
     * One Recorder per test; it collects every purchase and restore answer of that test.
     */
    private final Recorder _recorder = new Recorder();

    /** Records what the purchase and restore listeners are told. */
    private static class Recorder implements InAppManager.InAppBillingPurchaseListener, InAppManager.InAppBillingRestoreListener {
        /**
         * One entry per onRequestShouldBeValidated call, so one per successful purchase.
         */
        final List<PurchaseData> purchases = new ArrayList<>();
        /**
         * Kept in step with errorMessages: the code and message of an error share the same index.
         */
        final List<Integer> errorCodes = new ArrayList<>();
        final List<String> errorMessages = new ArrayList<>();
        /**
         * Holds the list from the last successful restore; it stays null until one succeeds.
         */
        List<TransactionData> restored;
        int restoreFailures;

        @Override
        public void onRequestShouldBeValidated(PurchaseData purchaseData) {
            purchases.add(purchaseData);
        }

        @Override
        public void onInAppPurchaseError(int errorCode, String errorMessage, boolean showMessage) {
            errorCodes.add(errorCode);
            errorMessages.add(errorMessage);
        }

        @Override
        public void onTransactionsRestored(List<TransactionData> transactionDatas) {
            restored = transactionDatas;
        }

        @Override
        public void onTransactionsFailed(int errorCode, String errorMessage) {
            restoreFailures++;
        }
    }

    @Before
    public void setUp() {
        // addProduct replaces by SKU, so adding the same products before every test keeps one
        // catalog entry each.
        PurchasingService.addProduct(new Product("magazine.issue", ProductType.CONSUMABLE, "2.99", "One issue", "The latest issue", "icon1.png"));
        PurchasingService.addProduct(new Product("magazine.archive", ProductType.ENTITLED, "9.99", "Archive", "Every past issue", "icon2.png"));
        PurchasingService.addProduct(new Product("magazine.monthly", ProductType.SUBSCRIPTION, "4.99", "Monthly", "Each month", "icon3.png"));
        _manager = new AmazonInAppManager(_context);
    }

    @After
    public void tearDown() {
        // paid is a static field of PurchasingService, so it is reset here to keep a paid state
        // from carrying into later tests, which expect the unpaid default.
        PurchasingService.setPaid(false);
    }

    /**
     * Until this runs, no posted answer has reached a listener; itemDataComesForTheCatalogSkusOnly
     * checks that the list is still empty before it.
     */
    private static void answer() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Always asks for an ENTITLEMENT, whatever the SKU's product type, and then delivers the
     * answer.
     */
    private void purchase(String sku, HashMap<String, String> payload) {
        _manager.requestPurchase(sku, InAppManager.InAppItemType.ENTITLEMENT, payload, _recorder);
        answer();
    }

    @Test
    public void billingSupportIsToldOnceToEachListener() {
        final List<Boolean> first = new ArrayList<>();
        // Answered during the call without answer(): supported true and sandbox false give [true,
        // false].
        _manager.requestInAppBillingSupported((manager, supported, isSandboxMode) -> {
            assertSame(_manager, manager);
            first.add(supported);
            first.add(isSandboxMode);
        });
        assertEquals(Arrays.asList(true, false), first);

        final List<Boolean> second = new ArrayList<>();
        // A second listener gets its own single answer, and the first list stays at size 2, so the
        // first listener is not called again.
        _manager.requestInAppBillingSupported((manager, supported, isSandboxMode) -> second.add(supported));
        assertEquals(Arrays.asList(true), second);
        assertEquals(2, first.size());

        assertEquals(InAppManagerFactory.InAppStoreProfile.AMAZON, _manager.getInAppStoreProfile());
        assertTrue(_manager.isItemDataSupported());
        assertTrue(_manager.isRestoreTransactionsEnabled());
    }

    @Test
    public void itemDataComesForTheCatalogSkusOnly() {
        final List<ItemData> received = new ArrayList<>();
        // PurchasingService leaves out SKUs that are not in its catalog, so three SKUs asked give
        // two items.
        _manager.requestItemData(new HashSet<>(Arrays.asList("magazine.issue", "magazine.archive", "unknown.sku")), received::addAll);
        assertTrue(received.isEmpty());
        answer();

        assertEquals(2, received.size());
        // Set order is not fixed, so each item is checked by its SKU instead of by position.
        for (ItemData item : received) {
            if (item.getSku().equals("magazine.issue")) {
                assertEquals("One issue", item.getTitle());
                assertEquals("2.99", item.getPrice());
            } else {
                assertEquals("magazine.archive", item.getSku());
                assertEquals("Every past issue", item.getDescription());
                // The icon URL is expected to be the Product's smallIconUrl.
                assertEquals("icon2.png", item.getIconUrl());
            }
        }
    }

    @Test
    public void unpaidStoreRefusesAndUnknownSkuIsInvalid() {
        // Unpaid, PurchasingService answers FAILED, expected as error code 0; an unknown SKU gives
        // INVALID_SKU, expected as code 4. Both have an empty message, and null and empty payloads
        // are both accepted.
        purchase("magazine.issue", null);
        purchase("unknown.sku", new HashMap<>());
        assertEquals(Arrays.asList(0, 4), _recorder.errorCodes);
        assertEquals(Arrays.asList("", ""), _recorder.errorMessages);
        assertTrue(_recorder.purchases.isEmpty());
    }

    @Test
    public void paidPurchaseCarriesPayloadIdsUntilFulfilled() throws Exception {
        PurchasingService.setPaid(true);
        HashMap<String, String> payload = new HashMap<>();
        payload.put("issueId", "issue-7");
        payload.put("titleId", "title-3");
        // Each payload entry is expected to come back through its own PurchaseData getter.
        payload.put("subscriptionId", "sub-1");
        purchase("magazine.archive", payload);

        assertEquals(1, _recorder.purchases.size());
        PurchaseData data = _recorder.purchases.get(0);
        assertEquals("issue-7", data.getIssueId());
        assertEquals("title-3", data.getTitleId());
        assertEquals("sub-1", data.getSubscriptionId());
        assertEquals("magazine.archive", new JSONObject(data.getPayload()).getString("sku"));
        assertNull(data.getSignature());
        assertFalse(data.isSandboxMode());
        // The receipt JSON's purchaseToken is kept so the purchase can be fulfilled later in this
        // test.
        String receipt = new JSONObject(data.getReceipJson()).getString("purchaseToken");

        // The first receipt is not yet fulfilled, so PurchasingService answers ALREADY_PURCHASED,
        // expected as error code 2; no new purchase is recorded.
        purchase("magazine.archive", new HashMap<>());
        assertEquals(Arrays.asList(2), _recorder.errorCodes);

        // After this the same SKU can be bought again, so the test expects the token to reach
        // PurchasingService as a FULFILLED receipt id.
        _manager.notifyFulfillment(receipt);
        purchase("magazine.archive", null);
        assertEquals(2, _recorder.purchases.size());
        // A null payload gives no issue id.
        assertNull(_recorder.purchases.get(1).getIssueId());
    }

    @Test
    public void restoreSkipsSubscriptionsAndReportsFailure() throws Exception {
        // Unpaid, the restore is answered with FAILED, which is expected to call
        // onTransactionsFailed once.
        _manager.requestRestoreTransactions(_recorder);
        answer();
        assertEquals(1, _recorder.restoreFailures);

        PurchasingService.setPaid(true);
        // One purchase of each product type, so the restore has a consumable, an entitlement and a
        // subscription receipt to return.
        purchase("magazine.issue", null);
        purchase("magazine.archive", null);
        purchase("magazine.monthly", null);
        // PurchasingService returns every receipt, the subscription's too, so leaving
        // magazine.monthly out is up to the manager.
        _manager.requestRestoreTransactions(_recorder);
        answer();

        List<String> skus = new ArrayList<>();
        for (TransactionData data : _recorder.restored)
            skus.add(new JSONObject(data.getReceipJson()).getString("sku"));
        // containsAll rather than equals, because PurchasingService's receipt list is static and
        // never cleared, so it may also hold receipts from other purchases.
        assertTrue(skus.containsAll(Arrays.asList("magazine.issue", "magazine.archive")));
        assertFalse(skus.contains("magazine.monthly"));
    }
}
