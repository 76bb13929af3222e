/*
 * Holds one product's SKU, price, title and description, and turns them into a Gson JsonObject
 * with the properties sku, price, title and description.
 */
package com.ralvavan.store.inapp.amazon;

import com.google.gson.JsonObject;

/**
 * A product of the Amazon SDK Tester's product file.
 */
public class AmazonTesterItem {

    private String _sku;
    private float _price;
    private String _title;
    private String _description;

    public AmazonTesterItem(String sku, float price, String title, String description) {
        _sku = sku;
        _price = price;
        _title = title;
        _description = description;
    }

    public JsonObject toJsonObject() {
        JsonObject object = new JsonObject();
        object.addProperty("sku", _sku);
        // The float goes in as a JSON number, not as a string, unlike the String price of
        // ItemData.
        object.addProperty("price", _price);
        object.addProperty("title", _title);
        object.addProperty("description", _description);
        return object;
    }
}
