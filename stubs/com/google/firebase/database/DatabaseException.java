// Stand-in for Firebase Realtime Database's DatabaseException (a value that cannot be mapped), which cannot be
// had here.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
