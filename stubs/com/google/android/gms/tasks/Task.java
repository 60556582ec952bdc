package com.google.android.gms.tasks;

/**
 * Stand-in for Play services' Task: a finished task that holds its result.
 */
public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
        listener.onSuccess(result);
        return this;
    }

    public interface OnSuccessListener<T> {
        void onSuccess(T result);
    }
}
