/*
 * Called by CategoryServiceImpl.notifyListener; after a failed web request it receives the rows
 * the store holds together with the failing error.
 */
package com.ralvavan.dp.kioskkit.service.category.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Category;

import java.util.List;

/**
 * flags: 1 for an answer from the local store (0x10000 added when a request was made in the same
 * call), 2 for an answer of the web service.
 */
public interface CategoryServiceListener {

    void onCategoriesReceived(List<Category> categories, int flags, ConnectionError error);
}
