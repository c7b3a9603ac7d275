/*
 * Keeps a TCP connection for sending keys and text. open() builds the object and calls connect(),
 * which writes a handshake with the local address, device name and client name, checks the reply
 * and skips leftover input. sendKey and sendText write framed messages through the shared writer
 * and, on a SocketException, reconnect once and resend; readByte reads raw bytes from the same
 * socket.
 */
package com.draviria.remote.tv;

import android.util.Base64;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;

public class SocketRemoteConnection implements RemoteConnection {

    private Socket socket;

    private InputStream inputStream;
    private BufferedWriter writer;

    private final String clientName;
    private String deviceName;
    private final String remoteHost;
    private final int port;
    private final int timeoutMs;

    /**
     * Private so that open() is the only way in, which ensures connect() has created the writer
     * before any send; a null device name becomes empty so encodeDeviceInfo can call getBytes on
     * it.
     */
    private SocketRemoteConnection(final String clientName, final String deviceName, final String remoteHost, final int port, final int timeoutMs) {
        this.clientName = clientName;
        this.deviceName = deviceName;
        if (this.deviceName == null) {
            this.deviceName = "";
        }
        this.remoteHost = remoteHost;
        this.port = port;
        this.timeoutMs = timeoutMs;
    }

    public static SocketRemoteConnection open(final String clientId, final String deviceId, final String remoteHost, final int port, final int timeoutMs) throws IOException {
        final SocketRemoteConnection connection = new SocketRemoteConnection(clientId, deviceId, remoteHost, port, timeoutMs);
        connection.connect();
        return connection;
    }

    /**
     * Throws RemoteProtocolException 1 when the reply block has no chars and 2 when it is exactly
     * 'e' followed by a zero char; any other reply counts as accepted.
     */
    private void checkHandshake(final Reader r) throws IOException {

        // Read byte we don't need just know that tv is respond
        r.read();

        final char[] response = readResponseBlock(r);
        if (Arrays.equals(response, EMPTY_RESPONSE)) {
            throw new RemoteProtocolException(1);
        }
        if (Arrays.equals(response, ERROR_RESPONSE)) {
            throw new RemoteProtocolException(2);
        }

    }

    /**
     * Builds a new writer on each call, replacing the one from any earlier connection; the frame
     * is 0, a fixed identifier, then the device info.
     */
    private void sendHandshake(final InetAddress bindAddress) throws IOException {
        // One byte per char, so a length char of 128 or more is the single byte the TV reads.
        writer = new BufferedWriter(new OutputStreamWriter(
                socket.getOutputStream(), "ISO-8859-1"));
        final String deviceInfo = RemoteMessageCodec.encodeDeviceInfo(
                bindAddress.getHostAddress(),
                deviceName, clientName);
        writer.append((char) 0x0);
        RemoteMessageCodec.writeLengthPrefixed(writer,
                "iphone.iapp.samsung");
        RemoteMessageCodec.writeLengthPrefixed(writer, deviceInfo);
        writer.flush();
    }

    private void writeKey(final RemoteKey key) throws IOException {
        // First byte is some type of command either Key or Text
        writer.append((char) 0x0);
        RemoteMessageCodec.writeLengthPrefixed(writer,
                "iphone.UE46D6500.iapp.samsung");
        RemoteMessageCodec.writeLengthPrefixed(writer,
                RemoteMessageCodec.encodeKey(key, Base64.NO_WRAP));
        writer.flush();
    }

    private void writeText(final String text) throws IOException {
        writer.append((char) 0x1);
        RemoteMessageCodec.writeLengthPrefixed(writer, "iphone.UE46D6500.iapp.samsung");
        RemoteMessageCodec.writeLengthPrefixed(writer, RemoteMessageCodec.encodeText(text));
        writer.flush();
    }

    /**
     * Reads a length char and a second char that must be 0, then fills an array of that length.
     * For input 2, 0, 'e', 0 the result is {'e', 0}, which checkHandshake rejects with code 2.
     */
    private char[] readResponseBlock(final Reader r) throws IOException {
        if (r.markSupported()) {
            r.mark(1024);
        }
        final int length = r.read();
        final int lengthHighByte = r.read();

        if (lengthHighByte != 0x0) {
            if (r.markSupported()) {
                r.reset();
            }
            throw new IOException();
        }
        final char[] responseBlock = new char[length];
        r.read(responseBlock);
        return responseBlock;
    }

    /**
     * The handshake must be written before its reply is read, and the drain afterwards keeps
     * handshake bytes from reaching readByte.
     */
    private void connect() throws IOException {

        socket = new Socket();
        if (socket.isConnected()) {
            disconnect();
            socket = new Socket();
        }

        if (!socket.isConnected()) {
            socket.connect(new InetSocketAddress(remoteHost, port), timeoutMs);
        }
        sendHandshake(socket.getLocalAddress());

        inputStream = socket.getInputStream();
        checkHandshake(new InputStreamReader(inputStream));

        // available() counts only bytes already received, so the loop drops what has arrived so
        // far and stops at the first zero.
        int availableBytes = inputStream.available();
        while (availableBytes > 0) {
            inputStream.skip(availableBytes);
            availableBytes = inputStream.available();
        }

    }

    @Override
    public void disconnect() {
        try {
            if (socket != null) {
                socket.shutdownInput();
                socket.shutdownOutput();
                socket.close();
            }

        } catch (Exception e) {
        }
    }

    @Override
    public void sendKey(final RemoteKey key) throws IOException {
        try {
            writeKey(key);
        } catch (SocketException e) {
            connect();
            writeKey(key);
        }
    }

    @Override
    public void sendText(final String text) throws IOException {
        try {
            writeText(text);
        } catch (SocketException e) {
            connect();
            writeText(text);
        }
    }


    @Override
    public int readByte() {

        int i = -1;

        try {

            if (socket != null && socket.getInputStream() != null) {

                i = socket.getInputStream().read();

            }

        } catch (IOException ex) {

            i = -1;

        }

        return i;

    }


}
