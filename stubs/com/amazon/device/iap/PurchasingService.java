/*
 * Stand-in for the Amazon IAP SDK's billing service (see README): no Amazon store app is reached.
 * Its catalog is filled by addProduct, the host's part. It answers as for a user who has not paid:
 * a catalog SKU's purchase fails and a restore fails; only a test's own setPaid(true) lets a
 * purchase go through. Every request returns a new RequestId and is answered later, on the main
 * looper, to the registered listener.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingService {

    private static final UserData USER = new UserData("stand-in-user");
    private static final Map<String, Product> CATALOG = new LinkedHashMap<>();
    private static final List<Receipt> RECEIPTS = new ArrayList<>();
    private static final Set<String> FULFILLED = new HashSet<>();
    private static PurchasingListener listener;
    private static boolean paid;

    private PurchasingService() {
    }

    /** Stand-in only: the host puts a product on sale. */
    public static synchronized void addProduct(Product product) {
        CATALOG.put(product.getSku(), product);
    }

    /** Stand-in only, for tests: whether the user's purchases go through. */
    public static synchronized void setPaid(boolean userHasPaid) {
        paid = userHasPaid;
    }

    /**
     * The context is ignored in this stub, which only keeps the listener; the Amazon SDK uses it
     * to connect to the Appstore.
     */
    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getUserData() {
        answer(() -> listener.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, USER)));
        return new RequestId();
    }

    /**
     * Unknown SKUs are dropped without a trace here; the Amazon SDK lists them in the response's
     * unavailable SKUs.
     */
    public static synchronized RequestId getProductData(Set<String> skus) {
        final Map<String, Product> products = new LinkedHashMap<>();
        for (String sku : skus) {
            if (CATALOG.containsKey(sku))
                products.put(sku, CATALOG.get(sku));
        }
        answer(() -> listener.onProductDataResponse(new ProductDataResponse(products)));
        return new RequestId();
    }

    public static synchronized RequestId purchase(String sku) {
        RequestId requestId = new RequestId();
        Product product = CATALOG.get(sku);
        PurchaseResponse.RequestStatus status;
        Receipt receipt = null;
        if (product == null)
            status = PurchaseResponse.RequestStatus.INVALID_SKU;
        else if (!paid)
            status = PurchaseResponse.RequestStatus.FAILED;
        else if (unfulfilled(sku) != null)
            status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
        else {
            status = PurchaseResponse.RequestStatus.SUCCESSFUL;
            receipt = new Receipt(UUID.randomUUID().toString(), sku, product.getProductType());
            RECEIPTS.add(receipt);
        }
        final PurchaseResponse response = new PurchaseResponse(requestId, status, USER, receipt);
        answer(() -> listener.onPurchaseResponse(response));
        return requestId;
    }

    /** Every receipt comes in one answer; reset makes no difference to it. */
    public static synchronized RequestId getPurchaseUpdates(boolean reset) {
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(
                paid ? PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL : PurchaseUpdatesResponse.RequestStatus.FAILED,
                USER, new ArrayList<>(RECEIPTS), false);
        answer(() -> listener.onPurchaseUpdatesResponse(response));
        return new RequestId();
    }

    public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
        if (fulfillmentResult == FulfillmentResult.FULFILLED)
            FULFILLED.add(receiptId);
    }

    private static Receipt unfulfilled(String sku) {
        for (Receipt receipt : RECEIPTS) {
            if (receipt.getSku().equals(sku) && !FULFILLED.contains(receipt.getReceiptId()))
                return receipt;
        }
        return null;
    }

    private static void answer(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
