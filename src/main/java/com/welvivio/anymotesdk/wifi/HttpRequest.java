/*
 * Wraps a NanoHTTPD session so that server code can read the URI and the parameters through this
 * class alone.
 */
package com.welvivio.anymotesdk.wifi;

import java.util.HashMap;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * One request to HttpServerBase: a NanoHTTPD session.
 */
public class HttpRequest {
    private final NanoHTTPD.IHTTPSession session;

    HttpRequest(NanoHTTPD.IHTTPSession session) {
        this.session = session;
    }

    public void parseBody() {
        try {
            // Parsing a POST form body adds its fields to getParms; any failure is swallowed, and
            // the parameters from the query string remain.
            session.parseBody(new HashMap<String, String>());
        } catch (Exception ignore) {
        }
    }

    public Map<String, String> getParms() {
        return session.getParms();
    }

    public String getUri() {
        return session.getUri();
    }
}
