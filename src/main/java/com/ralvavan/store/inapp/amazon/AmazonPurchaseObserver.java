/*
 * Receives every PurchasingService callback and turns the raw responses into the module's ItemData
 * and TransactionData models and receipt JSON strings for a single PurchaseListener. When a
 * purchase is started, its payload map is saved in a private SharedPreferences file under the
 * request ID. When the purchase response arrives, the payload is read back by that ID and embedded
 * as a string in the receipt JSON. Restore responses come in pages: non-subscription receipts
 * build up in a list while hasMore is true, and the whole list is delivered once.
 * requestBillingSupported and onPurchaseResponse call the listener without checking it, so
 * setPurchaseListener must come first.
 */
package com.ralvavan.store.inapp.amazon;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.ralvavan.store.inapp.model.ItemData;
import com.ralvavan.store.inapp.model.TransactionData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purchase observer for Amazon InApps.
 */
public class AmazonPurchaseObserver implements PurchasingListener {

    /**
     * Name of the SharedPreferences file that maps request IDs to saved purchase payload JSON.
     */
    private static final String AVE_PAYLOAD_SAVE = "AFAvePayloadFile";
    private static final String TAG = "AmazonPurchaseObserver";

    private Context _context;
    private PurchaseListener _purchaseListener;

    /**
     * Set to false in the constructor and not reassigned in this class, yet reported to the
     * listener as the sandbox flag.
     */
    private boolean _isSdkAvailable;
    /**
     * Collects restored transactions across pages; it is emptied when a restore starts with
     * resetStacked true and after a successful delivery.
     */
    private List<TransactionData> _transactionsRestoring;

    public AmazonPurchaseObserver(Context context) {
        _context = context;
        _isSdkAvailable = false;
        _transactionsRestoring = new ArrayList<>();
        // Registration sends all PurchasingService responses for this context here, including
        // product and user data that the manager requests directly.
        PurchasingService.registerListener(_context, this);
    }

    public void setPurchaseListener(PurchaseListener purchaseListener) {
        _purchaseListener = purchaseListener;
    }

    public void requestBillingSupported() {
        // The answer is given at once, within this call, rather than through a later service
        // callback.
        _purchaseListener.onIsBillingSupportedResponse(_isSdkAvailable);
    }

    @Override
    public void onUserDataResponse(UserDataResponse userDataResponse) {
        // The user ID is read before the status is checked.
        String userId = userDataResponse.getUserData().getUserId();

        boolean requestSuccessful = userDataResponse.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL;
        if (_purchaseListener != null)
            _purchaseListener.onAmazonUserIdResponse(requestSuccessful, userId);
    }

    @Override
    public void onProductDataResponse(ProductDataResponse productDataResponse) {
        Log.w("AmazonInApp", "on item data response");

        // Each Product value becomes one ItemData, in the order of the map's key set.
        List<ItemData> items = itemDataResponseToList(productDataResponse.getProductData());

        if (_purchaseListener != null)
            _purchaseListener.onItemDataResponse(items);
    }

    /**
     * Called when the Purchasing Service responds to the <code>initiatePurchaseRequest</code>
     * call. A successful purchase is forwarded with its receipt as JSON, any other status as an error.
     *
     * @param purchaseResponse The response of a purchase request.
     */
    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        Log.w(TAG, "onPurchaseResponse.");
        Log.d(TAG, purchaseResponse.getRequestId() + " : " + purchaseResponse.getRequestStatus());

