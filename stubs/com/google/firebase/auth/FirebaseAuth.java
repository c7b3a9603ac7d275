// Stand-in for Firebase Authentication (com.google.firebase.auth.FirebaseAuth), which cannot be had here.
// E-mail sign-in succeeds for any non-empty pair, or, once a test has set `accounts`, only for a pair listed there.
// The signed-in user lasts as long as the application object (one process).
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.app.Application;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class FirebaseAuth {

    private static FirebaseAuth instance;
    private static Application owner;

    /** E-mail to password of the accounts that may sign in; null accepts any non-empty pair. */
    public static Map<String, String> accounts;

    private volatile FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null || owner != ActivityThread.currentApplication()) {
            owner = ActivityThread.currentApplication();
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        // Empty input gives a failed task here; the real call throws at once.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)
                || (accounts != null && !password.equals(accounts.get(email)))) {
            return Tasks.forException(new IllegalArgumentException("sign-in failed for " + email));
        }
        // The user is set during the call itself, not later when a real sign-in finishes.
        currentUser = new FirebaseUser();
        return Tasks.<AuthResult>forResult(new AuthResult() {
        });
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }
}
