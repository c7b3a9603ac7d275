// Stands in for a Zmote IR transmitter and the Zmote cloud on 127.0.0.1, in one HTTP server on the port of the
// string resources register_zmote_url/get_widgets_api: the cloud's registration (GET) and device list (POST, JSON
// array with the device's localIP pointing back here), and the device's GET /uuid and POST /v2/<token>.
// It records the IR payloads it is sent.
package irstub;

import android.content.Context;

import com.draviria.remote.phone.R;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import fi.iki.elonen.NanoHTTPD;

public class StubZmote extends NanoHTTPD {

    public static final String TOKEN = "zmote-token";
    public final String name;
    private final int port;
    private final List<String> sent = new ArrayList<>();

    public StubZmote(Context context, String name) throws IOException {
        this(new URL(context.getString(R.string.register_zmote_url)).getPort(), name);
    }

    private StubZmote(int port, String name) {
        super("127.0.0.1", port);
        this.port = port;
        this.name = name;
    }

    public StubZmote begin() throws IOException {
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        return this;
    }

    /** The device's address as the cloud lists it. */
    public String getIp() {
        return "127.0.0.1:" + port;
    }

    /** The bodies of the IR sends, in order. */
    public synchronized List<String> getSent() {
        return new ArrayList<>(sent);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        String body = "";
        if (session.getMethod() == Method.POST) {
            HashMap<String, String> files = new HashMap<>();
            try {
                session.parseBody(files);
            } catch (Exception e) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.toString());
            }
            body = files.containsKey("postData") ? files.get("postData") : "";
        }
        if (uri.equals("/register")) {
            return newFixedLengthResponse("{\"_id\":\"stub-id\",\"secret\":\"stub-secret\"}\n");
        }
        if (uri.equals("/widgets") && body.contains("stub-id") && body.contains("stub-secret")) {
            return newFixedLengthResponse("[{\"name\":\"" + name + "\",\"localIP\":\"" + getIp()
                    + "\",\"state\":\"connected\"}]\n");
        }
        if (uri.equals("/uuid")) {
            return newFixedLengthResponse("uuid," + TOKEN + "\n");
        }
        if (uri.equals("/v2/" + TOKEN)) {
            synchronized (this) {
                sent.add(body);
            }
            return newFixedLengthResponse("completeir,1:1,0\n");
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
    }
}
