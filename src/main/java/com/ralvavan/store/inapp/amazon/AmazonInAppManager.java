/*
 * Connects the store-neutral InAppManager API to Amazon's PurchasingService and routes each
 * response back to the caller that asked for it. Requests go out either straight to
 * PurchasingService or through an AmazonPurchaseObserver, which this class registers with as its
 * PurchaseListener. Answers come back through the listener callbacks below, which forward them to
 * the caller listener saved by the matching request method. Each listener field holds only the
 * latest caller, so a second request of the same kind replaces the first one's listener. The
 * sandbox flag stays false until onIsBillingSupportedResponse runs, and the purchase and restore
 * paths read it.
 */
package com.ralvavan.store.inapp.amazon;

import android.content.Context;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.PurchaseResponse;
import com.ralvavan.inapp.amazon.R;
import com.ralvavan.store.inapp.InAppManager;
import com.ralvavan.store.inapp.InAppManagerFactory;
import com.ralvavan.store.inapp.model.ItemData;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.ralvavan.store.inapp.model.TransactionData;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Amazon implementation of the InApp manager.
 *
 * @see InAppManager
 */
public class AmazonInAppManager extends InAppManager implements AmazonPurchaseObserver.PurchaseListener {

    private static final String LOG_TAG = "AmazonInAppManager";

    /**
     * Each field keeps the listener passed to its request method until a later call of that method
     * replaces it; only the billing-supported listener is cleared after use.
     */
    private InAppBillingSupportedListener _inAppBillingSupportedListener;
    private InAppBillingItemDatasListener _inAppBillingItemDatasListener;
    private InAppBillingPurchaseListener _inAppBillingPurchaseListener;
    private InAppBillingRestoreListener _inAppBillingRestoreListener;

    private Context _context;
    /**
     * Its constructor registers with PurchasingService, so every purchase, restore, product-data
     * and user-data response passes through it before reaching this class.
     */
    private AmazonPurchaseObserver _purchaseObserver;
    private AmazonSDKTester _amazonSDKTester;

    // sandbox
    private boolean _isSandboxMode;

    /**
     * Setting this instance as the observer's listener is what connects the observer's callbacks
     * to the on...Response methods below.
     */
    public AmazonInAppManager(Context context) {
        super(context);
        _isSandboxMode = false;
        _context = context;
        _purchaseObserver = new AmazonPurchaseObserver(context);
        _purchaseObserver.setPurchaseListener(this);
        _amazonSDKTester = new AmazonSDKTester(_context);
    }

    @Override
    public void runTest(String receipt, String signature) {
    }

    @Override
    public InAppManagerFactory.InAppStoreProfile getInAppStoreProfile() {
        return InAppManagerFactory.InAppStoreProfile.AMAZON;
    }

    @Override
    public boolean isItemDataSupported() {
        return true;
    }

    @Override
    public boolean isRestoreTransactionsEnabled() {
        return true;
    }

    /**
     * Reports the given receipt ID to PurchasingService as fulfilled; the purchase flow in this
     * class stops at onRequestShouldBeValidated and does not call this.
     */
    public void notifyFulfillment(String receipt) {
        PurchasingService.notifyFulfillment(receipt, FulfillmentResult.FULFILLED);
    }

    @Override
    public void requestInAppBillingSupported(InAppBillingSupportedListener inAppBillingSupportedListener) {
        // The listener must be stored before the next line, because the observer answers at once
        // by calling onIsBillingSupportedResponse, which reads this field.
        _inAppBillingSupportedListener = inAppBillingSupportedListener;
        _purchaseObserver.requestBillingSupported();
    }

