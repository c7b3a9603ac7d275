/*
 * Local HTTP server on port 9009 that exposes connected AnyMote devices. Paths are lowercased and
 * split on "/": /api/status, /api/send, /api/record and /api/isconnected return JSON. /logs dumps
 * logcat, and /anymote serves a debug page for sending raw packets. Device lookups go through the
 * BleManager set with setManager, so that call must happen before requests that need a device. IR
 * sending and recording go through AnyMoteManager. The serving thread blocks until the device work
 * is done.
 */
package com.welvivio.anymotesdk.wifi;

import android.os.Build;
import android.text.TextUtils;

import com.welvivio.anymotesdk.AnyMoteDevice;
import com.welvivio.anymotesdk.RecordingListener;
import com.welvivio.anymotesdk.AnyMoteManager;
import com.welvivio.anymotesdk.AnyMoteService;
import com.welvivio.anymotesdk.ble.AnyMoteConnection;
import com.welvivio.anymotesdk.ble.BleManager;
import com.welvivio.anymotesdk.ble.model.Packet;
import com.welvivio.anymotesdk.util.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpServer extends HttpServerBase {
    private static HttpServer instance;
    private AnyMoteService service;
    /**
     * The server starts from the constructor. A failed start is only printed, and
     * onAnyMoteConnected tries again later if the server is not alive.
     */
    private HttpServer(AnyMoteService service) {
        super(9009);
        this.service = service;
        try {
            start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.error("AnyMote HTTP Server", "started http server on port 9009");
    }
    /**
     * The service argument is used only on the first call.
     */
    public static HttpServer getInstance(AnyMoteService service) {
        if (instance == null) {
            instance = new HttpServer(service);
        }
        return instance;
    }

    /**
     * logcat -d dumps the current buffer and exits, so this returns rather than streaming. A
     * non-empty filter keeps only lines whose lowercased text contains "/" plus the trimmed
     * filter, e.g. "bt" keeps lines containing "/bt". Any failure returns "".
     */
    public static String readLogcat(String filterBy) {
        try {
            java.lang.Process process = Runtime.getRuntime().exec("logcat -d *:V");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder log = new StringBuilder();
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                if (!(filterBy == null || filterBy.length() == 0)) {
                    if (!line.toLowerCase().contains("/" + filterBy.trim())) {
                        continue;
                    }
                }
                log.append(line);
                log.append("\n");
            }
            return log.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * If getConnection returns null, getDeviceInfo throws a NullPointerException instead of this
     * method returning null. That is why the send and isconnected routes wrap the call in try.
     */
    private AnyMoteDevice findAnyMote(String address) {
        AnyMoteConnection connection = manager.getConnection(address);
        return connection.getDeviceInfo();
    }
    /**
     * Uses the adapter name, and falls back to the build brand and model when the name is missing,
     * blank, or the lookup throws.
     */
    private String getDeviceName() {
        String deviceName = null;
        try {
            deviceName = manager.adapter.getName();
        } catch (Exception e) {}
        if (deviceName == null  || deviceName.trim().toString().equals("")) {
            deviceName = Build.BRAND + " " + Build.MODEL;
        }
        return deviceName;
    }
    public HttpResponse connectedStatus() {
        JSONObject j = new JSONObject();
        try {
            j.put("status", "success");
            j.put("message", "anymote is connected");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new HttpResponse(j.toString());
    }
    /**
     * Parses "carrier,p1,p2,..." e.g. "38000,100,200" gives carrier 38000 and pattern {100, 200}.
     * String.split drops trailing empty parts, so the trailing comma from recordResponse also
     * parses. A parse or send exception becomes an error JSON with the exception message.
     */
    public HttpResponse sendCode(final AnyMoteDevice anymote, String encoded) {
        JSONObject j = new JSONObject();
        try {
            String[] split = encoded.trim().split(",");
            int carrierFrequency = Integer.parseInt(split[0]);
            int pattern[] = new int[split.length - 1];
            for (int i=1; i<split.length; i++) {
                pattern[i-1] = Integer.parseInt(split[i]);
            }
            // Times the send call alone, for the log line below.
            long oldEnd = System.currentTimeMillis();
            AnyMoteManager.getInstance(service).sendIrPattern(anymote, carrierFrequency, pattern);
            Logger.error("AnyMote HTTP Server", "sent ir code in " + (System.currentTimeMillis() - oldEnd) + "ms");
            j.put("status", "success");
            j.put("message", "command sent");
        } catch (Exception e) {
            e.printStackTrace();            
            try {
                j.put("status", "error");
                j.put("message", "failed to send code: " + e.getMessage());
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        
        return new HttpResponse(j.toString());
    }

    @Override
    public HttpResponse serve(HttpRequest request) {
        request.parseBody();

        Map<String, String> parms = request.getParms();
        String uri = request.getUri();
        // Lowercasing makes routes case-insensitive. Parameter values are not changed.
        uri = uri.trim().toLowerCase();
        Logger.error("AnyMote HTTP Server", "loading uri: " + uri);

        // "/api/send" splits to ["", "api", "send"], and the leading empty part sets uriOffset to
        // 1. "/" splits to an empty array, because split drops trailing empty strings, so the
        // client is redirected to /anymote/.
        String[] uriSplit = uri.split("/");
        if (uriSplit.length == 0) {
            return new HttpResponse("<script type='text/javascript'>document.location='/anymote/'</script>");
        }
        int uriOffset = 0;
        if (uriSplit[0] == null || uriSplit[0].trim().length() == 0) {
            uriOffset = 1;
        }

        if (uriSplit[uriOffset].equals("anymote")) {
            return anymotePage(parms);
        
        } else if (uriSplit[uriOffset].equals("logs")) {
            // Indexes assume a leading slash: "/logs/" gives ["", "logs"] and an unfiltered dump.
            // "/logs/bt" uses "bt" as the filter.
            if (uriSplit.length == 2) {
                return new HttpResponse("<pre>" + TextUtils.htmlEncode(readLogcat(null)) + "</pre>");
            } else {
                return new HttpResponse("<pre>" + TextUtils.htmlEncode(readLogcat(uriSplit[2])) + "</pre>");
            }
        } else if (uriSplit[uriOffset].equals("api")) {
            // A bare "/api" skips this block and falls through to the default response.
            if (uriSplit.length > uriOffset + 1) {
                String cmd = uriSplit[uriOffset + 1].trim();
                if (cmd.equals("status")) {
                    // The address is only logged; the status lists every connection.
                    Logger.error("AnyMote HTTP Server", "params address: " + parms.get("address"));
                    return statusResponse();
                } else if (cmd.equals("send")) {
                    String anymoteAddress = parms.get("address");
                    AnyMoteDevice anymote = null;
                    if (anymoteAddress == null) {
                        return errorResponse("you need to provide an AnyMote device address");
                    } else {
                        try {
                            anymote = findAnyMote(anymoteAddress);
                        } catch (Exception e) {}
                        if (anymote == null) {
                            return errorResponse("there is no connected AnyMote with that address");
                        }
                    }
                    String encoded = parms.get("code");
                    if (encoded == null) {
                        return errorResponse("you need to provide an ir code");
                    }
                    return sendCode(anymote, encoded);
                } else if (cmd.equals("record")) {
                    String anymoteAddress = parms.get("address");
                    AnyMoteDevice anymote = null;
                    if (anymoteAddress == null) {
                        return errorResponse("you need to provide an AnyMote device address");
                    } else {
                        anymote = findAnyMote(anymoteAddress);
                        if (anymote == null) {
                            return errorResponse("there is no connected AnyMote with that address");
                        }
                    }
                    return recordResponse(anymote);
                } else if (cmd.equals("isconnected")) {
                    String anymoteAddress = parms.get("address");
                    AnyMoteDevice anymote = null;
                    if (anymoteAddress == null) {
                        return errorResponse("you need to provide an AnyMote device address");
                    } else {
                        try {
                            anymote = findAnyMote(anymoteAddress);
                        } catch (Exception e) {}
                        if (anymote == null) {
                            return errorResponse("there is no connected AnyMote with that address");
                        }
                    }
                    return connectedStatus();
                }
            }
        }       
        // Reached for unknown paths and unknown api commands.
        return new HttpResponse("what do I do with all this?");
    }

    /**
     * Uses the same {status, message} JSON shape as the other api replies, so clients can check
     * status for "error".
     */
    public HttpResponse errorResponse(String message) {
        JSONObject j = new JSONObject();
        try {
            j.put("status", "error");
            j.put("message", message);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new HttpResponse(j.toString());
    }
    /**
     * Has three modes. An address without "record" parses the packet_0 to packet_4 fields and
     * writes to the device. An address with "record" runs a recording. With no address, it returns
     * the HTML form that submits back to this route.
     */
    public HttpResponse anymotePage(Map<String, String> parms) {
        StringBuffer b = new StringBuffer();
        if (parms.containsKey("address") && !parms.containsKey("record")) {
            final AnyMoteDevice anymote = findAnyMote(parms.get("address"));
            if (anymote == null) {
                return errorResponse("there is no connected AnyMote with that address");
            }
            AnyMoteConnection connection = BleManager.getInstance(service).getConnection(anymote.getAddress());
            for (int i=0; i<5; i++) {
                String param = parms.get("packet_" + i);
                // Each field is comma-separated signed bytes, e.g. "23,-3" gives {23, -3}. A value
                // outside -128..127 or not a number returns a page naming the packet, counted from
                // 1.
                String[] strings = param.split(",");
                byte[] packet = new byte[strings.length];
                int index = 0;
                for (String s: strings) {
                    // A blank field splits to one empty string, and that gives a zero-length
                    // packet. Zero-length packets are not queued, so the optional fields may be
                    // left empty.
                    if (index == 0 && strings.length == 1 && (s == null || s.trim().length() == 0)) {
                        packet = new byte[0];
                    } else {
                        try {
                            packet[index] = Byte.parseByte(s);
                            index += 1;
                        } catch (Exception e) {
                            return new HttpResponse("packet " + (i + 1) + "(length " + strings.length + ") is invalid, cannot parse as array of bytes - " + TextUtils.htmlEncode(param) + "<br>unparsable: [" + TextUtils.htmlEncode(s) + "]");
                        }
                    }
                }
                if (packet.length > 0) {
                    Packet p = new Packet(packet);
                    connection.packetQueue.add(p);
                }
            }

            // Only the head of the queue is written here; the other parsed packets stay in the
            // connection's packetQueue.
            Packet toSend = connection.packetQueue.get(0);
            connection.packetQueue.remove(0);
            connection.writeCommand(toSend.data);            
            // The page refreshes to /logs/ after 2 seconds, so the result of the write can be read
            // from logcat.
            return new HttpResponse("<html>\n" +
                    "    <head>\n" +
                    "        <meta http-equiv=\"refresh\" content=\"2;url=/logs/\" />\n" +
                    "    </head>\n" +
                    "    <body>\n" +
                    "        <h4>sending...</h4>\n" +
                    "    </body>\n" +
                    "</html>");
        } else if (parms.containsKey("address") && parms.containsKey("record")) {
            AnyMoteDevice anymote = findAnyMote(parms.get("address"));
            if (anymote == null) {
                return errorResponse("there is no connected AnyMote with that address");
            }
            return recordResponse(anymote);
        } else {
            b.append("<form method='get' action='anymote' style='background-color: #DDDDFF'>");
            b.append("Bytes to send (up to 5 packets at once, max 20 bytes each). Example: 23,62,11,73,12,-3,23<br><br>");
            b.append("To anymote with address:<br>");
            // The address field and the record link are prefilled from the first connection only.
            if (manager.getConnections().size() > 0) {
                b.append("<input type='text' name='address' value='" + manager.getConnections().get(0).getDeviceInfo().getAddress()  + "'>");
            } else {
                b.append("<input type='text' name='address' value=''>");

            }
            b.append("<table>");
            for (int i=0; i<5; i++) {
                b.append("<tr>");
                b.append("<td>Packet " + i + " (optional)</td>");
                b.append("<td><input type='text' name='packet_" + i + "'></td>");
                b.append("</tr>");
            }
            b.append("</table>");
            b.append("<input type='submit' name='send' value='send'>");
            b.append("</form>");
            
            if (manager.getConnections().size() > 0) {
                b.append("<br><br><h3>OR</h3><br><br>");
                AnyMoteDevice anymote = manager.getConnections().get(0).getDeviceInfo();
                b.append("<a href='/anymote?record=yes&address=" + anymote.getAddress() + "'>Record IR code using " + anymote.getName() + "</a>");
            }
            return new HttpResponse(b.toString());
        }
    }

    private BleManager manager;
    public void setManager(BleManager manager) {
        this.manager = manager;
    }
 
    /**
     * Restarts the server if it is not alive, e.g. after the constructor's start failed. Errors
     * are ignored.
     */
    public void onAnyMoteConnected(AnyMoteDevice d) {
        Logger.error("AnyMote HTTP Server", d.getName() + " can now be used through HTTP interface");
        try {
            if (!isAlive()) {
                start();
            }
        } catch (Exception e) {}
    }
 
    /**
     * The key is "response" rather than "status". Each connection adds its name and address, and
     * "name" holds the phone's name from getDeviceName.
     */
    public HttpResponse statusResponse() {
        JSONObject r = new JSONObject();
        try {
            r.put("response", "success");
            JSONArray anymotes = new JSONArray();
            Logger.error("AnyMote HTTP Server", "delivering status with " + manager.getConnections() + " running anymotes");
            for (AnyMoteConnection connection: manager.getConnections()) {
                JSONObject anymote = new JSONObject();
                anymote.put("name", connection.getName());
                anymote.put("address", connection.getDeviceInfo().getAddress());
                anymotes.put(anymote);
            }
            r.put("anymotes", anymotes);
            r.put("name", getDeviceName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new HttpResponse(r.toString());
    }
    public void onAnyMoteDisconnected(AnyMoteDevice d) {
        Logger.error("AnyMote HTTP Server", d.getName() + " can no longer be used through HTTP interface");
    }

    /**
     * Blocks the calling request thread for up to one minute while a callback on another thread
     * fills the JSON. Whichever of onRecordTimeout or onRecorded runs first releases the latch.
     */
    public HttpResponse recordResponse(final AnyMoteDevice anymote) {
        final JSONObject json = new JSONObject();
        try {
            final CountDownLatch latch = new CountDownLatch(1);
            AnyMoteManager.getInstance(service).startRecording(anymote, new RecordingListener() {
                @Override
                public void onRecordTimeout() {
                    try {
                        json.put("status", "error");
                        json.put("message", "recording timed out");
                    } catch (Exception e2) {

                    }
                    latch.countDown();
                }

                @Override
                public void onRecorded(int carrierFrequency, int[] pattern) {
                    try {
                        json.put("status", "success");
                        // The code is written as "carrier,p1,...," with a trailing comma, a form
                        // that sendCode parses back unchanged.
                        String strPattern = carrierFrequency + ",";
                        for (int value: pattern) {
                            strPattern += value + ",";
                        }
                        json.put("code", strPattern);
                    } catch (Exception e2) {

                    }
                    latch.countDown();
                }
            });
            latch.await(1, TimeUnit.MINUTES);
            // If no callback set a status within the minute, the reply reports "recording failed".
            if (!json.has("status")) {
                json.put("status", "error");
                json.put("message", "recording failed");
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                json.put("status", "error");
                json.put("message", "failed to record code: " + e.getMessage());
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return new HttpResponse(json.toString());
    }
}
