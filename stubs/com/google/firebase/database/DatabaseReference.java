// Stand-in for Firebase Realtime Database's DatabaseReference (firebase-database is not served): reads and
// writes a path of the in-process tree (LocalTree); completions arrive on the main looper.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static long lastPushTime;
    private static final int[] lastRandom = new int[12];

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(List<String> path) {
        super(path);
    }

    public DatabaseReference child(String pathString) {
        List<String> p = new ArrayList<>(path);
        p.addAll(LocalTree.split(pathString));
        return new DatabaseReference(p);
    }

    public DatabaseReference getParent() {
        return path.isEmpty() ? null : new DatabaseReference(new ArrayList<>(path.subList(0, path.size() - 1)));
    }

    public DatabaseReference getRoot() {
        return new DatabaseReference(new ArrayList<>());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** A child with a new key that sorts after the keys pushed before it. */
    public DatabaseReference push() {
        return child(nextPushKey());
    }

    private static synchronized String nextPushKey() {
        long now = System.currentTimeMillis();
        boolean same = now <= lastPushTime;
        if (same) now = lastPushTime; else lastPushTime = now;
        char[] chars = new char[20];
        for (int i = 7; i >= 0; i--) {
            chars[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (!same) {
            for (int i = 0; i < 12; i++) lastRandom[i] = RANDOM.nextInt(64);
        } else {
            int i = 11;
            while (i >= 0 && lastRandom[i] == 63) lastRandom[i--] = 0;
            if (i >= 0) lastRandom[i]++;
        }
        for (int i = 0; i < 12; i++) chars[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        return new String(chars);
    }

    public Task<Void> setValue(Object value) {
        return setValue(value, null);
    }

    public Task<Void> setValue(Object value, CompletionListener listener) {
        LocalTree.INSTANCE.set(path, value);
        return complete(listener);
    }

    public Task<Void> removeValue() {
        return setValue(null, null);
    }

    public void removeValue(CompletionListener listener) {
        setValue(null, listener);
    }

    /** Writes each entry at its path under this one in one step; a null value removes its path. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        LocalTree.INSTANCE.update(path, update);
        return complete(null);
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        LocalTree.INSTANCE.update(path, update);
        complete(listener);
    }

    /**
     * The Task and the listener complete on the next main-looper turn, always with no error;
     * Firebase completes them when the server confirms the write, and it can report a failure.
     */
    private Task<Void> complete(CompletionListener listener) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        LocalTree.INSTANCE.post(() -> {
            source.setResult(null);
            if (listener != null) listener.onComplete(null, this);
        });
        return source.getTask();
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(this);
    }

    /**
     * doTransaction runs once, right away and on the calling thread, with the value the tree holds
     * now, and its result is written only on success; Firebase may call it several times and does
     * not run it on the caller's thread.
     */
    public void runTransaction(Transaction.Handler handler) {
        MutableData data = new MutableData(getKey(), LocalTree.INSTANCE.get(path));
        Transaction.Result result;
        try {
            result = handler.doTransaction(data);
        } catch (RuntimeException e) {
            LocalTree.INSTANCE.post(() -> handler.onComplete(DatabaseError.fromException(e), false, null));
            return;
        }
        if (result.isSuccess()) LocalTree.INSTANCE.set(path, data.getValue());
        LocalTree.INSTANCE.post(() -> handler.onComplete(null, result.isSuccess(),
                new DataSnapshot(this, LocalTree.INSTANCE.get(path))));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DatabaseReference && ((DatabaseReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "https://melleza-local.firebaseio.example/" + LocalTree.join(path);
    }
}
