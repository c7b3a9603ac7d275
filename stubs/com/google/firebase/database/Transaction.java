// Stand-in for Firebase Realtime Database's Transaction, which cannot be had here.
package com.google.firebase.database;

public class Transaction {

    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
        final boolean committed;

        Result(boolean committed) {
            this.committed = committed;
        }
    }

    /**
     * data is dropped; in Firebase the result carries it.
     */
    public static Result success(MutableData data) {
        return new Result(true);
    }

    public static Result abort() {
        return new Result(false);
    }
}
