// Stand-in for Firebase Authentication's FirebaseUser (a signed-in user), which cannot be had here.
package com.google.firebase.auth;

public class FirebaseUser {

    FirebaseUser() {
    }
}
