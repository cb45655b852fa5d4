// Stands in for play-services' Task (com.google.android.gms.tasks.Task), for work that has already
// finished when the task is handed out: addOnCompleteListener calls the listener at once, on the
// caller's thread.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final boolean successful;

    public Task(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