        if (purchaseResponse.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            Log.d(TAG, "Purchase successful status : " + purchaseResponse.getRequestStatus().name() + ".");

            // The request ID string here is the same key used when the payload was saved in
            // initiatePurchaseRequest, which is how the payload is found again.
            String json = responseToJson(purchaseResponse, true);
            // No signature is produced for Amazon receipts, so null is passed.
            _purchaseListener.onPurchaseAmazonResponse(purchaseResponse.getRequestId().toString(), json, null);
        }
        else {
            Log.e(TAG, "Purchase failed status : " + purchaseResponse.getRequestStatus().name() + ".");

            // The error message is always empty; the manager turns the status into an error code.
            _purchaseListener.onPurchaseAmazonError(purchaseResponse.getUserData().getUserId(), "", purchaseResponse.getRequestStatus());
        }
    }

    /**
     * Called when the Purchasing Service responds to the <code>initiatePurchaseUpdatesRequest</code> call.
     * Receipts are collected until there are no more, then passed to the listener.
     *
     * @param purchaseUpdatesResponse The response of a purchase updates request.
     */
    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        Log.w(TAG, "on purchase updates response : " + purchaseUpdatesResponse);

        if (purchaseUpdatesResponse.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            Collection<Receipt> receipts = purchaseUpdatesResponse.getReceipts();
            // Each non-subscription receipt becomes a TransactionData holding only the receipt
            // JSON, with signature and API version left null.
            for (Receipt receipt : receipts) {
                // subscription receipts are skipped
                if (receipt.getProductType() != ProductType.SUBSCRIPTION) {
                    // The user ID comes from this page's response and is stored as sessionID in
                    // the receipt JSON.
                    String receiptToJson = receiptToJson(receipt, purchaseUpdatesResponse.getUserData().getUserId());
                    TransactionData data = new TransactionData();
                    data.setReceipJson(receiptToJson);
                    data.setSignature(null);
                    data.setApiVersion(null);
                    _transactionsRestoring.add(data);
                }
            }
            // The next page is requested with resetStacked false, so receipts gathered so far are
            // kept; its response comes back to this method.
            if (purchaseUpdatesResponse.hasMore())
                initiatePurchaseUpdatesRequest(false);
            else {
                if (_purchaseListener != null) {
                    // A copy is passed so that clearing the list afterwards does not empty the
                    // listener's list. Without a listener the entries stay until the next restore
                    // that starts with reset.
                    _purchaseListener.onRestoreAmazonResponse(new ArrayList<>(_transactionsRestoring));
                    _transactionsRestoring.clear();
                }
            }
        }
        else {
            // A failure on any page drops delivery; receipts from earlier pages stay in the list
            // until the next reset.
            if (_purchaseListener != null)
                _purchaseListener.onRestoreAmazonResponseFailed();
        }
    }

    public String initiatePurchaseRequest(String skuAndroid, HashMap<String, String> payload) {
        Log.w("AmazonInApp", "initiate purchase request");
        // The RequestId returned by purchase, turned into a string, becomes the preferences key
        // for the payload.
        String requestID = PurchasingService.purchase(skuAndroid).toString();
        // do we have a payload in this purchase request ?
        if (payload != null)
            saveRequestPayload(requestID, new JSONObject(payload));

        return requestID;
    }

    public String initiatePurchaseUpdatesRequest(boolean resetStacked) {

        // Only the first call of a restore resets the list; follow-up page calls pass false.
        if (resetStacked)
            _transactionsRestoring.clear();

        // The reset argument of getPurchaseUpdates is true on every call, including follow-up
        // pages.
        return PurchasingService.getPurchaseUpdates(true).toString();
    }

    /**
     * Save with the SharedPreferences, the payload with its associated request ID.
     *
     * @param requestID
     * @param jsonPayload
     */
    private void saveRequestPayload(String requestID, JSONObject jsonPayload) {
        // in the payload there may be issueId, subscriptionId, titleId
        SharedPreferences sp = _context.getSharedPreferences(AVE_PAYLOAD_SAVE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString(requestID, jsonPayload.toString());
        // apply writes in the background; no entry is ever removed from this file in this class.
        editor.apply();
    }

    // convert a Receipt object into a JSON one, to create an Transaction AF SDK object later
    private String receiptToJson(Receipt receipt, String userID) {
        // For example, user "u1", receipt "r1" and sku "s1" give
        // {"sessionID":"u1","purchaseToken":"r1","sku":"s1","store":"amazonAppStore"}; unlike
        // purchase receipts, there is no payload key.
        Map<String, String> receiptJson = new HashMap<>();

        receiptJson.put("sessionID", userID);
        receiptJson.put("purchaseToken", receipt.getReceiptId());
        receiptJson.put("sku", receipt.getSku());
        receiptJson.put("store", "amazonAppStore");

        JSONObject object = new JSONObject(receiptJson);
        return object.toString();
    }

    // convert a PurchaseResponse object into a JSON one, to create a Transaction AF SDK object later
    private String responseToJson(PurchaseResponse purchaseResponse, boolean addRequestPayload) {
        // There is no sku key here; the manager puts the sku into the saved payload instead, so it
        // arrives nested under "payload".
        Map<String, String> receiptJson = new HashMap<>();

        receiptJson.put("sessionID", purchaseResponse.getUserData().getUserId());
        receiptJson.put("purchaseToken", purchaseResponse.getReceipt().getReceiptId());
        receiptJson.put("store", "amazonAppStore");

        // The saved object is turned back into a string, so the receipt holds it as a string
        // value, for example {"payload":"{\"sku\":\"s1\"}"}, which the manager parses a second
        // time.
        String requestPayload = retreiveRequestPayload(purchaseResponse.getRequestId().toString()).toString();
        if (requestPayload != null && addRequestPayload)
            receiptJson.put("payload", requestPayload);

        JSONObject object = new JSONObject(receiptJson);
        return object.toString();
    }

    private List<ItemData> itemDataResponseToList(Map<String, Product> datas) {
        List<ItemData> items = new ArrayList<ItemData>();
        Set<String> keys = datas.keySet();
        for (String key : keys) {
            // The value is fetched by key, so each ItemData matches one map entry.
            items.add(amazonItemToItemData(datas.get(key)));
        }
        return items;
    }

    /**
     * The price is copied as the formatted string that Product returns.
     */
    private ItemData amazonItemToItemData(Product item) {
        ItemData itemData = new ItemData(item.getSku());
        itemData.setTitle(item.getTitle());
        itemData.setDescription(item.getDescription());
        itemData.setPrice(item.getPrice());
        itemData.setIconUrl(item.getSmallIconUrl());
        return itemData;
    }

    /**
     * Return the payload of a request given his requestID
     *
     * @param requestID
     * @return
     */
    private JSONObject retreiveRequestPayload(String requestID) {
        SharedPreferences sp = _context.getSharedPreferences(AVE_PAYLOAD_SAVE, Context.MODE_PRIVATE);
        // An unknown request ID gives an empty string, which fails to parse and makes this method
        // return null.
        String payload = sp.getString(requestID, "");
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(payload);
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * Implemented by AmazonInAppManager, with one method for each response kind; restored
     * transactions arrive as one list per restore.
     */
    public interface PurchaseListener {

        void onAmazonUserIdResponse(boolean requestSuccessful, String userId);

        void onIsBillingSupportedResponse(boolean result);

        void onItemDataResponse(List<ItemData> items);

        void onPurchaseAmazonResponse(String reqId, String json, String sign);

        void onPurchaseAmazonError(String userId, String errorMsg, PurchaseResponse.RequestStatus status);

        void onRestoreAmazonResponse(List<TransactionData> transactionDatas);

        void onRestoreAmazonResponseFailed();
    }
}
