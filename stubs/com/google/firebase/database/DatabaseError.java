// Stand-in for Firebase Realtime Database's DatabaseError, which cannot be had here.
package com.google.firebase.database;

public class DatabaseError {
}
