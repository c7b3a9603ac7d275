// Stands in for the web image search services of provider/BingImageProvider (the Bing Search API image query,
// answered as {"d":{"results":[...]}}) and provider/GoogleImageProvider (Google Custom Search "customsearch/v1",
// answered for the real client library) on 127.0.0.1, at the address of the string resource image_search_host.
// The results are built from the query; the image and thumbnail links point back here and serve small PNGs.
package imagestub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import fi.iki.elonen.NanoHTTPD;

public class StubImageSearch extends NanoHTTPD {
    private static final int RESULTS = 3;
    private final String base;
    private final List<String> queries = Collections.synchronizedList(new ArrayList<String>());
    /** Queries answered with no results, per provider ("Bing", "Google"). */
    public volatile boolean bingEmpty, googleEmpty;

    /** @param host the image_search_host setting, e.g. "http://127.0.0.1:47391" */
    public StubImageSearch(String host) {
        super(URI.create(host).getHost(), URI.create(host).getPort());
        base = host;
    }

    public StubImageSearch begin() throws IOException {
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        return this;
    }

    /** The queries received so far, as "Bing:term" or "Google:term". */
    public List<String> getQueries() {
        return new ArrayList<String>(queries);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        if (uri.startsWith("/images/")) {
            byte[] png = png(uri.hashCode());
            return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(png), png.length);
        }
        if (uri.startsWith("/Bing/Search/v1/Image")) {
            // The account key that the Bing Search API asks for is not checked, and $top and $skip
            // are ignored: three results always come, or none if bingEmpty.
            String query = session.getParms().get("Query").replace("'", "");
            queries.add("Bing:" + query);
            StringBuilder json = new StringBuilder("{\"d\":{\"results\":[");
            for (int i = 0; !bingEmpty && i < RESULTS; i++) {
                String name = slug(query) + "-" + i;
                json.append(i > 0 ? "," : "").append("{\"Title\":\"").append(query).append("\",\"MediaUrl\":\"")
                        .append(base).append("/images/bing/").append(name).append(".png\",\"Thumbnail\":{\"MediaUrl\":\"")
                        .append(base).append("/images/bing/").append(name).append("-thumb.png\"}}");
            }
            return newFixedLengthResponse(Response.Status.OK, "application/json", json.append("]}}").toString());
        }
        if (uri.startsWith("/customsearch/v1")) {
            // Google Custom Search refuses a request without key and cx; neither is checked here,
            // and num and start are ignored, so three items come, or none if googleEmpty.
            String query = session.getParms().get("q");
            queries.add("Google:" + query);
            StringBuilder json = new StringBuilder("{\"kind\":\"customsearch#search\"");
            if (!googleEmpty) {
                json.append(",\"items\":[");
                for (int i = 0; i < RESULTS; i++) {
                    json.append(i > 0 ? "," : "").append("{\"title\":\"").append(query).append("\",\"link\":\"")
                            .append(base).append("/images/google/").append(slug(query)).append("-").append(i).append(".png\"}");
                }
                json.append("]");
            }
            return newFixedLengthResponse(Response.Status.OK, "application/json", json.append("}").toString());
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found");
    }

    private static String slug(String query) {
        return query.toLowerCase().replaceAll("[^a-z0-9]+", "_");
    }

    /** A 32x32 PNG in one colour taken from the seed. */
    static byte[] png(int seed) {
        int w = 32, h = 32;
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0, p = 0; y < h; y++) {
            raw[p++] = 0;
            for (int x = 0; x < w; x++) {
                raw[p++] = (byte) (seed >> 16);
                raw[p++] = (byte) (seed >> 8);
                raw[p++] = (byte) seed;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        chunk(out, "IHDR", new byte[] {0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        int n = data.length;
        out.write(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n}, 0, 4);
        CRC32 crc = new CRC32();
        byte[] t = type.getBytes();
        crc.update(t);
        crc.update(data);
        out.write(t, 0, 4);
        out.write(data, 0, n);
        long c = crc.getValue();
        out.write(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c}, 0, 4);
    }
}
