/*
 * Stand-in for the Amazon IAP SDK (see README): only the members this project calls.
 */
package com.amazon.device.iap.model;

import java.util.Map;

/**
 * Has no request status or unavailable SKUs, unlike the Amazon SDK's.
 */
public final class ProductDataResponse {

    private final Map<String, Product> _productData;

    public ProductDataResponse(Map<String, Product> productData) {
        _productData = productData;
    }

    public Map<String, Product> getProductData() {
        return _productData;
    }
}
