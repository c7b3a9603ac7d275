package com.welvivio.anymotesdk.wifi;

/**
 * A 200 text/html answer of HttpServerBase.
 */
public class HttpResponse2 {
    final String body;

    public HttpResponse2(String body) {
        this.body = body;
    }
}