    @Override
    public void requestPurchase(String skuAndroid, InAppItemType itemType, HashMap<String, String> developperPayload, InAppBillingPurchaseListener inAppBillingPurchaseListener) {

        Log.w(LOG_TAG, "Amazon requestPurchase" + (_isSandboxMode ? " in sandbox mode" : ""));

        _inAppBillingPurchaseListener = inAppBillingPurchaseListener;

        boolean requestPurchaseReady = true;

        // In sandbox mode, put the product in the database of products on the device
        if (_isSandboxMode) {
            // A null payload is written as an empty JSON object. setProduct returns false when
            // external storage is not mounted, the tester app is missing, or reading, parsing or
            // writing fails; the caller then gets error code 0 and no purchase request is sent.
            if (!_amazonSDKTester.setProduct(skuAndroid, new JSONObject(developperPayload != null ? developperPayload : new HashMap<String, String>()).toString())) {
                requestPurchaseReady = false;
                inAppBillingPurchaseListener.onInAppPurchaseError(0, _context.getString(R.string.afinappa_error), true);
            }
        }

        if (requestPurchaseReady) {
            // add the SKU as payload to know which product to redeem when the callback will be called
            if (developperPayload == null)
                developperPayload = new HashMap<>();
            // Added after the sandbox write, so the tester description does not list it; a
            // non-null caller map is changed in place, and any existing "sku" entry is
            // overwritten.
            developperPayload.put("sku", skuAndroid);

            // The observer saves this map under the new request ID, and the purchase callback
            // later reads it back by that ID; the returned ID is not used here.
            _purchaseObserver.initiatePurchaseRequest(skuAndroid, developperPayload);
        }
    }

    @Override
    public void requestRestoreTransactions(InAppBillingRestoreListener inAppBillingRestoreListener) {
        _inAppBillingRestoreListener = inAppBillingRestoreListener;

        // Passing true empties the observer's accumulated restore list, so transactions from an
        // earlier, unfinished restore are not delivered again.
        _purchaseObserver.initiatePurchaseUpdatesRequest(true);
    }

    @Override
    public void requestItemData(Set<String> skus, InAppBillingItemDatasListener inAppBillingItemDatasListener) {
        _inAppBillingItemDatasListener = inAppBillingItemDatasListener;

        // The answer arrives at the observer's onProductDataResponse, which converts it and calls
        // onItemDataResponse here.
        PurchasingService.getProductData(skus);
    }

    /**
     * Asynchronous task
     */
    private void requestAmazonUserId() {
        PurchasingService.getUserData();
    }

