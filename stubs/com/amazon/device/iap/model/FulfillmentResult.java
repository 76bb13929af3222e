/*
 * Stand-in for the Amazon IAP SDK (see README): only the members this project calls.
 */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED,
    UNAVAILABLE
}
