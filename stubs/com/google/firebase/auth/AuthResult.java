// Stand-in for Firebase Authentication's AuthResult, which cannot be had here.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
