/*
 * Stand-in for the Amazon IAP SDK (see README): only the members this project calls.
 */
package com.amazon.device.iap.model;

public final class UserData {

    private final String _userId;

    public UserData(String userId) {
        _userId = userId;
    }

    public String getUserId() {
        return _userId;
    }
}