    @Override
    public void onPurchaseAmazonResponse(String reqId, String json, String sign) {
        Log.i(LOG_TAG, "onPurchaseAmazonResponse.");
        Log.d(LOG_TAG, "reqId:" + reqId + " sign:" + sign);
        Log.w(LOG_TAG, "payload = " + payloadFromAmazonReceip(json));

        String issueId = null;
        String titleId = null;
        String subscriptionId = null;
        try {
            // The payload value is itself a JSON string. For example, a receipt with payload
            // "{\"sku\":\"s1\",\"titleId\":\"t1\"}" gives titleId "t1", while issueId and
            // subscriptionId stay null because their keys are absent.
            JSONObject jsonObject = new JSONObject(payloadFromAmazonReceip(json));

            if (jsonObject.has("issueId"))
                issueId = jsonObject.getString("issueId");
            if (jsonObject.has("titleId"))
                titleId = jsonObject.getString("titleId");
            if (jsonObject.has("subscriptionId"))
                subscriptionId = jsonObject.getString("subscriptionId");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.e(LOG_TAG, "payloadFromAmazonReceip" + issueId + " - " + titleId + " - " + subscriptionId);

        // sign is always null from the observer and apiVersion is set to null, so the listener
        // receives only the receipt JSON and the ids taken from its payload.
        if (_inAppBillingPurchaseListener != null)
        {
            PurchaseData purchaseData = new PurchaseData();
            purchaseData.setRequestId(reqId);
            purchaseData.setReceipJson(json);
            purchaseData.setSignature(sign);
            purchaseData.setIssueId(issueId);
            purchaseData.setSubscriptionId(subscriptionId);
            purchaseData.setTitleId(titleId);
            purchaseData.setPayload(payloadFromAmazonReceip(json));
            purchaseData.setApiVersion(null);
            purchaseData.setIsSandboxMode(_isSandboxMode);

            _inAppBillingPurchaseListener.onRequestShouldBeValidated(purchaseData);
        }
        else
            Log.e(LOG_TAG, "_inAppBillingPurchaseListener is null.");
    }

    @Override
    public void onRestoreAmazonResponse(List<TransactionData> transactionDatas) {
        Log.e(LOG_TAG, "onRestoreAmazonResponse.");
        // Outside sandbox mode each TransactionData keeps its own default flag.
        if (_isSandboxMode) {
            for (TransactionData data : transactionDatas) {
                data.setIsSandboxMode(_isSandboxMode);
            }
        }
        if (_inAppBillingRestoreListener != null)
            _inAppBillingRestoreListener.onTransactionsRestored(transactionDatas);
    }

    @Override
    public void onRestoreAmazonResponseFailed() {
        Log.e(LOG_TAG, "onRestoreAmazonResponseFailed.");
        // Failure is reported with code 0 and an empty message; the cause is not passed on.
        if (_inAppBillingRestoreListener != null)
            _inAppBillingRestoreListener.onTransactionsFailed(0, "");
    }

    @Override
    public void onPurchaseAmazonError(String userId, String errorMsg, PurchaseResponse.RequestStatus status) {
        Log.e(LOG_TAG, "onPurchaseAmazonError.");
        // The observer always passes an empty errorMsg. ALREADY_PURCHASED maps to code 2,
        // INVALID_SKU to code 4 (with a sandbox hint text only in sandbox mode), and every other
        // status to code 0.
        if (status == PurchaseResponse.RequestStatus.ALREADY_PURCHASED)
            _inAppBillingPurchaseListener.onInAppPurchaseError(2, errorMsg, true);
        else if (status == PurchaseResponse.RequestStatus.INVALID_SKU) {
            String errorMessage = "";
            if (_isSandboxMode)
                errorMessage = _context.getString(R.string.afinappa_sandbox_invalid_sku);
            _inAppBillingPurchaseListener.onInAppPurchaseError(4, errorMessage, true);
        }
        else
            _inAppBillingPurchaseListener.onInAppPurchaseError(0, errorMsg, true);
    }

    @Override
    public void onIsBillingSupportedResponse(boolean isSandboxMode) {
        _isSandboxMode = isSandboxMode;
        // In sandbox mode, support also needs the tester app to be installed; for example sandbox
        // true with no tester app gives false. Outside sandbox mode it is always true.
        boolean supported = (_isSandboxMode ? isSandboxMode && _amazonSDKTester.isSdkTesterAvailable() : true);
        Log.i(LOG_TAG, "Amazon is billing supported : " + supported + " (Sandbox=" + isSandboxMode + " / SdkTesterAvailable=" + _amazonSDKTester.isSdkTesterAvailable() + ")");
        if (_inAppBillingSupportedListener != null) {
            _inAppBillingSupportedListener.onInAppBillingSupported(this, supported, _isSandboxMode);
            // Cleared so that a later call to this method notifies nobody unless
            // requestInAppBillingSupported has supplied a new listener.
            _inAppBillingSupportedListener = null;
        }
    }

    @Override
    public void onItemDataResponse(List<ItemData> items) {
        if (_inAppBillingItemDatasListener != null)
            _inAppBillingItemDatasListener.onItemDataReceived(items);
    }

    @Override
    public void onAmazonUserIdResponse(boolean requestSuccessful, String userId) {
        // The user ID result is only logged; it is not stored or forwarded.
        Log.d(LOG_TAG, "requestSuccessful:" + requestSuccessful + " userId:" + userId);
    }

    /**
     * Returns the string under "payload", or null when the JSON cannot be parsed or has no such
     * key, because getString throws in both cases.
     */
    private static String payloadFromAmazonReceip(String json) {
        String result = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            result = jsonObject.getString("payload");
            Log.i("BillingUtils", "payloadFromReceip, payload = " + result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
