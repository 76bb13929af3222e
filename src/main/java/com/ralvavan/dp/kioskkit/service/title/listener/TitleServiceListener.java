/*
 * Callback through which title requests hand back a list of titles, a flags value telling where
 * the answer came from, and a connection error.
 */
package com.ralvavan.dp.kioskkit.service.title.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Title;

import java.util.List;

/**
 * flags: 1 for an answer from the local store (0x10000 added when a request was made in the same
 * call), 2 for an answer of the web service.
 */
public interface TitleServiceListener {

    void onTitlesReceived(List<Title> titles, int flags, ConnectionError error);
}
