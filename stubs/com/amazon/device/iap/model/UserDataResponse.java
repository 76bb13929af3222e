/*
 * Stand-in for the Amazon IAP SDK (see README): only the members this project calls.
 */
package com.amazon.device.iap.model;

public final class UserDataResponse {

    /**
     * Amazon's SDK also has NOT_SUPPORTED; this stub lacks it.
     */
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED
    }

    private final RequestStatus _requestStatus;
    private final UserData _userData;

    public UserDataResponse(RequestStatus requestStatus, UserData userData) {
        _requestStatus = requestStatus;
        _userData = userData;
    }

    public RequestStatus getRequestStatus() {
        return _requestStatus;
    }

    public UserData getUserData() {
        return _userData;
    }
}
