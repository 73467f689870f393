// Stand-in for Firebase Realtime Database's OnDisconnect (firebase-database is not served): the writes are
// queued and run by FirebaseDatabase.goOffline().
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class OnDisconnect {
    private final DatabaseReference ref;

    OnDisconnect(DatabaseReference ref) {
        this.ref = ref;
    }

    private Task<Void> queue(Runnable r) {
        synchronized (LocalTree.INSTANCE) {
            LocalTree.INSTANCE.onDisconnect.add(r);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> setValue(Object value) {
        Object v = value;
        return queue(() -> ref.setValue(v));
    }

    public Task<Void> removeValue() {
        return queue(ref::removeValue);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        return queue(() -> ref.updateChildren(update));
    }

    /**
     * Clears the queued writes of every location, unlike Firebase, which cancels only those set at
     * this reference.
     */
    public Task<Void> cancel() {
        synchronized (LocalTree.INSTANCE) {
            LocalTree.INSTANCE.onDisconnect.clear();
        }
        return Tasks.forResult(null);
    }
}
