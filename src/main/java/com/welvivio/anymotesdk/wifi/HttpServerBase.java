/*
 * Subclasses implement serve(HttpRequest). The NanoHTTPD override wraps each session and sends
 * back the returned body with NanoHTTPD's defaults, status 200 and text/html.
 */
package com.welvivio.anymotesdk.wifi;

import fi.iki.elonen.NanoHTTPD;

/**
 * The SDK's embedded HTTP server base: NanoHTTPD 2.3.1 serving HttpRequest/HttpResponse.
 */
public abstract class HttpServerBase extends NanoHTTPD {

    public HttpServerBase(int port) {
        super(port);
    }

    public abstract HttpResponse serve(HttpRequest request);

    @Override
    public Response serve(IHTTPSession session) {
        // A null HttpResponse from the subclass throws here.
        return newFixedLengthResponse(serve(new HttpRequest(session)).body);
    }
}
