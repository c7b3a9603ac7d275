/*
 * Keeps one process-wide manager holding a GoogleApiClient for the Wearable API, which starts
 * connecting as soon as the manager is built. sendMessage starts a connect if the client is not
 * connected, then hands the send to a new thread. That thread looks up the connected nodes and
 * sends the path and the command's bytes to each. close disconnects the shared client.
 */
package com.draviria.remote.phone.wear;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

public class SmartWearManager {

    private static SmartWearManager instance;
    private Context ctx;
    private GoogleApiClient googleAppClient;

    private SmartWearManager(Context ctx) {
        this.ctx = ctx;
        googleAppClient = new GoogleApiClient.Builder(ctx).addApi(Wearable.API).build();
        googleAppClient.connect();
    }

    /**
     * The context from the first call builds the client; later calls return that same instance and
     * their ctx is not used.
     */
    public static SmartWearManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new SmartWearManager(ctx);
        }

        return instance;
    }

    public final void close() {
        instance.googleAppClient.disconnect();
    }

    public void sendMessage(String path, String command) {
        if (googleAppClient == null)
            return;

        establishConnection();

        new SendMessageThread(path, command).start();
    }

    private void establishConnection() {
        if (!googleAppClient.isConnected()) {
            googleAppClient.connect();
        }
    }

    private class SendMessageThread extends Thread {
        String path;
        String command;

        SendMessageThread(String path, String command) {
            this.path = path;
            this.command = command;
        }

        @Override
        public void run() {
            // await() blocks until the node list arrives, which is why this runs on its own thread
            // rather than the caller's.
            NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(googleAppClient).await();
            for (Node node : nodes.getNodes()) {
                // Each connected node gets its own send; the returned results are not checked.
                Wearable.MessageApi.sendMessage(googleAppClient, node.getId(), path, command.getBytes());
            }
        }
    }
}
