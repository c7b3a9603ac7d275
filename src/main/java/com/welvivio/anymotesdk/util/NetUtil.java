/*
 * Static helpers for hex and byte-array formatting, blocking HTTP GET requests, and building a
 * fixed 20-byte key from an MD5 digest. httpGetDefault and httpGet pass the response through
 * readStream. registerAuth sends its request on its own thread through httpGetDefault. Failures
 * are mostly swallowed: HTTP helpers return an empty string and digest errors are only printed.
 */
package com.welvivio.anymotesdk.util;

import android.content.Context;
import android.provider.Settings;

import com.draviria.remote.phone.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class NetUtil {
    protected static final char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    public static String byteToHex(byte b) {
        // Masking with 0xFF stops sign extension, so -1 gives "FF" rather than "FFFFFFFF". The
        // next line pads single digits, so 10 gives "A" and then "0A".
        String r = Integer.toHexString(b & 0xFF).toUpperCase();
        return r.length() < 2 ? "0" + r : r;
    }

    public static String getAndroidId(Context context) {
        return Settings.System.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
    }

    /**
     * Reads every line and appends "\n" to each, even to a final line that had none. An
     * IOException ends the read quietly and returns whatever was collected. The stream is always
     * closed.
     */
    public static String readStream(InputStream inputStream) {
        BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder total = new StringBuilder();
        String line;
        try {
            while ((line = r.readLine()) != null) {
                total.append(line + "\n");
            }
        } catch (IOException e) {
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
            }
        }
        return total.toString();
    }

    public static String httpGetDefault(String url) {
        return httpGet(url, 15000);
    }

    /**
     * Uses the same timeout for connect and read. Any failure returns an empty string. On an HTTP
     * error status, getInputStream throws, so the caller also gets an empty string.
     */
    public static String httpGet(String url, int timeoutInMillis) {
        InputStream input = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setReadTimeout(timeoutInMillis);
            conn.setConnectTimeout(timeoutInMillis);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            // Forces the request to run before the body stream is opened; the status value itself
            // is not checked.
            conn.getResponseCode();
            input = conn.getInputStream();
            return readStream(input);
        } catch (Exception e) {
            return "";
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception e) {
            }
        }
    }
    /**
     * Each byte becomes two uppercase hex digits from the high and low nibble, e.g. {-1, 10} gives
     * "FF0A".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexDigits[v >>> 4];
            hexChars[j * 2 + 1] = hexDigits[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Reads two characters per byte; an odd trailing character is ignored. The cast wraps values
     * above 127, e.g. "7F80" gives {127, -128}. A non-hex pair throws NumberFormatException.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * Prints signed decimal values, e.g. {1, -2} gives "[1,-2]". The empty check guards the
     * array.length - 1 index below.
     */
    public static String arrayToString(byte[] array) {
        if (array.length == 0) {
            return "[]";
        }
        String r = "[";
        for (int i = 0; i < array.length - 1; i++) {
            r += array[i] +  ",";
        }
        r += array[array.length - 1] + "]";
        return r;
    }

    /**
     * Runs at minimum priority so the caller is never blocked. The response is ignored and any
     * error is only printed. authId, name and mac are URL-encoded; the Android ID is appended as
     * is. The base URL comes from the anymote_auth_url string resource.
     */
    public static void registerAuth(final Context context, final String authId, final String name, final String mac) {
        Thread t = new Thread () {
            @Override
            public void run() {
                try {
                    String params = "?auth_id=" + URLEncoder.encode(authId, "UTF-8") + "&name=" + URLEncoder.encode(name, "UTF-8") +
                                    "&mac=" + URLEncoder.encode(mac, "UTF-8") + "&udid=" + getAndroidId(context);
                    String url = context.getString(R.string.anymote_auth_url) + params;
                    httpGetDefault(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };
        };
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * A null input is hashed as an empty string. The key is always 20 bytes long.
     */
    public static final byte[] md5Key(String data) {
        if (data == null) {
            data = "";
        }
        byte[] key = new byte[20];
        int i = 0;
        try {
            MessageDigest m;
            m = MessageDigest.getInstance("MD5");
            m.update(data.getBytes());
            byte[] md5Bytes = m.digest();
            // MD5 yields 16 bytes, so i ends at 16 and the break is not reached.
            for (byte a: md5Bytes) {
                key[i] = a;
                i += 1;
                if (i >= key.length) {
                    break;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Fills the rest of the key from the start of the padding text. That is 4 bytes after a
        // normal digest. It is all 20 bytes when MD5 is unavailable and i is still 0; the text is
        // 22 bytes, so it never runs past its end.
        byte[] padding = "AnyMoteHomeUserPadding".getBytes();
        int paddingIndex = 0;
        while (i < key.length) {
            key[i] = padding[paddingIndex];
            paddingIndex++;
            i += 1;
        }
        return key;
    }
}
