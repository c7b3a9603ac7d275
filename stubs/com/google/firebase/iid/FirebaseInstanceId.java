// Stand-in for Firebase Instance ID (com.google.firebase.iid.FirebaseInstanceId), which cannot be had here.
// Hands out this installation's push token; a test may set another one (or null: none issued yet).
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    /**
     * New each process; Firebase's token survives app restarts.
     */
    public static String token = "stand-in-token-" + UUID.randomUUID();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
