// Stand-in for Firebase Cloud Storage's StorageReference, which cannot be had here; see FirebaseStorage.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

public class StorageReference {

    private final String url;

    StorageReference(String url) {
        this.url = url;
    }

    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        byte[] bytes = FirebaseStorage.files.get(url);
        String dir = System.getProperty("firebase.storage.dir");
        try {
            if (bytes == null && dir != null && new File(dir, url.substring(5)).isFile()) {
                bytes = Files.readAllBytes(new File(dir, url.substring(5)).toPath());
            }
            if (bytes == null) {
                // Failures are IOExceptions here; Firebase fails the task with a StorageException
                // carrying an error code.
                throw new FileNotFoundException(url);
            }
            if (bytes.length > maxDownloadSizeBytes) {
                throw new IOException(url + " is larger than " + maxDownloadSizeBytes + " bytes");
            }
            return Tasks.forResult(bytes);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }
}
