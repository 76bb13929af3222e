/*
 * Immutable title value; an instance read from the local store always carries a null bundle id and
 * purchased false.
 */
package com.ralvavan.dp.kioskkit.model;

/**
 * A kiosk title. Its bundle and purchased state come only from the web service.
 */
public class Title {

    private final String _id;
    private final String _name;
    private final String _categoryId;
    /**
     * Null when the web service answer has no bundleId.
     */
    private final String _bundleId;
    private final boolean _free;
    /**
     * Never written to the store, so it can be true only on a title built straight from a web
     * answer.
     */
    private final boolean _purchased;

    public Title(String id, String name, String categoryId, String bundleId, boolean free, boolean purchased) {
        _id = id;
        _name = name;
        _categoryId = categoryId;
        _bundleId = bundleId;
        _free = free;
        _purchased = purchased;
    }

    public String getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public String getCategoryId() {
        return _categoryId;
    }

    public String getBundleId() {
        return _bundleId;
    }

    public boolean isFree() {
        return _free;
    }

    public boolean isPurchased() {
        return _purchased;
    }
}
