/*
 * Abstract base for one store's in-app billing. A subclass answers support checks, purchases,
 * restores and item lookups, each through the listener passed with that request rather than
 * through a return value. A purchase ends either in a PurchaseData handed over for validation or
 * in an error code. A restore ends in a list of TransactionData or a failure code. An item lookup
 * ends in one list of ItemData. Each subclass reports which store it serves through
 * getInAppStoreProfile.
 */
package com.ralvavan.store.inapp;

import android.content.Context;

import com.ralvavan.store.inapp.model.ItemData;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.ralvavan.store.inapp.model.TransactionData;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * A store's in-app billing. Every request answers later through the listener it is given.
 */
public abstract class InAppManager {

    /**
     * The kinds of item a store sells.
     */
    public enum InAppItemType {
        CONSUMABLE,
        ENTITLEMENT,
        SUBSCRIPTION
    }

    /**
     * The context is neither stored nor used here, so a subclass must keep whatever it needs from
     * it.
     */
    public InAppManager(Context context) {
    }

    public abstract void runTest(String receipt, String signature);

    public abstract InAppManagerFactory.InAppStoreProfile getInAppStoreProfile();

    public abstract boolean isItemDataSupported();

    public abstract boolean isRestoreTransactionsEnabled();

    public abstract void requestInAppBillingSupported(InAppBillingSupportedListener inAppBillingSupportedListener);

    /**
     * The payload map goes out with the purchase request. The outcome arrives later through either
     * onRequestShouldBeValidated or onInAppPurchaseError.
     */
    public abstract void requestPurchase(String skuAndroid, InAppItemType itemType, HashMap<String, String> developperPayload, InAppBillingPurchaseListener inAppBillingPurchaseListener);

    public abstract void requestRestoreTransactions(InAppBillingRestoreListener inAppBillingRestoreListener);

    public abstract void requestItemData(Set<String> skus, InAppBillingItemDatasListener inAppBillingItemDatasListener);

    public interface InAppBillingSupportedListener {
        /**
         * The manager that answered is passed back along with the result. isSandboxMode is the
         * same kind of flag that TransactionData records for each receipt.
         */
        void onInAppBillingSupported(InAppManager inAppManager, boolean supported, boolean isSandboxMode);
    }

    public interface InAppBillingItemDatasListener {
        void onItemDataReceived(List<ItemData> items);
    }

    public interface InAppBillingPurchaseListener {
        /**
         * The purchase went through and awaits the caller's validation.
         */
        void onRequestShouldBeValidated(PurchaseData purchaseData);

        /**
         * errorCode: 2 already purchased, 4 invalid SKU, 0 any other failure.
         */
        void onInAppPurchaseError(int errorCode, String errorMessage, boolean showMessage);
    }

    public interface InAppBillingRestoreListener {
        /**
         * A list of receipts, each of which can be validated the same way as a new purchase's.
         */
        void onTransactionsRestored(List<TransactionData> transactionDatas);

        void onTransactionsFailed(int errorCode, String errorMessage);
    }
}
