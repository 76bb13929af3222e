/*
 * NO_ERROR also tags every answer read from the local store, not only web answers.
 */
package com.ralvavan.dp.connection.error;

/**
 * How a call to the kiosk web service ended.
 */
public enum ConnectionError {
    NO_ERROR,
    /** The server could not be reached. */
    NETWORK_ERROR,
    /** The server answered with a status other than 200, or with a body that can't be read. */
    SERVER_ERROR
}
