/*
 * Matches CallbackByIDs; TitleServiceImpl passes callback::onResult to retrieve, so it is called
 * on retrieve's background thread.
 */
package com.ralvavan.dp.kioskkit.listener.callbacks;

import android.support.annotation.NonNull;

import com.ralvavan.dp.connection.error.ConnectionError;

import java.util.List;

/**
 * Answer of a deprecated retrieve call; results are empty when error is not NO_ERROR.
 */
public interface CallbackSearch<T> {

    void onResult(@NonNull List<T> results, @NonNull ConnectionError error);
}
