/*
 * Immutable value read from JSON or the category table; CategoryServiceImpl finds roots by a
 * parent id equal to empty text, not null.
 */
package com.ralvavan.dp.kioskkit.model;

/**
 * A kiosk category; a root category has no parent.
 */
public class Category {

    private final String _id;
    private final String _name;
    private final String _parentId;

    public Category(String id, String name, String parentId) {
        _id = id;
        _name = name;
        _parentId = parentId;
    }

    public String getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public String getParentId() {
        return _parentId;
    }
}
