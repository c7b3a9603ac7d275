// Stand-in for Firebase Realtime Database's DatabaseReference, which cannot be had here; see FirebaseDatabase.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path, null, null, false);
    }

    public DatabaseReference child(String name) {
        // The name is not checked; the real child() rejects names with characters such as dots.
        return new DatabaseReference(db, path.isEmpty() ? name : path + "/" + name);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<Void> setValue(Object value) {
        db.write(path, value, true);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void runTransaction(Transaction.Handler handler) {
        db.runTransaction(path, handler);
    }
}
