/*
 * Sends GET requests to the kiosk web service and turns each answer body into a JSONArray,
 * reporting every failure as a WebServiceException that carries a ConnectionError. get builds the
 * query string from a parameter map through encode, opens the connection, checks the status, then
 * reads the whole body before parsing it. Each call opens and closes its own connection and shares
 * only the fixed base address, so calls may run on several threads at once.
 */
package com.ralvavan.dp.connection;

import android.content.Context;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.R;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;

/**
 * Client of the kiosk web service, whose address is the string resource kioskkit_ws_url.
 * GET address + collection + query answers a JSON array of objects.
 */
public class KioskWebService {

    /**
     * Collection names are appended to this address with no separator added between them.
     */
    private final String _address;

    public KioskWebService(Context context) {
        _address = context.getString(R.string.kioskkit_ws_url);
    }

    /**
     * A value that is an Iterable is sent once per element; a null value is sent as empty text.
     */
    public JSONArray get(String collection, Map<String, ?> params) throws WebServiceException {
        StringBuilder url = new StringBuilder(_address).append(collection);
        char separator = '?';
        // Keys keep the map's iteration order; e.g. {id=[a, b], free=true} gives
        // "?id=a&id=b&free=true", and an empty map adds no '?' at all.
        for (Map.Entry<String, ?> param : params.entrySet()) {
            Object value = param.getValue();
            for (Object each : value instanceof Iterable ? (Iterable<?>) value : Collections.singletonList(value)) {
                url.append(separator).append(encode(param.getKey())).append('=').append(encode(each == null ? "" : each.toString()));
                separator = '&';
            }
        }

        HttpURLConnection connection;
        InputStream body;
        try {
            connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            // This WebServiceException is not an IOException, so it passes the catch below
            // unchanged as SERVER_ERROR.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new WebServiceException(ConnectionError.SERVER_ERROR);
            body = connection.getInputStream();
        } catch (IOException e) {
            throw new WebServiceException(ConnectionError.NETWORK_ERROR);
        }
        try {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = body.read(buffer)) != -1; )
                text.write(buffer, 0, read);
            // Read errors and bodies that are not a JSON array both end as SERVER_ERROR;
            // disconnect runs on every path out of this block.
            return new JSONArray(text.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            throw new WebServiceException(ConnectionError.SERVER_ERROR);
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(String text) {
        try {
            // UTF-8 is supported on every Java platform, so the catch is not expected to run;
            // URLEncoder turns a space into '+'.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A call that did not end in a readable answer.
     */
    public static class WebServiceException extends Exception {

        public final ConnectionError error;

        public WebServiceException(ConnectionError error) {
            super(error.name());
            this.error = error;
        }
    }
}
