// Stand-in for Firebase Realtime Database's entry point (firebase-database is not served): one in-process
// tree (LocalTree) shared by the whole app.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(new ArrayList<>());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(LocalTree.split(path));
    }

    public void setPersistenceEnabled(boolean enabled) {
        // the tree lives in this process only
    }

    public void purgeOutstandingWrites() {
        // writes are applied at once: none is outstanding
    }

    public void goOnline() {
    }

    /** Runs the writes queued with onDisconnect(), as the server does when the connection drops. */
    public void goOffline() {
        List<Runnable> queued;
        synchronized (LocalTree.INSTANCE) {
            queued = new ArrayList<>(LocalTree.INSTANCE.onDisconnect);
            LocalTree.INSTANCE.onDisconnect.clear();
        }
        for (Runnable r : queued) r.run();
    }
}
