// Stand-in for Firebase Authentication's FirebaseUser (a signed-in user), which cannot be had here.
package com.google.firebase.auth;

public class FirebaseUser {

    private final String email;

    FirebaseUser(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
