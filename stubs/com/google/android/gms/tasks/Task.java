// Stand-in for Google Play services tasks (com.google.android.gms.tasks.Task): an operation that
// has already completed locally; listeners are called on the main thread.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * The outcome of a completed operation.
 */
public class Task<T> {
    private final boolean successful;
    private final T result;
    private final Exception exception;

    public Task(boolean successful) {
        this.successful = successful;
        this.result = null;
        this.exception = null;
    }

    /** A task that succeeded with the result, or failed with the exception when it is not null. */
    public Task(T result, Exception exception) {
        this.successful = exception == null;
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return successful;
    }

    /** The result; throws the failure when it is of the given type. */
    public <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
        if (exception != null) {
            if (exceptionType.isInstance(exception)) {
                throw exceptionType.cast(exception);
            }
            throw new RuntimeException(exception);
        }
        return result;
    }

    public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }
}
