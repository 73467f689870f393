// Part of the Firebase stand-ins (Auth, Storage, Messaging are not served): completes a play-services Task on
// the main looper, as the real services answer later, with the outcome of a step.
package com.google.firebase;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Callable;

public final class MainLooperTasks {
    private MainLooperTasks() {
    }

    public static <T> Task<T> later(Callable<T> step) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                source.setResult(step.call());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }
}
