// Stand-in for Firebase Cloud Storage (com.google.firebase.storage.FirebaseStorage), which cannot be had here.
// A gs://bucket/path names the bytes a test put into `files` under that URL, or the file bucket/path below the
// folder named by the system property "firebase.storage.dir".
package com.google.firebase.storage;

import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    /** Stored files by gs:// URL. */
    public static final Map<String, byte[]> files = new HashMap<>();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReferenceFromUrl(String url) {
        if (url == null || !url.startsWith("gs://") || url.indexOf('/', 5) < 0) {
            throw new IllegalArgumentException("not a gs:// storage URL: " + url);
        }
        return new StorageReference(url);
    }
}
