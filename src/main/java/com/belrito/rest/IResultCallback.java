package com.belrito.rest;

import java.util.Map;

/**
 * Told when a request of a Manager has finished: status 0 for success, 3 when the server refused
 * the credentials, another value for any other failure; the reply, the HTTP status and the reply
 * headers (names in lower case).
 */
public interface IResultCallback {
    void onRequestFinished(int status, Variant data, int httpResponse, Map<String, String> headers);
}
