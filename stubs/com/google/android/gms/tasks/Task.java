// Stand-in for Google Play services' Task: the stand-in sign-in answers at once, so a task is
// already done and hands its result to each listener as it is added.
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;
    private final Exception error;

    public Task(T result, Exception error) {
        this.result = result;
        this.error = error;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (error == null)
            listener.onSuccess(result);
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (error != null)
            listener.onFailure(error);
        return this;
    }
}
