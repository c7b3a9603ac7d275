/*
 * Manages one WebSocket to a TV through the shared default AsyncHttpClient, from handshake to
 * sending JSON requests and closing. connect appends the stored security token to the URL,
 * configures TLS on the shared client, and installs callbacks that report success only after an
 * ms.channel.connect event arrives. That event may carry a new token, which replaces the field and
 * is persisted so later connects and new instances reuse it. The socket and handshake fields are
 * shared by connect, sendRequest, isConnected and disconnect, and sendRequest needs an open
 * socket.
 */
package com.draviria.remote.connection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class TvConnection {

    /**
     * Assigned only in the handshake callback and cleared in disconnect; isConnected reads it.
     */
    private WebSocket socket;
    /**
     * Future of the latest handshake, kept so disconnect can cancel it.
     */
    private Future<WebSocket> handshake;
    /**
     * Starts from preferences and may be null, in which case URLs are left unchanged.
     */
    private String token;
    private Context context;

    public TvConnection(Context context) {
        this.context = context;
        token = loadToken();
    }

    private String addTokenParam(String url) {
        if (!TextUtils.isEmpty(token)) {
            try {
                Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
                uriBuilder.appendQueryParameter("token", token);
                url = uriBuilder.toString();
            } catch (Exception e) {
                // error cause is ignored, default value will be used
            }
        }
        return url;
    }

    /**
     * Writes under the same SECURITY_TOKEN key that loadToken reads. apply commits to memory at
     * once and writes to disk in the background.
     */
    private void saveToken(Context context, String token) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("SECURITY_TOKEN", token);
        editor.apply();
    }

    /**
     * Expects response.data to be a map holding a token string. A missing data entry, wrong types
     * or an empty token leave the current token untouched, because every failure is swallowed.
     */
    private void handleTokenResponse(Map<String, Object> response) {
        try {
            Map<String, String> value = (Map<String, String>) response.get("data");
            String token = value.get("token");
            if (!TextUtils.isEmpty(token)) {
                this.token = token;
                saveToken(context, this.token);
            }
        } catch (Exception e) {
            // NOP
        }

    }

    /**
     * In secure mode, installs on the shared default client an SSLContext and trust managers built
     * from a key store holding only the embedded CA certificate, plus the hostname verifier from
     * SSLSocketFactory. The client is process-wide, so these settings apply to every later request
     * through it. Each failing step notifies the disconnect listener.
     */
    @SuppressLint("AllowAllHostnameVerifier")
    private void configureTrust(boolean secure, final DisconnectListener listener) {
        if (secure) {
            AsyncHttpClient.getDefaultInstance().getSSLSocketMiddleware().setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
            Certificate ca = null;
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X509");
                ca = cf.generateCertificate(new ByteArrayInputStream("-----BEGIN CERTIFICATE-----\nMIIDhjCCAm6gAwIBAgIJAPm7naJvG91yMA0GCSqGSIb3DQEBCwUAMFcxCzAJBgNV\nBAYTAktSMRUwEwYDVQQKEwxTbWFydFZpZXdTREsxMTAvBgNVBAMTKFNtYXJ0Vmll\nd1NESyBSb290IENlcml0aWZpY2F0ZSBBdXRob3JpdHkwHhcNMTYwNzI5MDUzNDEw\nWhcNMzYwNzI5MDUzNDEwWjBXMQswCQYDVQQGEwJLUjEVMBMGA1UEChMMU21hcnRW\naWV3U0RLMTEwLwYDVQQDEyhTbWFydFZpZXdTREsgUm9vdCBDZXJpdGlmaWNhdGUg\nQXV0aG9yaXR5MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArtBcclIW\nEuObUkeTn+FW3m6Lm/YpwAOeABCtq6RKnBcq6jzEo3I433cSuVC2DrWGiiYi62Qm\niAzOHEtkvRctj+jEuK7ZKneKkxQ5261os0RsvWG7fONVb4m0ZRBydykgfu/PLwUB\nMWeiF3PB6w7YCzN1MJzb9EISFlhEcqMxDHgwGWHZYo/CTWtIwBVZ07mhdrCQaV2r\nLLJInA+4Wh9nXRO82qRnqYqFZfV7psIOW4MqfjWqNcKAHWWZ1gKrdZc9fPb2YVK4\nOIlaT3Qq9DOCveeU5T8d3MGEoiFnXt4Lp5656nI7MbkAsPEFFRHFkBK3o8CE1HLp\nsELQa6GBRe8WPQIDAQABo1UwUzASBgNVHRMBAf8ECDAGAQH/AgEAMB0GA1UdDgQW\nBBRQyhCp74M+t2GwCiH3g3Aau0AX7DALBgNVHQ8EBAMCAQYwEQYJYIZIAYb4QgEB\nBAQDAgAHMA0GCSqGSIb3DQEBCwUAA4IBAQAVIEeJo4vGsKPZBoY19hCXZnqB6Qcm\nOnWZzAZ0am8OQHQ4/LbSJ+Vnxh7eFiLtPQwuSHJ1a95ODA7RlNgnpC8ymHsL5Wl5\nUKOq5jOs3Jfa0aG99H9TsFKBysXlsBHfaHX+8/AoZUJDOksNeQigj3n4wCdLEPvt\nUpI9qJEjuzXeKxVhwnDkc/AvOuSGUaPiSeCSxy+xpcyWCANc4uVXtOxJluQvy8aC\nm6l0yG3Ucg09yCIkPzKtzG/kAadDRrTOYi/x4ZECtdamHQxncEnb3D881veLc6+s\nztEvDx0F77vRtadpeBxNZKivG2kJrymuf47pGIS0FlC5+/5ieV54+1/d\n-----END CERTIFICATE-----".getBytes()));
            } catch (CertificateException e) {
                if (listener != null) {
                    listener.onDisconnect();
                }
            }
            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = null;
            try {
                keyStore = KeyStore.getInstance(keyStoreType);
                // Loading with null creates an empty key store, which must happen before any entry
                // can be set.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);
            } catch (Exception e) {
                if (listener != null) {
                    listener.onDisconnect();
                }
            }
            // Create a TrustManager that trusts the CAs in our KeyStore
            TrustManagerFactory tmf = null;
            try {
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);
            } catch (Exception e) {
                if (listener != null) {
                    listener.onDisconnect();
                }
            }
            // Without a trust manager factory nothing is installed, and the client's earlier TLS
            // settings stay in place.
            if (tmf != null) {
                // Create an SSLContext that uses our TrustManager
                SSLContext context = null;
                try {
                    context = SSLContext.getInstance("TLS");
                    context.init(null, tmf.getTrustManagers(), null);
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onDisconnect();
                    }
                }
                AsyncHttpClient.getDefaultInstance().getSSLSocketMiddleware().setSSLContext(context);
                AsyncHttpClient.getDefaultInstance().getSSLSocketMiddleware().setTrustManagers(tmf.getTrustManagers());
            }
        } else if (AsyncHttpClient.getDefaultInstance().getSSLSocketMiddleware().getSSLContext() != null) {
            AsyncHttpClient.getDefaultInstance().getSSLSocketMiddleware().setSSLContext(null);
            AsyncHttpClient.getDefaultInstance().getSSLSocketMiddleware().setTrustManagers(null);
            AsyncHttpClient.getDefaultInstance().getSSLSocketMiddleware().setHostnameVerifier(null);
        }
    }

    /**
     * Returns null when no token has been saved yet.
     */
    private String loadToken() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("SECURITY_TOKEN", null);
    }

    /**
     * If a socket is already open, the listener is told at once, and url, secure and
     * disconnectListener are ignored. Otherwise the token is added and TLS configured before the
     * handshake starts, because the handshake runs through the shared client these steps
     * configure.
     */
    public void connect(String url, final ConnectionListener listener, final DisconnectListener disconnectListener, boolean secure) {
        if (isConnected()) {
            listener.onConnectionEstablished();
        } else {
            url = addTokenParam(url);
            configureTrust(secure, disconnectListener);
            handshake = AsyncHttpClient.getDefaultInstance().websocket(url, null, new AsyncHttpClient.WebSocketConnectCallback() {
                @Override
                public void onCompleted(Exception e, WebSocket webSocket) {
                    // A missing socket or any handshake exception falls through to
                    // onConnectionError below.
                    if (webSocket != null) {
                        socket = webSocket;
                        if (e == null) {
                            socket.setClosedCallback(new CompletedCallback() {
                                @Override
                                public void onCompleted(Exception e) {
                                    if (disconnectListener != null) {
                                        disconnectListener.onDisconnect();
                                    }
                                }
                            });

                            socket.setStringCallback(new WebSocket.StringCallback() {
                                // Once connected, other events (e.g. another client joining) are
                                // no error.
                                private boolean established;

                                @Override
                                public void onStringAvailable(String s) {
                                    // Unparseable text becomes an empty map, so it counts as an
                                    // error only before establishment. A non-string event value
                                    // throws instead, and reports an error even after
                                    // establishment.
                                    try {
                                        Map<String, Object> response = JsonUtil.fromJson(s);
                                        String event = (String) response.get("event");
                                        if ("ms.channel.connect".equals(event)) {
                                            established = true;
                                            // The token is stored before the listener is told, so
                                            // a reconnect started from the callback already
                                            // carries it.
                                            handleTokenResponse(response);
                                            listener.onConnectionEstablished();
                                        } else if (!established) {
                                            listener.onConnectionError();
                                        }
                                    } catch (Exception ex) {
                                        listener.onConnectionError();
                                    }
                                }
                            });
                            // The end callback reports through the same disconnect listener as the
                            // closed callback.
                            socket.setEndCallback(new CompletedCallback() {
                                @Override
                                public void onCompleted(Exception e) {
                                    if (disconnectListener != null) {
                                        disconnectListener.onDisconnect();
                                    }
                                }
                            });
                            // Returning skips the error report below, which runs only on failure.
                            return;
                        }
                    }
                    listener.onConnectionError();
                }
            });
        }
    }

    /**
     * Builds {method, params}; params gets event when it is non-empty, and data as params.data, so
     * data {"a":1} gives params {"data":{"a":1}}. For ms.remote.control, data must be a Map and is
     * merged straight into params. method must be non-null whenever data is given.
     */
    public void sendRequest(String method, String event, Object data) throws IOException {
        if (!isConnected()) {
            // A closed socket is torn down first, so the fields are reset before the caller sees
            // the exception.
            disconnect();
            throw new IOException();
        } else {
            Map<String, Object> params = new HashMap<>();
            if (!TextUtils.isEmpty(event)) {
                params.put("event", event);
            }
            if (data != null) {
                if (method.equals("ms.remote.control")) {
                    params.putAll((Map<String, Object>) data);
                } else {
                    params.put("data", data);
                }
            }
            Map<String, Object> request = new HashMap<>();
            request.put("method", method);
            request.put("params", params);
            // Send request
            socket.send(JsonUtil.toJson(request));
        }
    }

    /**
     * False before any connect, after disconnect, and once the socket has closed.
     */
    public boolean isConnected() {
        return socket != null && socket.isOpen();
    }

    /**
     * Can be called when nothing is open: every exception is swallowed and socket is always
     * cleared in finally.
     */
    public void disconnect() {
        try {
            // A handshake still under way is cancelled, so no socket opens after the disconnect.
            if (handshake != null) {
                handshake.cancel();
            }
            if (socket != null) {
                // Detaching these first stops the closed callback and the message handler from
                // running for this socket after close.
                socket.setClosedCallback(null);
                socket.setStringCallback(null);
                socket.close();
            }
        } catch (Exception e) {
            // NOP
        } finally {
            socket = null;
        }
    }
}
