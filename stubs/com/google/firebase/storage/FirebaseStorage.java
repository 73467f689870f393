// Stand-in for Firebase Cloud Storage (firebase-storage is not served): objects are files under the app's
// files dir (firebase-storage/<path>), served over HTTP by a local server stand-in (localserver.LocalServer)
// on this machine at http://127.0.0.1:<port>/firebasestorage/<path>. Their download URLs are those URLs with
// "?alt=media&token=<the object's token>"; the base is set as the system property "melleza.storage" so that
// URLs built from a path and a token open too.
package com.google.firebase.storage;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import localserver.LocalServer;

public class FirebaseStorage {
    private static FirebaseStorage instance;
    final File root;
    final String baseUrl;

    private FirebaseStorage(File root) {
        this.root = root;
        try {
            LocalServer server = LocalServer.serve(root);
            server.handle("127.0.0.1/firebasestorage/", exchange -> {
                File object = new File(root, exchange.getRequestURI().getPath().substring("/firebasestorage/".length()));
                if (object.isFile()) {
                    LocalServer.respond(exchange, 200, Files.probeContentType(object.toPath()), Files.readAllBytes(object.toPath()));
                } else {
                    LocalServer.respond(exchange, 404, "text/plain", "Object does not exist".getBytes(StandardCharsets.UTF_8));
                }
            });
            baseUrl = "http://" + server.address() + "/firebasestorage";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("melleza.storage", baseUrl);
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
