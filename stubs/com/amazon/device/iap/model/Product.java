/*
 * Stand-in for the Amazon IAP SDK (see README): only the members this project calls.
 */
package com.amazon.device.iap.model;

public final class Product {

    private final String _sku;
    private final ProductType _productType;
    private final String _price;
    private final String _title;
    private final String _description;
    private final String _smallIconUrl;

    public Product(String sku, ProductType productType, String price, String title, String description, String smallIconUrl) {
        _sku = sku;
        _productType = productType;
        _price = price;
        _title = title;
        _description = description;
        _smallIconUrl = smallIconUrl;
    }

    public String getSku() {
        return _sku;
    }

    public ProductType getProductType() {
        return _productType;
    }

    public String getPrice() {
        return _price;
    }

    public String getTitle() {
        return _title;
    }

    public String getDescription() {
        return _description;
    }

    public String getSmallIconUrl() {
        return _smallIconUrl;
    }
}
