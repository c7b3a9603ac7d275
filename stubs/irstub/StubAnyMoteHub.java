// Stands in for an AnyMote Wi-Fi hub on 127.0.0.1:9009 (the port the AnyMote SDK uses): GET /api/status lists one
// AnyMote by its MAC, GET /api/send takes an IR code (carrier frequency then the pattern, comma separated).
// It records the codes it is sent.
package irstub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import fi.iki.elonen.NanoHTTPD;

public class StubAnyMoteHub extends NanoHTTPD {

    public static final int PORT = 9009;
    public final String mac;
    private final List<String> codes = new ArrayList<>();

    public StubAnyMoteHub(String mac) {
        super("127.0.0.1", PORT);
        this.mac = mac;
    }

    public StubAnyMoteHub begin() throws IOException {
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        return this;
    }

    /** The "code" parameters of the sends, in order. */
    public synchronized List<String> getCodes() {
        return new ArrayList<>(codes);
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (session.getUri().equals("/api/status")) {
            return newFixedLengthResponse("{\"response\":\"success\",\"name\":\"Stub hub\",\"anymotes\":[{\"address\":\""
                    + mac + "\"}]}");
        }
        if (session.getUri().equals("/api/send") && mac.equalsIgnoreCase(session.getParms().get("address"))) {
            synchronized (this) {
                codes.add(session.getParms().get("code"));
            }
            return newFixedLengthResponse("{\"response\":\"success\"}");
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
    }
}
