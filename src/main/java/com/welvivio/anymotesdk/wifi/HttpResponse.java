/*
 * Holds only the body text, which HttpServerBase sends back unchanged.
 */
package com.welvivio.anymotesdk.wifi;

/**
 * A 200 text/html answer of HttpServerBase.
 */
public class HttpResponse {
    final String body;

    public HttpResponse(String body) {
        this.body = body;
    }
}
