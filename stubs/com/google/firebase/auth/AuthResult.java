// Stand-in for Firebase Authentication's AuthResult (the result of a sign-in), which cannot be had here.
package com.google.firebase.auth;

public interface AuthResult {
}
