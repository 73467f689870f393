// Stand-in for Firebase Cloud Storage's StorageTask (firebase-storage is not served): a Task that hands
// every call to the play-services Task that the upload completes.
package com.google.firebase.storage;

import android.app.Activity;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

/**
 * Only forwards to the wrapped task; Firebase's StorageTask also has getSnapshot, pause, resume,
 * cancel and progress and pause listeners, none of which exist here.
 */
public abstract class StorageTask<R> extends Task<R> {
    private final Task<R> task;

    StorageTask(Task<R> task) {
        this.task = task;
    }

    @Override public StorageTask<R> addOnCanceledListener(OnCanceledListener l) { task.addOnCanceledListener(l); return this; }
    @Override public StorageTask<R> addOnCanceledListener(Activity a, OnCanceledListener l) { task.addOnCanceledListener(a, l); return this; }
    @Override public StorageTask<R> addOnCanceledListener(Executor e, OnCanceledListener l) { task.addOnCanceledListener(e, l); return this; }
    @Override public StorageTask<R> addOnCompleteListener(OnCompleteListener<R> l) { task.addOnCompleteListener(l); return this; }
    @Override public StorageTask<R> addOnCompleteListener(Activity a, OnCompleteListener<R> l) { task.addOnCompleteListener(a, l); return this; }
    @Override public StorageTask<R> addOnCompleteListener(Executor e, OnCompleteListener<R> l) { task.addOnCompleteListener(e, l); return this; }
    @Override public StorageTask<R> addOnFailureListener(OnFailureListener l) { task.addOnFailureListener(l); return this; }
    @Override public StorageTask<R> addOnFailureListener(Activity a, OnFailureListener l) { task.addOnFailureListener(a, l); return this; }
    @Override public StorageTask<R> addOnFailureListener(Executor e, OnFailureListener l) { task.addOnFailureListener(e, l); return this; }
    @Override public StorageTask<R> addOnSuccessListener(OnSuccessListener<? super R> l) { task.addOnSuccessListener(l); return this; }
    @Override public StorageTask<R> addOnSuccessListener(Activity a, OnSuccessListener<? super R> l) { task.addOnSuccessListener(a, l); return this; }
    @Override public StorageTask<R> addOnSuccessListener(Executor e, OnSuccessListener<? super R> l) { task.addOnSuccessListener(e, l); return this; }
    @Override public <C> Task<C> continueWith(Continuation<R, C> c) { return task.continueWith(c); }
    @Override public <C> Task<C> continueWith(Executor e, Continuation<R, C> c) { return task.continueWith(e, c); }
    @Override public <C> Task<C> continueWithTask(Continuation<R, Task<C>> c) { return task.continueWithTask(c); }
    @Override public <C> Task<C> continueWithTask(Executor e, Continuation<R, Task<C>> c) { return task.continueWithTask(e, c); }
    @Override public <C> Task<C> onSuccessTask(SuccessContinuation<R, C> c) { return task.onSuccessTask(c); }
    @Override public <C> Task<C> onSuccessTask(Executor e, SuccessContinuation<R, C> c) { return task.onSuccessTask(e, c); }
    @Override public Exception getException() { return task.getException(); }
    @Override public R getResult() { return task.getResult(); }
    @Override public <X extends Throwable> R getResult(Class<X> c) throws X { return task.getResult(c); }
    @Override public boolean isCanceled() { return task.isCanceled(); }
    @Override public boolean isComplete() { return task.isComplete(); }
    @Override public boolean isSuccessful() { return task.isSuccessful(); }
}
