/*
 * Stand-in for the Amazon IAP SDK (see README): only the members this project calls.
 */
package com.amazon.device.iap.model;

public final class PurchaseResponse {

    /**
     * Lacks NOT_SUPPORTED, which the Amazon SDK's status also has.
     */
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        INVALID_SKU,
        ALREADY_PURCHASED
    }

    private final RequestId _requestId;
    private final RequestStatus _requestStatus;
    private final UserData _userData;
    private final Receipt _receipt;

    public PurchaseResponse(RequestId requestId, RequestStatus requestStatus, UserData userData, Receipt receipt) {
        _requestId = requestId;
        _requestStatus = requestStatus;
        _userData = userData;
        _receipt = receipt;
    }

    public RequestId getRequestId() {
        return _requestId;
    }

    public RequestStatus getRequestStatus() {
        return _requestStatus;
    }

    public UserData getUserData() {
        return _userData;
    }

    public Receipt getReceipt() {
        return _receipt;
    }
}
