// Stand-in for Google Play services tasks' Task (Play services can't run here): a task that has already ended,
// handing its outcome to each listener as it is added.
package com.google.android.gms.tasks;

public final class Task<T> {

    public interface OnFailureListener {
        void onFailure(Exception e);
    }

    private final Exception failure;

    private Task(Exception failure) {
        this.failure = failure;
    }

    public static <T> Task<T> failed(Exception failure) {
        return new Task<>(failure);
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (failure != null) listener.onFailure(failure);
        return this;
    }
}
