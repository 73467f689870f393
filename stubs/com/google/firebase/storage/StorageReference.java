// Stand-in for Firebase Cloud Storage's StorageReference (firebase-storage is not served): an object path in
// the local storage folder of the FirebaseStorage stand-in.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.MainLooperTasks;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder p = new StringBuilder(path);
        for (String part : pathString.split("/")) {
            if (!part.isEmpty()) p.append(p.length() == 0 ? "" : "/").append(part);
        }
        return new StorageReference(storage, p.toString());
    }

    public String getPath() {
        return "/" + path;
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public FirebaseStorage getStorage() {
        return storage;
    }

    File file() {
        return new File(storage.root, path);
    }

    private File tokenFile() {
        return new File(storage.root, ".tokens/" + path);
    }

    public UploadTask putFile(Uri uri) {
        return putFile(uri, null);
    }

    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        return upload(() -> {
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            try (InputStream in = app.getContentResolver().openInputStream(uri)) {
                return store(in, metadata);
            }
        });
    }

    public UploadTask putBytes(byte[] bytes) {
        return putBytes(bytes, null);
    }

    public UploadTask putBytes(byte[] bytes, StorageMetadata metadata) {
        return upload(() -> store(new java.io.ByteArrayInputStream(bytes), metadata));
    }

    private UploadTask upload(Callable<UploadTask.TaskSnapshot> step) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        // The whole copy runs as one step posted to the main thread; Firebase uploads on its own
        // background threads and reports progress along the way.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                source.setResult(step.call());
            } catch (Exception e) {
                source.setException(new StorageException("An unknown error occurred, please check the HTTP result code and inner exception for server response.", e));
            }
        });
        return new UploadTask(source.getTask());
    }

    private UploadTask.TaskSnapshot store(InputStream in, StorageMetadata metadata) throws IOException {
        if (in == null) throw new IOException("Cannot read the file to upload");
        File f = file();
        f.getParentFile().mkdirs();
        long n = 0;
        try (OutputStream out = new FileOutputStream(f)) {
            byte[] buf = new byte[8192];
            for (int r; (r = in.read(buf)) > 0; n += r) out.write(buf, 0, r);
        }
        File t = tokenFile();
        t.getParentFile().mkdirs();
        Files.write(t.toPath(), UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
        return new UploadTask.TaskSnapshot(this, metadata == null ? new StorageMetadata.Builder().build() : metadata, n);
    }

    /** The object's URL with its download token; fails when the object does not exist. */
    public Task<Uri> getDownloadUrl() {
        return MainLooperTasks.later(() -> {
            if (!file().isFile()) throw new StorageException("Object does not exist at location.", null);
            String token = new String(Files.readAllBytes(tokenFile().toPath()), StandardCharsets.UTF_8);
            // The path goes in unencoded under the local server's base; Firebase's download URL
            // percent-encodes the whole path, slashes included.
            return Uri.parse(storage.baseUrl + "/" + path + "?alt=media&token=" + token);
        });
    }

    public Task<Void> delete() {
        return MainLooperTasks.later(() -> {
            if (!file().delete()) throw new StorageException("Object does not exist at location.", null);
            tokenFile().delete();
            return null;
        });
    }

    public Task<ListResult> listAll() {
        return list(Integer.MAX_VALUE);
    }

    /**
     * Any maxResults is accepted here, including the Integer.MAX_VALUE that listAll passes;
     * Firebase's list throws IllegalArgumentException unless maxResults is from 1 to 1000, and
     * pages through results with a page token.
     */
    public Task<ListResult> list(int maxResults) {
        return MainLooperTasks.later(() -> {
            List<StorageReference> items = new ArrayList<>();
            List<StorageReference> prefixes = new ArrayList<>();
            String[] names = file().list();
            if (names != null) {
                Arrays.sort(names);
                for (String name : names) {
                    if (items.size() + prefixes.size() >= maxResults) break;
                    StorageReference ref = child(name);
                    if (ref.file().isDirectory()) prefixes.add(ref); else items.add(ref);
                }
            }
            return new ListResult(items, prefixes);
        });
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StorageReference && ((StorageReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "gs://melleza-local/" + path;
    }
}
