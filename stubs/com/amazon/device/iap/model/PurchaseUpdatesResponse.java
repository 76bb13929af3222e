/*
 * Stand-in for the Amazon IAP SDK (see README): only the members this project calls.
 */
package com.amazon.device.iap.model;

import java.util.List;

public final class PurchaseUpdatesResponse {

    /**
     * This stub's statuses are only SUCCESSFUL and FAILED; Amazon's SDK also defines
     * NOT_SUPPORTED.
     */
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED
    }

    private final RequestStatus _requestStatus;
    private final UserData _userData;
    private final List<Receipt> _receipts;
    private final boolean _hasMore;

    public PurchaseUpdatesResponse(RequestStatus requestStatus, UserData userData, List<Receipt> receipts, boolean hasMore) {
        _requestStatus = requestStatus;
        _userData = userData;
        _receipts = receipts;
        _hasMore = hasMore;
    }

    public RequestStatus getRequestStatus() {
        return _requestStatus;
    }

    public UserData getUserData() {
        return _userData;
    }

    public List<Receipt> getReceipts() {
        return _receipts;
    }

    public boolean hasMore() {
        return _hasMore;
    }
}
