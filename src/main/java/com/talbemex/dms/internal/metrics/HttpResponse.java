package com.talbemex.dms.internal.metrics;

import android.support.annotation.NonNull;

/**
 * Http response to a request
 */
public class HttpResponse {
    private final int statusCode;
    private final String body;

    /**
     * Constructor
     *
     * @param statusCode The status code from the response
     * @param body       The body from the response
     */
    public HttpResponse(int statusCode, @NonNull String body) {
        // statusCode is 0 when ServerClient.post got no response code, and body is then empty.
        this.statusCode = statusCode;
        this.body = body;
    }

    /**
     * Access the response body
     */
    String getBody() {
        return body;
    }

    /**
     * Access the response status code
     */
    int getStatusCode() {
        return statusCode;
    }
}
