// Stand-in for Google Play services tasks' Task (Play services can't run here): a task that has already ended,
// handing its outcome to each listener as it is added (a result on the main thread, as Play services does).
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Task<T> {

    public interface OnFailureListener {
        void onFailure(Exception e);
    }

    public interface OnSuccessListener<T> {
        void onSuccess(T result);
    }

    private final Exception failure;
    private final T result;

    private Task(Exception failure, T result) {
        this.failure = failure;
        this.result = result;
    }

    public static <T> Task<T> succeeded(T result) {
        return new Task<>(null, result);
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (failure == null) new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        return this;
    }

    public static <T> Task<T> failed(Exception failure) {
        return new Task<>(failure, null);
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (failure != null) listener.onFailure(failure);
        return this;
    }
}
