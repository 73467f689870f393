// Stand-in for Firebase Cloud Storage (firebase-storage is not served): objects are files under the app's
// files dir (firebase-storage/<path>); their download URLs are file URLs carrying the object's token, set as
// the system property "melleza.storage" (the base) so that URLs built from a path and a token open too.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FirebaseStorage {
    private static FirebaseStorage instance;
    final File root;

    private FirebaseStorage(File root) {
        this.root = root;
        System.setProperty("melleza.storage", Uri.fromFile(root).toString());
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            try {
                Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
                instance = new FirebaseStorage(new File(app.getFilesDir(), "firebase-storage"));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No application to keep the storage in", e);
            }
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    public StorageReference getReference(String location) {
        return getReference().child(location);
    }
}
