// Stands in for a Samsung network TV on 127.0.0.1: the B-series line protocol, the C-series socket protocol
// (tv/SocketRemoteConnection, RemoteMessageCodec), the K/M websocket protocol (connection/TvConnection, port 8001),
// an SSDP responder and the device description that tv/ModelNameHandler reads. It records the keys it gets.
package tvstub;

import android.content.Context;
import android.util.Base64;

import com.draviria.remote.phone.R;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncServerSocket;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubTv {

    public static final int WEBSOCKET_PORT = 8001;
    public static final int SSDP_PORT = 1900;

    private static final Pattern KEY_IN_JSON = Pattern.compile("\"DataOfCmd\":\"(\\w+)\"");

    private final String modelName;
    private final int portB;
    private final int portC;
    private final InetAddress loopback = InetAddress.getLoopbackAddress();

    /** What the TV got, in order: "B:&lt;code&gt;", "C:&lt;key name&gt;", "C:text:&lt;text&gt;", "K:&lt;key name&gt;", "SSDP:&lt;search target&gt;", "HTTP:&lt;path&gt;". */
    private final List<String> received = new ArrayList<>();
    private final List<Socket> cClients = new ArrayList<>();
    private final List<WebSocket> webSockets = new ArrayList<>();
    private final List<Thread> threads = new CopyOnWriteArrayList<>();

    private ServerSocket serverB, serverC;
    private DatagramSocket ssdpSocket;
    private AsyncHttpServer httpServer;
    private AsyncServerSocket webSocketListener, descriptionListener;

    /**
     * @param modelName the model the device description names, e.g. "UE40C6000" (C series) or "UE55KS7000" (K series)
     */
    public StubTv(Context context, String modelName) {
        this.modelName = modelName;
        portB = Integer.valueOf(context.getString(R.string.connection_dst_port_b_sersies));
        portC = Integer.valueOf(context.getString(R.string.connection_dst_port_c_sersies));
    }

    public void start() throws IOException {
        try {
            bind();
        } catch (IOException e) {
            // free what was bound, so that the next stub TV can have the ports
            stop();
            throw e;
        }
        startThread(new Runnable() {
            @Override
            public void run() {
                serveB();
            }
        });
        startThread(new Runnable() {
            @Override
            public void run() {
                serveC();
            }
        });
        startThread(new Runnable() {
            @Override
            public void run() {
                serveSsdp();
            }
        });
    }

    /** A plain server socket on the loopback port, once that is free (a test's TV that takes connections and stays silent). */
    public ServerSocket bindServer(final int port) throws IOException {
        return bindWhenFree(new Callable<ServerSocket>() {
            public ServerSocket call() throws IOException {
                ServerSocket server = new ServerSocket();
                server.setReuseAddress(true);
                try {
                    server.bind(new InetSocketAddress(loopback, port));
                } catch (IOException e) {
                    server.close();
                    throw e;
                }
                return server;
            }
        });
    }

    private void bind() throws IOException {
        serverB = bindServer(portB);
        serverC = bindServer(portC);
        ssdpSocket = bindWhenFree(new Callable<DatagramSocket>() {
            public DatagramSocket call() throws IOException {
                DatagramSocket socket = new DatagramSocket(null);
                try {
                    socket.bind(new InetSocketAddress(loopback, SSDP_PORT));
                } catch (IOException e) {
                    socket.close();
                    throw e;
                }
                return socket;
            }
        });

        httpServer = new AsyncHttpServer();
        httpServer.websocket("/api/v2/channels/samsung.remote.control", new AsyncHttpServer.WebSocketRequestCallback() {
            @Override
            public void onConnected(final WebSocket webSocket, AsyncHttpServerRequest request) {
                synchronized (StubTv.this) {
                    webSockets.add(webSocket);
                }
                webSocket.setStringCallback(new WebSocket.StringCallback() {
                    @Override
                    public void onStringAvailable(String s) {
                        Matcher m = KEY_IN_JSON.matcher(s);
                        record("K:" + (m.find() ? m.group(1) : s));
                    }
                });
                webSocket.send("{\"event\":\"ms.channel.connect\",\"data\":{\"token\":\"12345\"}}");
            }
        });
        httpServer.get("/dmr.xml", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                record("HTTP:" + request.getPath());
                response.send("text/xml", "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                        + "<friendlyName>Stub TV</friendlyName><manufacturer>Samsung Electronics</manufacturer>"
                        + "<modelName>" + modelName + "</modelName></device></root>");
            }
        });
        webSocketListener = bindWhenFree(new Callable<AsyncServerSocket>() {
            public AsyncServerSocket call() {
                return AsyncServer.getDefault().listen(loopback, WEBSOCKET_PORT, httpServer.getListenCallback());
            }
        });
        descriptionListener = AsyncServer.getDefault().listen(loopback, 0, httpServer.getListenCallback());
    }

    public void stop() {
        dropConnections();
        closeQuietly(serverB);
        closeQuietly(serverC);
        if (ssdpSocket != null) {
            ssdpSocket.close();
        }
        if (webSocketListener != null) {
            webSocketListener.stop();
        }
        if (descriptionListener != null) {
            descriptionListener.stop();
        }
        // a closed channel keeps its port until the server's selector wakes up and drops its key
        AsyncServer.getDefault().post(new Runnable() {
            public void run() {
            }
        });
        for (Thread t : threads) {
            try {
                t.join(2000);
            } catch (InterruptedException ignore) {
            }
        }
    }

    /** Closes the open C-series sessions and websockets, as a TV that is switched off. */
    public synchronized void dropConnections() {
        for (Socket s : cClients) {
            closeQuietly(s);
        }
        cClients.clear();
        for (WebSocket w : webSockets) {
            w.close();
        }
        webSockets.clear();
    }

    /** Tells the open websockets that another client joined, as a TV does. */
    public synchronized void announceClient() {
        for (WebSocket w : webSockets) {
            w.send("{\"event\":\"ms.channel.clientConnect\",\"data\":{\"deviceName\":\"Other\"}}");
        }
    }

    public synchronized List<String> getReceived() {
        return new ArrayList<>(received);
    }

    /** Waits until at least count entries start with prefix; returns those entries. */
    public synchronized List<String> await(String prefix, int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        List<String> found = select(prefix);
        while (found.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
            found = select(prefix);
        }
        return found;
    }

    private List<String> select(String prefix) {
        List<String> found = new ArrayList<>();
        for (String r : received) {
            if (r.startsWith(prefix)) {
                found.add(r);
            }
        }
        return found;
    }

    private synchronized void record(String entry) {
        received.add(entry);
        notifyAll();
    }

    /**
     * The ports are fixed (the app's resources name them): while a stub TV of another test run holds one, or a closed
     * websocket keeps 8001 in TIME_WAIT (AndroidAsync binds without SO_REUSEADDR), wait for it.
     */
    private static <T> T bindWhenFree(Callable<T> bind) throws IOException {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                T bound = bind.call();
                if (bound != null) {
                    return bound;
                }
            } catch (BindException e) {
                // in use
            } catch (Exception e) {
                throw new IOException(e);
            }
            if (System.currentTimeMillis() > end) {
                throw new BindException("a port of the stub TV stays in use");
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    }

    private void startThread(Runnable r) {
        Thread t = new Thread(r, "StubTv");
        t.setDaemon(true);
        threads.add(t);
        t.start();
    }

    // B series: one key per connection, its code in decimal and a newline
    private void serveB() {
        while (!serverB.isClosed()) {
            try (Socket s = serverB.accept()) {
                String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                if (line != null) {
                    record("B:" + line.trim());
                }
            } catch (IOException ignore) {
            }
        }
    }

    // C series: a handshake, then length-prefixed key and text messages on one connection
    private void serveC() {
        while (!serverC.isClosed()) {
            try {
                final Socket s = serverC.accept();
                synchronized (this) {
                    cClients.add(s);
                }
                startThread(new Runnable() {
                    @Override
                    public void run() {
                        serveCSession(s);
                    }
                });
            } catch (IOException ignore) {
            }
        }
    }

    private void serveCSession(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            // handshake: 0x00, the app name, the device info
            in.readUnsignedByte();
            readBlock(in);
            readBlock(in);
            out.write(new byte[] { 0x00, 12, 0x00 });
            out.write("iapp.samsung".getBytes("US-ASCII"));
            // Access is always granted at once; a real TV first asks its user and may answer with
            // a denial or a timeout instead.
            out.write(new byte[] { 4, 0x00, 0x64, 0x00, 0x01, 0x00 });
            out.flush();
            while (true) {
                int type = in.readUnsignedByte();
                readBlock(in);
                byte[] payload = readBlock(in);
                // key: 0,0,0 then the Base64 key name; text: 1,0 then the Base64 text
                int skip = type == 0 ? 3 : 2;
                int len = payload[skip] & 0xff;
                String encoded = new String(payload, skip + 2, len, "US-ASCII");
                String value = new String(Base64.decode(encoded, Base64.DEFAULT), "UTF-8");
                // Nothing is sent back after a key or text; a real TV answers each one.
                record(type == 0 ? "C:" + value : "C:text:" + value);
            }
        } catch (IOException ignore) {
            // the app or dropConnections closed the session
        }
    }

    private static byte[] readBlock(DataInputStream in) throws IOException {
        int len = in.readUnsignedByte();
        in.readUnsignedByte();
        byte[] block = new byte[len];
        in.readFully(block);
        return block;
    }

    // SSDP: an M-SEARCH for the remote control receiver is answered with the description's location
    private void serveSsdp() {
        byte[] buf = new byte[8192];
        while (!ssdpSocket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                ssdpSocket.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
                Matcher st = Pattern.compile("(?m)^ST: (\\S+)").matcher(request);
                if (!request.startsWith("M-SEARCH") || !st.find()) {
                    continue;
                }
                record("SSDP:" + st.group(1));
                // Only targets naming RemoteControlReceiver get an answer; a UPnP device also
                // answers ssdp:all and upnp:rootdevice.
                if (st.group(1).contains("RemoteControlReceiver")) {
                    String answer = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                            + "LOCATION: http://127.0.0.1:" + descriptionListener.getLocalPort() + "/dmr.xml\r\n"
                            + "SERVER: Stub TV UPnP/1.0\r\nST: " + st.group(1) + "\r\n"
                            + "USN: uuid:0f9d6a3e-stub-tv::" + st.group(1) + "\r\n\r\n";
                    byte[] bytes = answer.getBytes("UTF-8");
                    ssdpSocket.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
                }
            } catch (IOException ignore) {
            }
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException ignore) {
        }
    }
}
